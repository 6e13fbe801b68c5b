/*
 * getMessageWithCode hands back its code argument itself, so a null code gives null.
 */
package cn.garredex.driver.utils;

import android.content.Context;

/**
 * 提示信息: 调用方传入的已是服务器的提示信息或提示文字, 原样返回
 */
public class CodeUtils {

	public static String getMessageWithCode(Context context, String code) {
		return code;
	}
}
