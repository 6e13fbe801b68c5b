package cn.garredex.driver.utils;

import android.content.Context;

import cn.garredex.driver.R;

/**
 * 服务器返回码转提示信息(对照表见 res/values/codes.xml)
 */
public class CodeUtils {

	public static String getMessageWithCode(Context context, String code) {
		if (code != null) {
			for (String entry : context.getResources().getStringArray(R.array.base_server_codes)) {
				int split = entry.indexOf('|');
				if (code.equals(entry.substring(0, split))) {
					return entry.substring(split + 1);
				}
			}
		}
		return code;
	}
}
