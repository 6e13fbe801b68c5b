// Stand-in for the xUtils 2 image loader (not served): the app only constructs it.
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {

	public BitmapUtils(Context context) {
	}
}
