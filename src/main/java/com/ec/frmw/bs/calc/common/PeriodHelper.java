package com.ec.frmw.bs.calc.common;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A static helper class that contains several methods to evaluate the value of periods.
 */
public class PeriodHelper {
	/**
	 * Ranks time scope codes by length; aliases share a rank. Both "NONE" and a null code rank 99,
	 * above every real scope.
	 */
	private static final Map<String, Integer> timeScopeSize = new HashMap<String, Integer>();
	
	static {
		// HashMap accepts a null key, so a null code gets a rank.
		timeScopeSize.put(GlobalConstants.SUBDAY, 1);
		timeScopeSize.put("DAY", 2);
		timeScopeSize.put("MTH", 3);
		timeScopeSize.put("MONTH", 3);
		timeScopeSize.put("QRT", 4);
		timeScopeSize.put("QTR", 4);
		timeScopeSize.put("QUARTER", 4);
		timeScopeSize.put("YR", 5);
		timeScopeSize.put("YEAR", 5);
		timeScopeSize.put("NONE", 99);
		timeScopeSize.put(null, 99);
	}
	
	
	/**
	 * Determines whether the first time scope code is longer than the second one.
	 * @param timeScopeCode1 the first time scope code
	 * @param timeScopeCode2 the second time scope code
	 * @return true if the first time scope code refers to a longer interval than the second one
	 */
	public static boolean isLonger(String timeScopeCode1, String timeScopeCode2) {
		// Both codes must be keys of the table. For example, isLonger("DAY", "MONTH") compares 2 >
		// 3 and is false.
		return timeScopeSize.get(timeScopeCode1) > timeScopeSize.get(timeScopeCode2);
	}

	
	/**
	 * Determines whether the first time scope code is longer or equal to the second one.
	 * @param timeScopeCode1 the first time scope code
	 * @param timeScopeCode2 the second time scope code
	 * @return true if the first time scope code refers to a longer or equal interval than the second one
	 */
	public static boolean isLongerOrEqual(String timeScopeCode1, String timeScopeCode2) {
		// Aliases compare equal, so isLongerOrEqual("QRT", "QUARTER") is true.
		return timeScopeSize.get(timeScopeCode1) >= timeScopeSize.get(timeScopeCode2);
	}

	
	/**
	 * A convenience method to get the interval (month, quarter, year) to which a date belongs.
	 * @param date the date
	 * @param timeScopeCode the time scope code
	 * @return the interval
	 */
	public static Timespan getPeriod(DateValue date, String timeScopeCode) throws CalculationException {
		return getPeriod(date.getUnderlyingValue(), timeScopeCode);
	}


	/**
	 * A convenience method to get the interval (month, quarter, year) to which a date belongs.
	 * @param date the date
	 * @param timeScopeCode the time scope code
	 * @return the interval
	 */
	public static Timespan getPeriod(String date, String timeScopeCode) throws CalculationException {
		// Only month, quarter and year codes are accepted. SUB_DAY, DAY, NONE and null all throw
		// EvaluationException, even though they are ranked above.
		try {
			if ("MTH".equals(timeScopeCode) || "MONTH".equals(timeScopeCode)) {
				// The end is the first day of the next period. For a mid-month date with "MTH" the
				// span runs from that month's first day to the next month's first day.
				return new Timespan(DateHelper.getFirstOfMonth(date), DateHelper.getFirstOfNextMonth(date));
			} else if ("QRT".equals(timeScopeCode) || "QTR".equals(timeScopeCode) || "QUARTER".equals(timeScopeCode)) {
				return new Timespan(DateHelper.getFirstOfQuarter(date), DateHelper.getFirstOfNextQuarter(date));
			} else if ("YR".equals(timeScopeCode) || "YEAR".equals(timeScopeCode)) {
				return new Timespan(DateHelper.getFirstOfYear(date), DateHelper.getFirstOfNextYear(date));
			} else {
				throw new EvaluationException("Invalid time scope code: " + timeScopeCode);
			}
		} catch (ParseException e) {
			// Parse failures are rethrown as EvaluationException with the date in the message.
			throw new EvaluationException("Unable to parse date: " + date, e);
		}
	}
}
