/*
 * Parses timestamps in the pattern yyyy-MM-dd'T'HH:mm:ss in the default time zone. It turns them
 * into Chinese relative-age strings, durations or shorter display dates, and also checks the shape
 * of a mobile number. The relative and duration methods share one split of a millisecond count
 * into whole days, hours, minutes and seconds, each taken as the remainder left after the larger
 * unit.
 */
package com.renvovel.knarfytrebil.player.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * Millisecond constants are computed in int before widening. The largest, 86,400,000, still
	 * fits in an int.
	 */
	static long dayMillis = 1000 * 60 * 60 * 24;
	static long hourMillis = 1000 * 60 * 60;
	static long minuteMillis = 1000 * 60;
	static long secondMillis = 1000;

	/**
	 * Null, empty or the literal text "null" gives "---" without trying to parse.
	 */
	public static String dateDiff(String startTime) {
		if (startTime == null || "".equals(startTime) || "null".equals(startTime)) {
			return "---";
		}
		return dateDiff(startTime, "yyyy-MM-dd'T'HH:mm:ss");
	}

	public static String dateDiff(String startTime, String format) {
		String s = "---";
		SimpleDateFormat sd = new SimpleDateFormat(format);

		try {
			sd.parse(startTime);
			// Age equals the current time minus the parsed time.
			long diff = new Date().getTime() - sd.parse(startTime).getTime();

			// A timestamp in the future shows as a few seconds ago, not as a negative age.
			if (diff < 0) {
				s = "几秒前";
			} else {
				// For example, 90,061,000 ms splits into day 1, hour 1, min 1 and sec 1, which
				// gives "1天1小时前".
				long day = diff / dayMillis;
				long hour = (diff % dayMillis) / (hourMillis);
				long min = ((diff % dayMillis % (hourMillis)) / minuteMillis);
				long sec = ((diff % dayMillis % (hourMillis)) % minuteMillis) / secondMillis;

				// Under ten days, both days and hours are shown. From ten days on, only the day
				// count is shown.
				if (day > 0) {
					if (day < 10) {
						s = String.valueOf(day) + "天" + String.valueOf(hour) + "小时前";
					} else {
						s = String.valueOf(day) + "天前";
					}
					
				} else if (hour > 0) {
					s = String.valueOf(hour) + "小时" + String.valueOf(min) + "分钟前";
				} else if (min > 0) {
					s = String.valueOf(min) + "分钟" + String.valueOf(sec) + "秒前";
				} else {
					s = String.valueOf(sec) + "秒前";
				}
			}
		} catch (ParseException e) {
			// On a parse failure, s keeps its "---" default.
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Returns end minus start in milliseconds, negative when the end is earlier. Any parse failure
	 * or exception gives 0.
	 */
	public static long getDiffTime(String startTime, String endtTime) {
		String format = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sd = new SimpleDateFormat(format);
		long diff = 0;
		try {
			diff = sd.parse(endtTime).getTime() - sd.parse(startTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return diff;
	}

	/**
	 * Uses the same split as dateDiff but omits the "ago" suffix. For example, 4,500 ms gives
	 * "4秒".
	 */
	public static String getTimeString(long diff) {
		String s = "";
		long day = diff / dayMillis;
		long hour = (diff % dayMillis) / (hourMillis);
		long min = ((diff % dayMillis % (hourMillis)) / minuteMillis);
		long sec = ((diff % dayMillis % (hourMillis)) % minuteMillis) / secondMillis;
		if (day > 0) {
			s = String.valueOf(day) + "天" + String.valueOf(hour) + "小时";
		} else if (hour > 0) {
			s = String.valueOf(hour) + "小时" + String.valueOf(min) + "分钟";
		} else if (min > 0) {
			s = String.valueOf(min) + "分钟" + String.valueOf(sec) + "秒";
		} else {
			s = String.valueOf(sec) + "秒";
		}
		return s;
	}

	/**
	 * Reformats to "yyyy.MM.dd HH:mm". An unparseable input gives "--".
	 */
	public static String getDateStringConsultants(String str) {
		String existTime = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sd = new SimpleDateFormat(existTime);
		String patternNew = "yyyy.MM.dd HH:mm";
		SimpleDateFormat df = new SimpleDateFormat(patternNew);

		String s = "--";
		try {
			Date d = sd.parse(str);
			s = df.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Reformats to date only, "yyyy.MM.dd". An unparseable input gives "--".
	 */
	public static String getDateStringPress(String str) {
		String existTime = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sd = new SimpleDateFormat(existTime);
		String patternNew = "yyyy.MM.dd";
		SimpleDateFormat df = new SimpleDateFormat(patternNew);

		String s = "--";
		try {
			Date d = sd.parse(str);
			s = df.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * The current local time in the same pattern the parsers here accept.
	 */
	public static String getNow() {
		String format = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sd = new SimpleDateFormat(format);
		return sd.format(new Date());
	}

	/**
	 * Whole elapsed days are found by integer division. Under two days (for example 47 hours gives
	 * 1), or a future time, returns false. Two days or more, or a parse failure, returns true.
	 */
	public static boolean todayComp(String t) {
		String format = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sd = new SimpleDateFormat(format);
		boolean result = true;
		try {
			long diff = new Date().getTime() - sd.parse(t).getTime();
			if (diff / dayMillis <= 1) {
				result = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean isMobile(String mobiles){
		// matches() needs the whole string to fit: eleven digits, starting with 1, with the second
		// digit one of 3, 4, 5, 7 or 8.
		String telRegex = "[1][34578]\\d{9}";
		
		if(TextUtils.isEmpty(mobiles)) return false;
		else return mobiles.matches(telRegex);
	}
	
}
