/*
 * Rounds a float half up to two or one decimal places and returns plain text, never exponent form.
 */
package cn.garredex.driver.distance.utils;

import java.math.BigDecimal;

public class Utils {

	/**
	 * 保留两位小数
	 */
	public static String floatToString(float value) {
		// Going through Float.toString rounds the printed form, so 2.675f gives "2.68".
		return new BigDecimal(Float.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * 保留一位小数
	 */
	public static String floatToOneString(float value) {
		return new BigDecimal(Float.toString(value)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
