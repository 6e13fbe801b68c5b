/*
 * Initializes the xUtils library once, when the application process starts and before any activity
 * runs.
 */
package cn.garredex.driver;

import android.app.Application;

import org.xutils.x;

public class DriverApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
	}
}
