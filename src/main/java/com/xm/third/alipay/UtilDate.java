/*
 * Gives the current time, in the default time zone, as fourteen ASCII digits.
 */
package com.xm.third.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilDate {
	/** The current time as yyyyMMddHHmmss. */
	public static String getDateFormatter() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
