/*
 * Parses text into a Date by a SimpleDateFormat pattern in the China locale.
 */
package cn.garredex.driver.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * 按格式解析日期,解析失败返回null
	 */
	public static Date getDate(String text, String pattern) {
		try {
			// A null text throws here, because only ParseException is caught.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
