package com.ec.eccore.util.date;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.date.DaytimeHelper: daytimes with
 * a time scope code, period arithmetic and daylight saving time (DST) checks. The host reads time
 * scope codes and DST data from its database; this stand-in uses built-in codes and the rules of
 * the zone named by system property calc.time.zone (default Europe/Oslo).
 * <p>
 * Daytimes are wall-clock text yyyy-MM-ddTHH:mm:ss, optionally followed by the DST flag S
 * (summer) or W (winter) at index 19. Sub-daily daytimes step on the time line, so the repeated
 * autumn hour comes twice (S then W) and the lost spring hour is skipped. Daily and longer
 * daytimes step on the wall date.
 */
public class DaytimeHelper {

	public static final Pattern ISO_DAYTIME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");

	public static final Pattern ISO_DAYTIME_DST_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[SW]");

	private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Sub-daily time scope codes and their length in minutes.
	 */
	private static final Map<String, Integer> SUB_DAILY_MINUTES = new HashMap<String, Integer>();

	/**
	 * Daily and longer time scope codes and their length in months; DAY has 0 months (one day).
	 */
	private static final Map<String, Integer> MONTHS = new HashMap<String, Integer>();

	static {
		SUB_DAILY_MINUTES.put("SUB_DAY", 60);
		MONTHS.put("DAY", 0);
		MONTHS.put("MTH", 1);
		MONTHS.put("MONTH", 1);
		MONTHS.put("QRT", 3);
		MONTHS.put("QTR", 3);
		MONTHS.put("QUARTER", 3);
		MONTHS.put("YR", 12);
		MONTHS.put("YEAR", 12);
	}

	private ZoneId zone = null;

	/**
	 * Loads the time zone from system property calc.time.zone; call before the other methods.
	 */
	public void init() throws SQLException, NamingException {
		this.zone = ZoneId.of(System.getProperty("calc.time.zone", "Europe/Oslo"));
	}

	/**
	 * Creates a daytime from ISO text with or without DST flag. In the repeated autumn hour the
	 * flag W picks winter time, else summer time. A time in the lost spring hour is moved
	 * forward by the length of the gap for sub-daily codes; callers check isLostHour first.
	 */
	public IDaytime createDaytime(String daytime, String timeScopeCode) throws DaytimeException {
		boolean subDaily = isSubDailyTimeScopeCode(timeScopeCode);
		ZonedDateTime zoned = resolve(daytime);
		return new Daytime(subDaily ? zoned.toLocalDateTime() : parseWall(daytime), zoned, timeScopeCode, subDaily);
	}

	/**
	 * Returns start, start + 1 step, ... up to but not including end, in the time scope of start.
	 */
	public List<IDaytime> createDaytimeSet(IDaytime startDaytime, IDaytime endDaytime) throws DaytimeException {
		Daytime start = (Daytime) startDaytime;
		Daytime end = (Daytime) endDaytime;
		List<IDaytime> result = new ArrayList<IDaytime>();
		for (int i = 0;; i++) {
			Daytime d = shift(start, i);
			boolean before = start.subDaily ? d.zoned.toInstant().isBefore(end.zoned.toInstant()) : d.wall.isBefore(end.wall);
			if (!before)
				break;
			result.add(d);
		}
		return result;
	}

	/**
	 * Moves the daytime by offset steps of its own time scope.
	 */
	public IDaytime getRelativeDaytime(IDaytime daytime, int offset) throws DaytimeException {
		return shift((Daytime) daytime, offset);
	}

	/**
	 * Returns the start of the period of the given time scope that holds the daytime.
	 */
	public IDaytime trunc(IDaytime daytime, String timeScopeCode) throws DaytimeException {
		Daytime d = (Daytime) daytime;
		LocalDate date = d.wall.toLocalDate();
		if (isSubDailyTimeScopeCode(timeScopeCode)) {
			int step = SUB_DAILY_MINUTES.get(timeScopeCode.toUpperCase());
			int minuteOfDay = d.wall.getHour() * 60 + d.wall.getMinute();
			LocalDateTime wall = date.atStartOfDay().plusMinutes(minuteOfDay - minuteOfDay % step);
			// Keeping the offset of the input keeps a time in the repeated hour in its S or W half.
			ZonedDateTime zoned = ZonedDateTime.ofLocal(wall, this.zone, d.zoned.getOffset());
			return new Daytime(zoned.toLocalDateTime(), zoned, timeScopeCode, true);
		}
		int months = MONTHS.get(timeScopeCode.toUpperCase());
		if (months == 1) {
			date = date.withDayOfMonth(1);
		} else if (months == 3) {
			date = date.withDayOfMonth(1).withMonth((date.getMonthValue() - 1) / 3 * 3 + 1);
		} else if (months == 12) {
			date = date.withDayOfYear(1);
		}
		return daily(date.atStartOfDay(), timeScopeCode);
	}

