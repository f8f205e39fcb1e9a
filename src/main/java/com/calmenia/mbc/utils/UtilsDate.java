package com.calmenia.mbc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Date helpers. getYear, getMonth and getDay return ints, and string dates are
 * expected as "yyyy-MM-dd".
 */
public class UtilsDate {

	/**
	 * The default constructor
	 */
	private UtilsDate() {
	}

	public static Calendar getYesterday() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, getYear(mCalendar));
		mCalendar.set(Calendar.MONTH, getMonth(mCalendar) - 1);
		mCalendar.set(Calendar.DAY_OF_MONTH, getDay(mCalendar));
		// HOUR is the 12-hour field, so AM or PM stays as it was and seconds and milliseconds are
		// not reset. The time is not fully midnight.
		mCalendar.set(Calendar.HOUR, 0);
		mCalendar.set(Calendar.MINUTE, 0);

		// add moves across month and year bounds, so 1 March becomes the last day of February.
		mCalendar.add(Calendar.DATE, -1);
		return mCalendar;
	}

	// Set the Calendar with the String date
	public static void setCalendarFromString(Calendar mCalendar, String date) {
		// A date that cannot be parsed gives "", and parseInt then throws a NumberFormatException.
		int year = getYear(date);
		int month = getMonth(date);
		int day = getDay(date);

		mCalendar.set(Calendar.YEAR, year);
		// Calendar months count from 0, so "2017-04-06" sets MONTH to 3.
		mCalendar.set(Calendar.MONTH, month - 1);
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		mCalendar.set(Calendar.HOUR, 0);
		mCalendar.set(Calendar.MINUTE, 0);

	}

	public static int getYear(String date) {
		return Integer.parseInt(timeStampConverter(date, "yyyy-MM-dd", "yyyy"));
	}

	public static int getMonth(String date) {
		return Integer.parseInt(timeStampConverter(date, "yyyy-MM-dd", "MM"));
	}

	public static int getDay(String date) {
		return Integer.parseInt(timeStampConverter(date, "yyyy-MM-dd", "dd"));
	}

	public static int getYear(Calendar mCalendar) {
		return Integer.parseInt(getDateAsString(mCalendar, "yyyy"));
	}

	public static int getMonth(Calendar mCalendar) {
		return Integer.parseInt(getDateAsString(mCalendar, "MM"));
	}

	public static int getDay(Calendar mCalendar) {
		return Integer.parseInt(getDateAsString(mCalendar, "dd"));
	}

	// Returns the date as the string value like '2017-04-06'
	public static String getDateAsString(Calendar mCalendar) {
		return getDateAsString(mCalendar, "yyyy-MM-dd");
	}

	public static String getDateAsString(Calendar mCalendar, String dateFormat) {
		// Uses the default locale, so digits can come out non-ASCII under some locales, and the
		// int getters would then fail to parse them.
		return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(mCalendar.getTime());

	}

	/**
	 * Returns the current date
	 * 
	 * @param dateFormat
	 * @return the current date
	 */

	public static String getCurrentDate(String dateFormat) {
		final SimpleDateFormat mSDF = new SimpleDateFormat(dateFormat, Locale.getDefault());
		Calendar mCalendar = Calendar.getInstance();
		return mSDF.format(mCalendar.getTime());
	}

	/**
	 * Convert String with old format to String with new format
	 * 
	 * @param time,
	 *            the time
	 * @param oldFormat,
	 *            the old format
	 * @param newFormat,
	 *            the new format
	 * @return a string
	 */
	public static String timeStampConverter(String time, String oldFormat, String newFormat) {
		try {
			// parse is lenient by default and reads only a leading match, so "2017-13-01" rolls
			// over to January 2018. ParseException is turned into "".
			return new SimpleDateFormat(newFormat, Locale.getDefault()).format(Objects.requireNonNull(new SimpleDateFormat(oldFormat,
					Locale.getDefault()).parse(time)));
		} catch (ParseException e) {
			return "";
		}

	}

}
