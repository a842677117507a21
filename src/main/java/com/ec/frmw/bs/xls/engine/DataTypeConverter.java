package com.ec.frmw.bs.xls.engine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between the text form of the calculation engine and cell values, for the data types
 * STRING, DATE, NUMBER, INTEGER and BOOLEAN. Dates are "yyyy-MM-ddTHH:mm:ss", optionally followed
 * by the daylight-saving flag S or W, which a cell cannot keep. Every conversion failure is a
 * ParseException, the only exception the callers handle.
 */
public class DataTypeConverter {

	private static final Pattern DAYTIME_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})[SW]?$");
	/** Cell dates carry wall-clock fields only, so they are kept in UTC, free of local DST gaps. */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/** Day 0 of the 1900 date system of cells; numbers before 61 (1 March 1900) come out a day early. */
	private static final long EXCEL_EPOCH_MILLIS = -2209161600000L;
	private static final double MILLIS_PER_DAY = 86400000d;

	private DataTypeConverter() {
	}

	/**
	 * Text to a cell value: null stays null; no data type or STRING gives the text; NUMBER a
	 * Double; INTEGER an Integer; BOOLEAN a Boolean (Y/N, TRUE/FALSE, 1/0); DATE a Calendar.
	 * Blank text is null for all but STRING.
	 */
	public static Object convertToObject(String value, String dataType) throws ParseException {
		String type = dataType == null ? "" : dataType.trim().toUpperCase();
		if (value == null || type.length() == 0 || "STRING".equals(type)) {
			return value;
		}
		String text = value.trim();
		if (text.length() == 0) {
			return null;
		}
		if ("NUMBER".equals(type)) {
			return Double.valueOf(toDecimal(text, type).doubleValue());
		}
		if ("INTEGER".equals(type)) {
			try {
				return Integer.valueOf(toDecimal(text, type).intValueExact());
			} catch (ArithmeticException e) {
				throw new ParseException("'" + value + "' is not an integer.", 0);
			}
		}
		if ("BOOLEAN".equals(type)) {
			if ("Y".equalsIgnoreCase(text) || "TRUE".equalsIgnoreCase(text) || "1".equals(text)) {
				return Boolean.TRUE;
			}
			if ("N".equalsIgnoreCase(text) || "FALSE".equalsIgnoreCase(text) || "0".equals(text)) {
				return Boolean.FALSE;
			}
			throw new ParseException("'" + value + "' is not a boolean (Y/N).", 0);
		}
		if ("DATE".equals(type)) {
			return toCalendar(text);
		}
		throw new ParseException("Unknown data type '" + dataType + "'.", 0);
	}

	/**
	 * A cell value to text: null stays null; NUMBER gives a plain decimal ("2.5"), INTEGER whole
	 * digits, BOOLEAN Y or N, DATE "yyyy-MM-ddTHH:mm:ss" (from a Calendar, a date number or such
	 * text), STRING the text of any value. With no data type, the value's own type is used.
	 */
	public static String convertToString(Object value, String dataType) throws ParseException {
		if (value == null) {
			return null;
		}
		String type = dataType == null ? "" : dataType.trim().toUpperCase();
		if (type.length() == 0) {
			type = value instanceof Calendar ? "DATE"
					: value instanceof Number ? "NUMBER" : value instanceof Boolean ? "BOOLEAN" : "STRING";
		}
		if ("STRING".equals(type)) {
			if (value instanceof Calendar) {
				return convertToString(value, "DATE");
			}
			return value instanceof Number ? toDecimal(value.toString(), "NUMBER").toPlainString() : value.toString();
		}
		if (value instanceof String && ((String) value).trim().length() == 0) {
			return "";
		}
		if ("NUMBER".equals(type) || "INTEGER".equals(type)) {
			if (!(value instanceof Number || value instanceof String)) {
				throw new ParseException("'" + value + "' is not a number.", 0);
			}
			BigDecimal number = toDecimal(value.toString().trim(), type);
			if ("INTEGER".equals(type)) {
				try {
					return number.toBigIntegerExact().toString();
				} catch (ArithmeticException e) {
					throw new ParseException("'" + value + "' is not an integer.", 0);
				}
			}
			return number.toPlainString();
		}
		if ("BOOLEAN".equals(type)) {
			Object flag = value instanceof Boolean ? value : convertToObject(value.toString(), type);
			return ((Boolean) flag).booleanValue() ? "Y" : "N";
		}
		if ("DATE".equals(type)) {
			if (value instanceof String) {
				String text = ((String) value).trim();
				toCalendar(text);
				return text;
			}
			Calendar calendar;
			if (value instanceof Calendar) {
				calendar = (Calendar) value;
			} else if (value instanceof Number) {
				calendar = new GregorianCalendar(UTC);
				calendar.setTimeInMillis(EXCEL_EPOCH_MILLIS + Math.round(((Number) value).doubleValue() * MILLIS_PER_DAY / 1000d) * 1000L);
			} else {
				throw new ParseException("'" + value + "' is not a date.", 0);
			}
			return String.format("%04d-%02d-%02dT%02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND));
		}
		throw new ParseException("Unknown data type '" + dataType + "'.", 0);
	}

	private static BigDecimal toDecimal(String text, String type) throws ParseException {
		try {
			return new BigDecimal(text).stripTrailingZeros();
		} catch (NumberFormatException e) {
			throw new ParseException("'" + text + "' is not a " + type + ".", 0);
		}
	}

	/** "yyyy-MM-ddTHH:mm:ss" with an optional S/W flag, checked field by field. */
	private static Calendar toCalendar(String text) throws ParseException {
		Matcher m = DAYTIME_PATTERN.matcher(text);
		if (!m.matches()) {
			throw new ParseException("'" + text + "' is not a date of the form yyyy-MM-ddTHH:mm:ss.", 0);
		}
		GregorianCalendar calendar = new GregorianCalendar(UTC);
		calendar.clear();
		calendar.setLenient(false);
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		try {
			calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new ParseException("'" + text + "' is not a valid date.", 0);
		}
		return calendar;
	}
}