	/**
	 * Minutes of a sub-daily code, 1440 for DAY and 0 for month, quarter and year codes.
	 */
	public int getMinutesForTimeScopeCode(String timeScopeCode) throws DaytimeException {
		if (isSubDailyTimeScopeCode(timeScopeCode))
			return SUB_DAILY_MINUTES.get(timeScopeCode.toUpperCase());
		return MONTHS.get(timeScopeCode.toUpperCase()) == 0 ? 1440 : 0;
	}

	/**
	 * @throws DaytimeException for a null or unknown code
	 */
	public boolean isSubDailyTimeScopeCode(String timeScopeCode) throws DaytimeException {
		String code = timeScopeCode == null ? null : timeScopeCode.toUpperCase();
		if (SUB_DAILY_MINUTES.containsKey(code))
			return true;
		if (MONTHS.containsKey(code))
			return false;
		throw new DaytimeException("Unknown time scope code '" + timeScopeCode + "'.");
	}

	public boolean isSummerTime(String daytime) throws DaytimeException {
		return this.zone.getRules().isDaylightSavings(resolve(daytime).toInstant());
	}

	/**
	 * True when the wall time does not exist because the clock is put forward.
	 */
	public boolean isLostHour(String daytime) throws DaytimeException {
		return this.zone.getRules().getValidOffsets(parseWall(daytime)).isEmpty();
	}

	/**
	 * True when the wall time occurs twice because the clock is put back.
	 */
	public boolean isNonUniqueHour(String daytime) throws DaytimeException {
		return this.zone.getRules().getValidOffsets(parseWall(daytime)).size() > 1;
	}

	/**
	 * The zone rules cover every valid daytime.
	 */
	public boolean hasDstInfo(String daytime) throws DaytimeException {
		parseWall(daytime);
		return true;
	}

	private Daytime shift(Daytime d, long steps) {
		if (d.subDaily) {
			ZonedDateTime zoned = d.zoned.plusMinutes(steps * SUB_DAILY_MINUTES.get(d.code.toUpperCase()));
			return new Daytime(zoned.toLocalDateTime(), zoned, d.code, true);
		}
		int months = MONTHS.get(d.code.toUpperCase());
		return daily(months == 0 ? d.wall.plusDays(steps) : d.wall.plusMonths(steps * months), d.code);
	}

	private Daytime daily(LocalDateTime wall, String code) {
		return new Daytime(wall, ZonedDateTime.ofLocal(wall, this.zone, null), code, false);
	}

	private static LocalDateTime parseWall(String daytime) throws DaytimeException {
		if (daytime == null || !(ISO_DAYTIME_PATTERN.matcher(daytime).matches() || ISO_DAYTIME_DST_PATTERN.matcher(daytime).matches()))
			throw new DaytimeException("Invalid daytime '" + daytime + "', expected yyyy-MM-ddTHH:mm:ss with optional DST flag S or W.");
		try {
			return LocalDateTime.parse(daytime.substring(0, 19), ISO_FORMAT);
		} catch (DateTimeParseException e) {
			throw new DaytimeException("Invalid daytime '" + daytime + "'.", e);
		}
	}

	/**
	 * Places the wall time on the time line: the earlier offset in the repeated hour unless the
	 * flag is W, and a time in the lost hour moved forward by the length of the gap.
	 */
	private ZonedDateTime resolve(String daytime) throws DaytimeException {
		ZonedDateTime zoned = ZonedDateTime.ofLocal(parseWall(daytime), this.zone, null);
		return daytime.endsWith("W") ? zoned.withLaterOffsetAtOverlap() : zoned;
	}

	private static class Daytime implements IDaytime {

		/** wall-clock time */
		private final LocalDateTime wall;

		/** the point on the time line, giving the DST state */
		private final ZonedDateTime zoned;

		private final String code;

		private final boolean subDaily;

		Daytime(LocalDateTime wall, ZonedDateTime zoned, String code, boolean subDaily) {
			this.wall = wall;
			this.zoned = zoned;
			this.code = code;
			this.subDaily = subDaily;
		}

		public String getIsoDaytime() {
			return ISO_FORMAT.format(this.wall);
		}

		public String getDstDaytime() {
			return getIsoDaytime() + (isSummerTime() ? "S" : "W");
		}

		public String asString() {
			return this.subDaily ? getDstDaytime() : getIsoDaytime();
		}

		public String getTimeScopeCode() {
			return this.code;
		}

		public boolean isSubDaily() {
			return this.subDaily;
		}

		public boolean isSummerTime() {
			return this.zoned.getZone().getRules().isDaylightSavings(this.zoned.toInstant());
		}
	}
}
