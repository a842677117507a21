package com.ec.eccore.util.date;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.date.DateHelper: calendar date
 * arithmetic on ISO wall-clock text yyyy-MM-ddTHH:mm:ss. Input may also be a bare yyyy-MM-dd or
 * carry a DST flag S/W at index 19; results are always 19-character ISO text.
 */
public class DateHelper {

	private static final Pattern INPUT = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2}:\\d{2}))?[SW]?");

	private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * @return now, in the zone named by system property calc.time.zone (default Europe/Oslo)
	 */
	public static Calendar getCalendarInstance() {
		return new GregorianCalendar(TimeZone.getTimeZone(zone()));
	}

	/**
	 * Formats the calendar's own fields, without zone conversion.
	 */
	public static String toIsoDate(Calendar calendar) {
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	/**
	 * A non-lenient calendar holding the given wall-clock fields. All calendars share the zone
	 * UTC, which has no DST gaps, so they compare by their fields.
	 */
	public static Calendar toCalendar(String date) throws ParseException {
		LocalDateTime t = parse(date);
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.setLenient(false);
		calendar.set(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
		calendar.getTimeInMillis();
		return calendar;
	}

	public static String getTomorrow(String date) throws ParseException {
		return getRelativeDate(date, 1);
	}

	public static String getYesterday(String date) throws ParseException {
		return getRelativeDate(date, -1);
	}

	/**
	 * Adds days to the date, keeping the time of day.
	 */
	public static String getRelativeDate(String date, int days) throws ParseException {
		return format(parse(date).plusDays(days));
	}

	public static String getFirstOfMonth(String date) throws ParseException {
		return format(firstOfMonth(date));
	}

	public static String getFirstOfNextMonth(String date) throws ParseException {
		return format(firstOfMonth(date).plusMonths(1));
	}

	public static String getFirstOfQuarter(String date) throws ParseException {
		return format(firstOfQuarter(date));
	}

	public static String getFirstOfNextQuarter(String date) throws ParseException {
		return format(firstOfQuarter(date).plusMonths(3));
	}

	public static String getFirstOfYear(String date) throws ParseException {
		return format(parse(date).toLocalDate().withDayOfYear(1));
	}

	public static String getFirstOfNextYear(String date) throws ParseException {
		return format(parse(date).toLocalDate().withDayOfYear(1).plusYears(1));
	}

	/**
	 * @return the current date and time as ISO text in the zone of getCalendarInstance()
	 */
	public static String SystemNow() {
		return ISO_FORMAT.format(LocalDateTime.now(zone()));
	}

	private static ZoneId zone() {
		return ZoneId.of(System.getProperty("calc.time.zone", "Europe/Oslo"));
	}

	private static LocalDate firstOfMonth(String date) throws ParseException {
		return parse(date).toLocalDate().withDayOfMonth(1);
	}

	private static LocalDate firstOfQuarter(String date) throws ParseException {
		LocalDate d = firstOfMonth(date);
		return d.withMonth((d.getMonthValue() - 1) / 3 * 3 + 1);
	}

	private static String format(LocalDate date) {
		return format(date.atStartOfDay());
	}

	private static String format(LocalDateTime t) {
		return ISO_FORMAT.format(t);
	}

	private static LocalDateTime parse(String date) throws ParseException {
		Matcher m = date == null ? null : INPUT.matcher(date.trim());
		if (m == null || !m.matches())
			throw new ParseException("Unparseable date: \"" + date + "\"", 0);
		try {
			return LocalDateTime.parse(m.group(1) + "T" + (m.group(2) == null ? "00:00:00" : m.group(2)), ISO_FORMAT);
		} catch (DateTimeParseException e) {
			throw new ParseException("Unparseable date: \"" + date + "\"", 0);
		}
	}
}
