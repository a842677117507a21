/*
 * Date-time string values tagged with a granularity object type. create checks the text against
 * the pattern for DAY, MTH, YR or SUB_DAY and rejects any other type, while the constructor checks
 * nothing. Ordering is plain string comparison, except between two SUB_DAY values, whose trailing
 * S/W flag is moved to sort right after the hour.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;

import java.util.regex.Pattern;

public class DateValue extends StringValue {

	/**
	 * SUB_DAY text is a full timestamp plus one S or W character, so the flag sits at index 19.
	 */
	public static final Pattern dateFormat = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[SW]$");
	public static final Pattern dayFormat = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T00:00:00$");
	public static final Pattern mthFormat = Pattern.compile("^\\d{4}-\\d{2}-01T00:00:00$");
	public static final Pattern yrFormat = Pattern.compile("^\\d{4}-01-01T00:00:00$");

	public DateValue(String value, String objectType) {
		super(value, objectType);
	}

	@Override
	public int compareTo(StringValue that) {
		// The substring indices assume the 20-character flagged form, hence both sides must be
		// SUB_DAY. A value ending 02:30:00S is rearranged to end 02S30:00, with the colon dropped,
		// so within one hour every S value sorts before every W value.
		if ("SUB_DAY".equals(this.getObjectType()) && "SUB_DAY".equals(that.getObjectType())) {
			// in this case it's either summer or winter time, and S is before W -> move the flag after the hour to be able to just use compareTo
			String thisValue = value.substring(0,13) + value.charAt(19) + value.substring(14,19);
			String thatValue = that.value.substring(0,13) + that.value.charAt(19) + that.value.substring(14,19);
			return thisValue.compareTo(thatValue);
		}
		return super.compareTo(that);
	}
	
	/**
	 * objectType must not be null, as equals is called on it. The patterns are anchored, so any
	 * extra characters fail the match.
	 */
	public static DateValue create(String value, String objectType) throws CalculationException {
		
		// Check if the supplied value string and objectType match
		if (objectType.equals("DAY")) {
			if (!dayFormat.matcher(value).matches()) {
				throw new EvaluationException("Invalid format for DateValue with object type 'DAY'; '" + value + "' does not match 'yyyy-MM-ddT00:00:00'.");
			}
		} else if (objectType.equals("MTH")) {
			if (!mthFormat.matcher(value).matches()) {
				throw new EvaluationException("Invalid format for DateValue with object type 'MTH'; '" + value + "' does not match 'yyyy-MM-01T00:00:00'.");
			}
		} else if (objectType.equals("YR")) {
			if (!yrFormat.matcher(value).matches()) {
				throw new EvaluationException("Invalid format for DateValue with object type 'YR'; '" + value + "' does not match 'yyyy-01-01T00:00:00'.");
			}
		} else if (objectType.equals("SUB_DAY")) {
			if (!dateFormat.matcher(value).matches()) {
				throw new EvaluationException("Invalid format for DateValue with object type 'SUB_DAY'; '" + value + "' does not match 'yyyy-MM-ddThh:mm:ssS/W'.");
			}
		} else {
			throw new EvaluationException("Unknown date object type '" + objectType + "'.");
		}
		
		return(new DateValue(value, objectType));
	}
}
