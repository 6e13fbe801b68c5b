/*
 * Stores and reads int values in the app's private preferences file named by NAME; putInt uses
 * commit, so the write is done before the call returns.
 */
package cn.garredex.driver.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

	public static final String NAME = "garredex_driver";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putInt(Context context, String key, int value) {
		get(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return get(context).getInt(key, defValue);
	}
}
