package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.eccore.util.date.DateHelper;
import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.PeriodHelper;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalculationValueHelper
{

	/**
	 * Add two values. If one of them is a missing value, return any value as-is, i.e, missing + x = x
	 */
	public static CalculationValue add(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		// A MissingValue is returned only when both sides are missing. Two RealValues add
		// numerically. Any other pair is joined as strings by toString, e.g. 3 and "kg" give
		// "3kg". An operand that toString cannot handle makes the whole call throw.
		try
		{
			final ScalarValue sc1 = v1.toScalarValue();
			final ScalarValue sc2 = v2.toScalarValue();

			if (sc1 instanceof MissingValue && sc2 instanceof MissingValue)
				return MissingValue.MISSING;

			final CalculationValue res;

			if (sc1 instanceof RealValue && sc2 instanceof RealValue)
			{
				final ECRealNumber n1 = ((RealValue) sc1).getUnderlyingValue();
				final ECRealNumber n2 = ((RealValue) sc2).getUnderlyingValue();
				res = new RealValue(n1.add(n2));
				return res;
			}
			else if (sc1 instanceof MissingValue)
			{
				res = sc2;
				return res;
			}
			else if (sc2 instanceof MissingValue)
			{
				res = sc1;
				return res;
			}

			// In this case it's just string concatenation

			final String str1 = toString(sc1);
			final String str2 = toString(sc2);
			final String strRes = (str1 != null ? str1 : "") + (str2 != null ? str2 : "");
			return new StringValue(strRes, null);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't add the values " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Subtract two values. If the first is a missing value, return the second negated, i.e, missing - x = -x.
	 * If the second is a missing value, return the first, i.e, x - missing = x.
	 */
	public static CalculationValue subtract(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		// Unlike multiply and divide, a single missing operand does not make the result missing.
		// missing - 5 gives -5, 5 - missing gives 5, and only missing - missing stays missing.
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(v1, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(v2, 2, 2);

			if (n1 == null && n2 == null) // Both missing
				return MissingValue.MISSING;
			else if (n1 == null)
				return new RealValue(ECRealNumber.ZERO.sub(n2));
			else if (n2 == null)
				// A missing subtrahend returns the non-missing value.
				return new RealValue(n1);

			return new RealValue(n1.sub(n2));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't subtract the values " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Return the negation of the input value. If it's a missing value, return missing, i.e., -missing = missing.
	 */
	public static CalculationValue negate(CalculationValue v) throws CalculationException
	{
		try
		{
			final ECRealNumber n = paramToScalarNumber(v, 1, 1);

			if (n == null)
				return MissingValue.MISSING;

			return new RealValue(ECRealNumber.ZERO.sub(n));
		}
		catch (Exception ex)
		{
			// Every failure here, including a non-numeric operand, surfaces as a
			// ValueCastException without the cause attached.
			throw new ValueCastException("Can't negate the value " + v + ".");
		}
	}

	/**
	 * Multiply two values. If one of them is a missing value, return that value, i.e, missing * x = missing
	 */
	public static CalculationValue multiply(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(v1, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(v2, 2, 2);

			if (n1 == null || n2 == null)
				return MissingValue.MISSING;

			return new RealValue(n1.mul(n2));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't multiply the values " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Divide two values. If one of them is a missing value, return that value, i.e, missing / x = missing, x / missing = missing
	 */
	public static CalculationValue divide(CalculationValue dividend, CalculationValue divisor) throws CalculationException
	{
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(dividend, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(divisor, 2, 2);

			if (n1 == null || n2 == null) // One of them missing
				return MissingValue.MISSING;

			return new RealValue(n1.div(n2));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't divide the value " + dividend + " by " + divisor + ".", ex);
		}
	}

	/**
	 * The base raised to an exponent. If one of them is a missing value, return that value, i.e, missing ^ x = missing
	 */
	public static CalculationValue power(CalculationValue base, CalculationValue exponent) throws CalculationException
	{
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(base, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(exponent, 2, 2);

			if (n1 == null || n2 == null) // One of them missing
				return MissingValue.MISSING;

			return new RealValue(n1.pow(n2));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't raise the value " + base + " to the power of " + exponent + ".", ex);
		}
	}

	/**
	 * Round a value to the given number of decimals. Missing rounded n digits is missing, x rounded missing digits is an exception.
	 */
	public static CalculationValue round(CalculationValue value, CalculationValue numberOfDecimals) throws CalculationException
	{
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(value, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(numberOfDecimals, 2, 2);

			if (n1 == null) // Missing value
				return MissingValue.MISSING;

			// A missing value still yields missing even when the decimals argument is missing too,
			// because the value is checked first.
			if (n2 == null)
				throw new EvaluationException("The number of decimals to round to can't be a missing value.");

			int numDec;

			try
			{
				// toIntegerExact rejects values with a fractional part, so 2 is accepted and 2.5
				// throws.
				numDec = n2.toIntegerExact();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The number of decimals must be an integer, was: " + n2, ex);
			}

			return new RealValue(n1.round(numDec));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't round the value " + value + " to " + numberOfDecimals + " decimals.", ex);
		}
	}

	/**
	 * Round a value to the given number of decimals using the given rounding mode. Missing rounded n digits using rounding mode m is missing,
	 * x rounded missing digits is an exception.
	 */
	public static CalculationValue round(CalculationValue value, CalculationValue numberOfDecimals, CalculationValue roundMode) throws CalculationException
	{
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(value, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(numberOfDecimals, 2, 2);
			final String modeString = toString(roundMode);

			if (n1 == null) // Missing value
				return MissingValue.MISSING;

			if (n2 == null)
				throw new EvaluationException("The number of decimals to round to can't be a missing value.");

			int numDec;

			try
			{
				numDec = n2.toIntegerExact();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The number of decimals must be an integer, was: " + n2, ex);
			}

			// ROUND_UNNECESSARY is only a "not matched" marker. Any mode string other than the
			// four exact, case-sensitive names leaves it set and is rejected below. A null mode
			// string fails on equals and is reported through the outer catch.
			int mode = BigDecimal.ROUND_UNNECESSARY;

			if (modeString.equals("HALF_UP"))
				mode = BigDecimal.ROUND_HALF_UP;
			else if (modeString.equals("HALF_EVEN"))
				mode = BigDecimal.ROUND_HALF_EVEN;
			else if (modeString.equals("TRUNC"))
				mode = BigDecimal.ROUND_DOWN;
			else if (modeString.equals("CEIL"))
				mode = BigDecimal.ROUND_CEILING;

			if (mode == BigDecimal.ROUND_UNNECESSARY)
				throw new EvaluationException("Unknown rounding mode '" + modeString + "'. Rounding mode must be 'HALF_UP', 'HALF_EVEN', 'TRUNC' or 'CEIL'.");

			return new RealValue(n1.round(numDec,mode));
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't round the value " + value + " to " + numberOfDecimals + " decimals using rounding mode " + roundMode
					+ ".", ex);
		}
	}

	/**
	 * Truncate a date value to the start of its day, month, quarter or year.
	 */
	public static CalculationValue truncDate(CalculationValue value, String truncTo, String retType) throws CalculationException
	{
		try
		{
			// In this case the value is a date
			final ScalarValue sc = value.toScalarValue();

			DateValue date = null;
			try
			{
				// A MissingValue or any non-date scalar fails this cast and is reported as not a
				// date.
				date = (DateValue) sc;
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a date.", ex);
			}
			String val = date.getUnderlyingValue();

			if (truncTo.equals("DAY"))
			{
				// The value is expected in the fixed layout yyyy-mm-ddThh:mm:ss. The pattern
				// strings are used only for their lengths as cut positions, e.g. 11 characters
				// keep "2014-05-17T", giving "2014-05-17T00:00:00".
				val = val.substring(0, "yyyy-mm-ddT".length()) + "00:00:00";
			}
			else if (truncTo.equals("MTH"))
			{
				val = val.substring(0, "yyyy-mm-".length()) + "01T00:00:00";
			}
			else if (truncTo.equals("QRT"))
			{
				// Characters 5 to 6 hold the month. Integer division maps months 1-3, 4-6, 7-9 and
				// 10-12 to quarters 0 to 3. Month 11 gives q = 3 and start month 10, so
				// "2014-11-20T08:00:00" becomes "2014-10-01T00:00:00".
				int mth = Integer.parseInt(val.substring("yyyy-".length(), "yyyy-mm".length()));

				int q = (mth - 1) / 3;
				mth = 1 + 3 * q;

				// Months below 10 need a leading zero to keep the two-digit layout, e.g. 4 becomes
				// "04".
				val = val.substring(0, "yyyy-".length()) + (mth < 10 ? "0" : "") + mth + "-01T00:00:00";
			}
			else if (truncTo.equals("YR"))
			{
				val = val.substring(0, "yyyy-".length()) + "01-01T00:00:00";
			}
			else
			{
				throw new EvaluationException("'" + truncTo + "' isn't a valid date truncation specifier.");
			}

			return getCalculationValue(val, "DATE", retType);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't trunc the value " + value + " to " + truncTo + " date format.", ex);
		}
	}

	/**
	 * Cast a string value to a date of the given object type.
	 */
	public static CalculationValue toDate(CalculationValue value, String objectType) throws CalculationException
	{
		try
		{
			// In this case the value is a string
			final ScalarValue sc = value.toScalarValue();

			StringValue date = null;
			try
			{
				date = (StringValue) sc;
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a date or a string.", ex);
			}
			String val = date.getUnderlyingValue();

			// QRT is not accepted as an object type here, although truncDate and isDateObjectType
			// accept it.
			if (objectType.equals("DAY"))
			{
				val = val.substring(0, "yyyy-mm-ddT".length()) + "00:00:00";
			}
			else if (objectType.equals("MTH"))
			{
				val = val.substring(0, "yyyy-mm-".length()) + "01T00:00:00";
			}
			else if (objectType.equals("YR"))
			{
				val = val.substring(0, "yyyy-".length()) + "01-01T00:00:00";
			}
			else
			{
				throw new EvaluationException("'" + objectType + "' isn't a valid date object type.");
			}

			return getCalculationValue(val, "DATE", objectType);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't cast the value " + value + " to a date with object type '" + objectType + "'.", ex);
		}
	}

	/**
	 * Cast a string value to a sub-day date, appending the summer/winter time marker if it is not present.
	 */
	public static CalculationValue toSubDate(CalculationValue value,CalculationDaytimeHelper daytimeHelper) throws CalculationException
	{
		try
		{
			// In this case the value is a string
			final ScalarValue sc = value.toScalarValue();

			StringValue date = null;
			try
			{
				date = (StringValue) sc;
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a date or a string.", ex);
			}
			String val = date.getUnderlyingValue();

			// A plain timestamp yyyy-mm-ddThh:mm:ss has 19 characters. A value of any length other
			// than 20 gets a one-letter suffix, S for summer time or W for winter time. A
			// 20-character value is taken to carry the suffix already.
			if(val.length()!=20){
				boolean inSummerTime = daytimeHelper.isSummerTime(val);
				val=val+(inSummerTime?"S":"W");
			}
			return getCalculationValue(val, "DATE", "SUB_DAY");
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't cast the value " + value + " to a date with object type '" + "SUB_DAY" + "'.", ex);
		}
	}

	/**
	 * Check if object type is date
	 */
	public static boolean isDateObjectType(String objectType)
	{
		return objectType != null &&
			(    objectType.equals("DAY") 
			  || objectType.equals("MTH") 
			  || objectType.equals("YR")
			  || objectType.equals("QRT") 
			  || objectType.equals("SUB_DAY"));
	}
	
	/**
	 * Check if object type is sub-day
	 */
	public static boolean isSubDayObjectType(String objectType)
	{
		return "SUB_DAY".equals(objectType);
	}
	
	
	/**
	 * Add timescoped number of steps to a sub-day date.
	 */
	public static CalculationValue addSubDay(CalculationValue value,CalculationValue offset, CalculationValue periodCode,CalculationDaytimeHelper daytimeHelper) throws CalculationException{
		try
		{
			// In this case the value is a date
			final ScalarValue sc = value.toScalarValue();

			String inputDate;
			try
			{
				DateValue date = null;
				date = (DateValue) sc;
				// Only SUB_DAY dates are accepted, compared case-insensitively. Any other date
				// type is rejected before the step size is read.
				if(!"SUB_DAY".equalsIgnoreCase(date.m_ObjectType)){
					throw new ValueCastException("Only "+"SUB_DAY"+" dates accepted. Got "+date.m_ObjectType);
				}
				inputDate = date.getUnderlyingValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a valid date.", ex);
			}
			
			final ScalarValue timeScopeScalar = periodCode.toScalarValue();
			String timeScopeCode=null;
			int offsetValue=0;

			try
			{
				final StringValue stringValue = ((StringValue) timeScopeScalar);
				timeScopeCode =stringValue.getUnderlyingValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + periodCode + " is not a valid string value.", ex);
			}
			
			try{
				// A missing offset gives null here, and the resulting exception is reported as a
				// non-integer offset.
				offsetValue = paramToScalarNumber(offset, 2, 2).toIntegerExact();
			} catch(Exception ex){
				throw new ValueCastException("The offset must be an integer.", ex);		
			}
			
			return daytimeHelper.getRelativeDaytime(inputDate,timeScopeCode,offsetValue);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't add " + offset + " steps of size " + periodCode + " to value " + value + ".", ex);
		}
	}
	
	/**
	 * Add a number of days to a date. The input date must be sans day-time part,
	 * i.e., it should end with T00:00:00.
	 */
	public static CalculationValue addDays(CalculationValue value, CalculationValue offset) throws CalculationException
	{
		try
		{
			// In this case the value is a date
			final ScalarValue sc = value.toScalarValue();

			String val;

			try
			{
				DateValue date = null;
				date = (DateValue) sc;
				val = date.getUnderlyingValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a valid date.", ex);
			}

			// Only midnight values are accepted, so sub-day timestamps are rejected. The result is
			// always typed DAY, whatever the input date's object type was.
			if (!val.endsWith("T00:00:00"))
				throw new EvaluationException("The input date must be a midnight value (zero hours/minutes/seconds).");

			final ECRealNumber n2 = paramToScalarNumber(offset, 2, 2);

			int numDays;

			try
			{
				numDays = n2.toIntegerExact();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The offset must be an integer.", ex);
			}

			val = DateHelper.getRelativeDate(val, numDays);

			return getCalculationValue(val, "DATE", "DAY");
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't add " + offset + " days to value " + value + ".", ex);
		}
	}

	/**
	 * Add a number of months to a date. The input date must be sans day-time part, i.e., it should end with T00:00:00.
	 * <p>
	 * If the input date is the last day of a month, the result is the last day of the destination month. For example, 2014-02-28 + 1 month will
	 * result in 2014-03-31.
	 */
	public static CalculationValue addMonths(CalculationValue value, CalculationValue offset) throws CalculationException
	{
		try
		{
			// In this case the value is a date
			final ScalarValue sc = value.toScalarValue();

			String val;

			try
			{
				DateValue date = null;
				date = (DateValue) sc;
				val = date.getUnderlyingValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The value " + value + " is not a valid date.", ex);
			}

			if (!val.endsWith("T00:00:00"))
				throw new EvaluationException("The input date must be a midnight value (zero hours/minutes/seconds).");

			final ECRealNumber n2 = paramToScalarNumber(offset, 2, 2);

			int numMonths;

			try
			{
				numMonths = n2.toIntegerExact();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("The offset must be an integer.", ex);
			}

			final Calendar cal = DateHelper.toCalendar(val);

			final int curDay = cal.get(Calendar.DAY_OF_MONTH);

			final int lastDayInSourceMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			// Ensure that adding months always starts with day 1 in the
			// destination month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, numMonths);

			final int lastDayInDestMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			// Month-end is preserved. 2014-01-31 + 1 month becomes 2014-02-28, and 2014-02-28 + 1
			// month becomes 2014-03-31. A day the destination month lacks is clamped to its last
			// day.
			if (curDay == lastDayInSourceMonth || curDay > lastDayInDestMonth)
			{
				// ... and if the source is the last day in the source month,
				// or the day doesn't exist in the dest month,
				// then we want the last day in the dest month.
				cal.set(Calendar.DAY_OF_MONTH, lastDayInDestMonth);
			}
			else
			{
				// ... but if the source is not the last day in the source
				// month, we simply maintain the day-of-month (for instance
				// 2014-03-15 + 5 months will become 2014-08-15).
				cal.set(Calendar.DAY_OF_MONTH, curDay);
			}

			val = DateHelper.toIsoDate(cal);

			// The result is always typed MTH, even when the months are added on behalf of a DAY,
			// QRT or YR value.
			return getCalculationValue(val, "DATE", "MTH");
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't add " + offset + " months to value " + value + ".", ex);
		}
	}

	/**
	 * Return the absolute value of a scalar value. If the value is a missing value, return that value
	 */
	public static CalculationValue abs(CalculationValue value) throws CalculationException
	{
		try
		{
			final ECRealNumber rn = paramToScalarNumber(value, 1, 1);

			if (rn == null) // Missing value
				return MissingValue.MISSING;

			return new RealValue(rn.abs());
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't get the abs of " + value + ".", ex);
		}
	}

	/**
	 * Return the logarithm (base=10) of a scalar value. If the value is a missing value, return that value
	 */
	public static CalculationValue logarithm(CalculationValue value) throws CalculationException
	{
		try
		{
			final ECRealNumber rn = paramToScalarNumber(value, 1, 1);

			if (rn == null) // Missing value
				return MissingValue.MISSING;

			return new RealValue(rn.logarithm());
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't get the base ten log of " + value + ".", ex);
		}
	}

	/**
	 * Return the natural logarithm of a scalar value. If the value is a missing value, return that value
	 */
	public static CalculationValue ln(CalculationValue value) throws CalculationException
	{
		try
		{
			final ECRealNumber rn = paramToScalarNumber(value, 1, 1);

			if (rn == null) // Missing value
				return MissingValue.MISSING;

			return new RealValue(rn.ln());
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't get the ln of " + value + ".", ex);
		}
	}

	/**
	 * Perform the modulus operation on two values. If one of them is a missing value, treat it as zero.
	 */
	public static CalculationValue mod(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		// Both missing gives missing and a missing dividend gives 0. A missing divisor is treated
		// as zero and so throws.
		try
		{
			// In this case it's just numbers

			final ECRealNumber n1 = paramToScalarNumber(v1, 1, 2);
			final ECRealNumber n2 = paramToScalarNumber(v2, 2, 2);

			if (n1 == null && n2 == null) // Both missing
				return MissingValue.MISSING;
			else if (n1 == null)
				return new RealValue(ECRealNumber.ZERO);
			else if (n2 == null)
				throw new EvaluationException("Divide by zero exception.");

			return new RealValue(n1.mod(n2));

		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't perform modulus on the values " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Return the floor value of a scalar value. If the value is a missing value, return that value
	 */
	public static CalculationValue floor(CalculationValue value) throws CalculationException
	{
		try
		{
			final ECRealNumber rn = paramToScalarNumber(value, 1, 1);

			if (rn == null) // Missing value
				return MissingValue.MISSING;

			return new RealValue(rn.floor());
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't get the floor of " + value + ".", ex);
		}
	}

	/**
	 * Create a set that is the interval between two calculation values. To name one example, the interval from 1 to 5 will be [1 2 3 4].
	 * 
	 * @throws EvaluationException
	 *             if the endpoints have different object types.
	 */
	public static CalculationValue interval(CalculationValue fromValue, CalculationValue toValue , CalculationValue periodCode,CalculationValue factor,CalculationDaytimeHelper daytimeHelper) throws CalculationException
	{
		try
		{
			ScalarValue v0 = null;
			ScalarValue v1 = null;

			try
			{
				v0 = fromValue.toScalarValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("Can't create interval ['from', 'to'> when 'from' is not a scalar value: " + fromValue, ex);
			}

			try
			{
				v1 = toValue.toScalarValue();
			}
			catch (Exception ex)
			{
				throw new ValueCastException("Can't create interval ['from', 'to'> when 'to' is not a scalar value: " + toValue, ex);
			}

			// The interval is half-open, so from is included and to is excluded. Equal endpoints
			// give an empty set, and from greater than to throws. Both endpoints must be
			// Comparable scalars of the same object type.
			if (!v0.getObjectType().equals(v1.getObjectType()))
				throw new EvaluationException("Can't create set when interval endpoins have different object types ['" + v0.getObjectType() + "', '"
						+ v1.getObjectType() + "'>.");

			if (compare(v0, v1) > 0)
				throw new EvaluationException("Can't create set when the first interval endpoin is greater than the second.");
			
			if (v0.getObjectType().equals("DAY")
					|| v0.getObjectType().equals("MTH")
					|| v0.getObjectType().equals("YR")
					|| v0.getObjectType().equals("QRT") 
					|| v0.getObjectType().equals("SUB_DAY")) // Date
			{
				final SetValueImpl res = new SetValueImpl();

				CalculationValue v = v0;

				// The loop ends only once the stepped value reaches or passes the end, so every
				// step must move the date forward. A quarter steps 3 months and a year 12. SUB_DAY
				// steps by factor units of periodCode.
				while (compare(v, v1) < 0)
				{
					res.addValue(v);
					if (v0.getObjectType().equals("DAY"))
						v = addDays(v, RealValue.ONE);
					else if (v0.getObjectType().equals("MTH"))
						v = addMonths(v, RealValue.ONE);
					else if (v0.getObjectType().equals("QRT"))
						v = addMonths(v, new RealValue(3, "NUMBER"));
					else if (v0.getObjectType().equals("YR"))
						v = addMonths(v, RealValue.TWELVE);
					else if (v0.getObjectType().equals("SUB_DAY"))
						v = addSubDay(v, factor, periodCode,daytimeHelper);
				}

				return res;
			}
			else
			// Number
			{
				final ECRealNumber p1 = paramToScalarNumber(fromValue, 1, 2);
				final ECRealNumber p2 = paramToScalarNumber(toValue, 2, 2);

				final SetValueImpl res = new SetValueImpl();

				// A missing endpoint gives an empty set rather than an error.
				if (p1 == null || p2 == null) // One of them missing
					return res;

				int startValue;
				int endValue;

				try
				{
					startValue = p1.toIntegerExact();
					endValue = p2.toIntegerExact();
				}
				catch (Exception ex)
				{
					throw new ValueCastException("Both parameters must be integers.", ex);
				}

				// Numeric endpoints must be integers. From 1 to 5 gives 1, 2, 3, 4, each typed
				// NUMBER.
				for (int v = startValue; v < endValue; v++)
					res.addValue(new RealValue(v, "NUMBER"));

				return res;
			}
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't build an interval from " + fromValue + " to " + toValue + ".", ex);
		}
	}

	/**
	 * Return the union of two set values.
	 */
	public static CalculationValue union(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			final SetValue set1 = v1.toSetValue();
			final SetValue set2 = v2.toSetValue();

			// An empty side short-circuits by returning the other SetValue instance itself, not a
			// new set.
			if (set1.getNumberOfValues() == 0)
				return set2;
			if (set2.getNumberOfValues() == 0)
				return set1;

			final SetValueImpl res = new SetValueImpl();

			// Only values taken from set1 are recorded here. The check on set2 values therefore
			// filters out only values already taken from set1.
			final Map<CalculationValue, Object> hmAddedValues = new HashMap<CalculationValue, Object>(set1.getNumberOfValues());

			if (CalcParameters.isVersioningBackwardsCompatibilityEnabled())
			{
				// The separate check for VersionKeyValue objects and handling of indirect objects
				// is special logic to provide backward-compatible behaviour.
				final Map<CalculationValue, Object> indirectObjects = new HashMap<CalculationValue, Object>();

				// All values from the first set go into the result,
				// unless it is an indirect VersionKeyValue, which is collected separately.
				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					final CalculationValue v = set1.getValue(i);

					if (v instanceof VersionKeyValue && ((VersionKeyValue) v).isIndirectObjectAccess())
					{
						indirectObjects.put(v, null);
					}
					else
					{
						res.addValue(v);
						hmAddedValues.put(v, null);
					}
				}

				// Indirect values from set 2 are collected separately; other values
				// are added if they were not already added from set 1.
				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);

					if (v instanceof VersionKeyValue && ((VersionKeyValue) v).isIndirectObjectAccess())
					{
						if (!indirectObjects.containsKey(v))
						{
							indirectObjects.put(v, null);
						}
					}
					else
					{
						if (!hmAddedValues.containsKey(v))
						{
							res.addValue(v);
						}
					}
				}

				// Overlapping indirect keys from both sets are merged first, so each key appears
				// at most once with its widened lifetime. The direct-object check below then runs
				// against the merged span.
				final Set<CalculationValue> indirectObjectsFinal = mergeOverlappingObjects(indirectObjects.keySet());

				// Indirect objects are now only added to the list if a direct object
				// with the same key valid in its lifetime is not in it.
				for (final CalculationValue indirectObjKey : indirectObjectsFinal)
				{
					boolean isFound = false;

					for (final CalculationValue tmpRes : res.asList())
					{
						if (tmpRes instanceof VersionKeyValue)
						{
							final VersionKeyValue tmpResVerKey = (VersionKeyValue) tmpRes;
							final VersionKeyValue indirectObjVerKey = (VersionKeyValue) indirectObjKey;

							if (tmpResVerKey.getUnderlyingValue().equals(indirectObjVerKey.getUnderlyingValue()))
							{
								if (tmpResVerKey.isValidIn(indirectObjVerKey.getLifetime()))
								{
									// If one is found, no need to continue searching.
									isFound = true;
									break;
								}
							}
						}
					}

					if (!isFound)
					{
						res.addValue(indirectObjKey);
					}
				}
			}
			else
			{
				// All values from first set go into the result
				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					final CalculationValue v = set1.getValue(i);

					res.addValue(v);
					hmAddedValues.put(v, null);
				}

				// From the second set add those that are not already added.
				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);

					if (!hmAddedValues.containsKey(v))
						res.addValue(v);
				}
			}

			hmAddedValues.clear();

			return res;
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't calculate the union of " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Return the intersection of two set values.
	 */
	public static CalculationValue intersect(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			final SetValue set1 = v1.toSetValue();
			final SetValue set2 = v2.toSetValue();

			if (set1.getNumberOfValues() == 0)
				return set1;
			if (set2.getNumberOfValues() == 0)
				return set2;

			Set<CalculationValue> values1 = new HashSet<CalculationValue>();
			Set<CalculationValue> values2 = new HashSet<CalculationValue>();

			final SetValueImpl res = new SetValueImpl();

			if (CalcParameters.isVersioningBackwardsCompatibilityEnabled())
			{
				// The separate check for VersionKeyValue objects and handling of
				// indirect objects is special logic to provide backward-compatible behaviour.
				Set<CalculationValue> indirectObjects = new HashSet<CalculationValue>();

				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					final CalculationValue v = set1.getValue(i);

					if (v instanceof VersionKeyValue && ((VersionKeyValue) v).isIndirectObjectAccess())
					{
						indirectObjects.add(v);
					}
					else
					{
						values1.add(v);
					}
				}

				// Calling union on the indirect and direct values of set1 is how overlapping
				// indirect keys within one set get merged, so values1 ends up holding merged spans.
				values1 = new HashSet<CalculationValue>(union(new SetValueImpl(indirectObjects), new SetValueImpl(values1)).toSetValue().asList());

				indirectObjects = new HashSet<CalculationValue>();

				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);

					if (v instanceof VersionKeyValue && ((VersionKeyValue) v).isIndirectObjectAccess())
					{
						indirectObjects.add(v);
					}
					else
					{
						values2.add(v);
					}
				}

				// The same merge is done for set2 before matching.
				values2 = new HashSet<CalculationValue>(union(new SetValueImpl(indirectObjects), new SetValueImpl(values2)).toSetValue().asList());

				// Iteration is over a HashSet, so result order does not follow the order of either
				// input set.
				for (CalculationValue rightElement : values2)
				{
					boolean isFound = false;

					for (CalculationValue leftElement : values1)
					{
						if (rightElement instanceof VersionKeyValue && leftElement instanceof VersionKeyValue)
						{
							VersionKeyValue inObj1 = (VersionKeyValue) rightElement;
							VersionKeyValue inObj2 = (VersionKeyValue) leftElement;

							// Same key, not equal, and the right key is valid in the left key's
							// lifetime. If both are indirect, the result gets a new indirect key
							// spanning only the intersected lifetime. If the left is direct, the
							// left element is kept. If only the left is indirect, the right
							// element is kept as is.
							if (!inObj1.equals(inObj2) && inObj1.getUnderlyingValue().equals(inObj2.getUnderlyingValue()) && inObj1.isValidIn(inObj2.getLifetime()))
							{
								isFound = true;

								if (inObj1.isIndirectObjectAccess() && inObj2.isIndirectObjectAccess())
								{
									Timespan intersectedSpan = inObj1.getLifetime().intersect(inObj2.getLifetime());
									rightElement = new VersionKeyValue(inObj1.getUnderlyingValue(), inObj1.getObjectType(), intersectedSpan.getStart(), intersectedSpan.getEnd(), true);
								}
								else if (!inObj2.isIndirectObjectAccess())
								{
									rightElement = leftElement;
								}

								break;
							}
							else if (rightElement.equals(leftElement))
							{
								isFound = true;
								break;
							}
						}
						else if (rightElement.equals(leftElement))
						{
							isFound = true;
							break;
						}
					}

					if (isFound)
					{
						res.addValue(rightElement);
					}
				}
			}
			else
			{
				// All values in the first set go into the hash set
				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					final CalculationValue v = set1.getValue(i);
					values1.add(v);
				}

				// From the second set: if the value is present in the hash set, it goes into the result.
				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);
					if (values1.contains(v))
						res.addValue(v);
				}
			}

			values1.clear();

			return res;
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't calculate the intersection of " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Return the values in the first set that are not present in the second set, i.e, set1 - set2.
	 */
	public static CalculationValue setSubtract(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			final SetValue set1 = v1.toSetValue();
			final SetValue set2 = v2.toSetValue();

			if (set1.getNumberOfValues() == 0)
				return set1;
			if (set2.getNumberOfValues() == 0)
				return set1;

			Set<CalculationValue> values2 = new HashSet<CalculationValue>();

			final SetValueImpl res = new SetValueImpl();

			if (CalcParameters.isVersioningBackwardsCompatibilityEnabled())
			{
				// All values in the second set go into the hash set, with overlapping indirect objects merged
				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);
					values2.add(v);
				}

				// A union of values2 with itself merges overlapping indirect keys inside set2 before
				// subtraction.
				values2 = new HashSet<CalculationValue>(union(new SetValueImpl(values2), new SetValueImpl(values2)).toSetValue().asList());

				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					CalculationValue leftElement = set1.getValue(i);
					boolean isFound = false;

					for (CalculationValue rightElement : values2)
					{
						if (leftElement instanceof VersionKeyValue && rightElement instanceof VersionKeyValue)
						{
							VersionKeyValue inObj1 = (VersionKeyValue) leftElement;
							VersionKeyValue inObj2 = (VersionKeyValue) rightElement;
							// A left VersionKeyValue is removed if it equals a right key, or if it
							// has the same underlying key and is valid in that right key's
							// lifetime.
							if (!inObj1.equals(inObj2))
							{
								if (inObj1.getUnderlyingValue().equals(inObj2.getUnderlyingValue()) && inObj1.isValidIn(inObj2.getLifetime()))
								{
									// Matching key, left overlaps the right,
									// but is not equal
									isFound = true;
									break;
								}
							}
							else
							{
								// Left is equal to right, value will not be added
								isFound = true;
								break;
							}
						}
						else if (leftElement.equals(rightElement))
						{
							// Left equals right, value will not be added
							isFound = true;
							break;
						}
					}

					if (!isFound)
						res.addValue(leftElement);
				}
			}
			else
			{
				// All values in the second set go into the hash set
				for (int i = 0; i < set2.getNumberOfValues(); i++)
				{
					final CalculationValue v = set2.getValue(i);
					values2.add(v);
				}

				// From the first set: if the value is not present in the hash set, it goes into the result.
				for (int i = 0; i < set1.getNumberOfValues(); i++)
				{
					final CalculationValue v = set1.getValue(i);
					if (!values2.contains(v))
						res.addValue(v);
				}
			}

			values2.clear();

			return res;
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't calculate the set difference between " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Merges VersionKeyValues that share an underlying key and have overlapping lifetimes into one
	 * key whose lifetime is the union, and marks every result key as indirect. Each element must
	 * be a VersionKeyValue or the cast throws ClassCastException. A key absorbs matches in a
	 * single pass over the keys still left, so its span widens as it goes. A key tested before the
	 * span widened stays for a later round even if it would overlap the wider span.
	 */
	public static Set<CalculationValue> mergeOverlappingObjects(Set<CalculationValue> objectLists) throws CalculationException
	{
		Set<CalculationValue> indirectObjects2 = new HashSet<CalculationValue>(objectLists);
		final Set<CalculationValue> indirectObjectsFinal = new HashSet<CalculationValue>();
		final Set<CalculationValue> removedObj = new HashSet<CalculationValue>();

		for (final CalculationValue indirectObjKey1 : objectLists)
		{
			VersionKeyValue mergedKey = (VersionKeyValue) indirectObjKey1;

			if (!removedObj.contains(mergedKey))
			{
				final Set<CalculationValue> remainingObjects = new HashSet<CalculationValue>();
				for (final CalculationValue indirectObjKey2 : indirectObjects2)
				{
					VersionKeyValue inObj2 = (VersionKeyValue) indirectObjKey2;
					if (!mergedKey.equals(inObj2) && mergedKey.getUnderlyingValue().equals(inObj2.getUnderlyingValue()) && mergedKey.isValidIn(inObj2.getLifetime()))
					{
						Timespan mergedSpan = mergedKey.getLifetime().union(inObj2.getLifetime());

						mergedKey = new VersionKeyValue(mergedKey.getUnderlyingValue(), mergedKey.getObjectType(),
								mergedSpan.getStart(), mergedSpan.getEnd(), true);

						removedObj.add(inObj2);
					}
					else if (!mergedKey.equals(inObj2))
					{
						remainingObjects.add(inObj2);
					}
					else 
					{
						removedObj.add(inObj2);
					}
				}

				// Only keys that were neither merged nor equal to the current key stay in play. An
				// absorbed key is therefore never tested again as a merge partner, and removedObj
				// stops it from starting its own round.
				indirectObjects2 = remainingObjects;
				indirectObjectsFinal.add(mergedKey);
			}
		}

		return indirectObjectsFinal;
	}

	/**
	 * Cast a calculation value to a string. Only scalar values and version key values can be cast to strings.
	 * 
	 * @throws ValueCastException
	 *             if the value can't be cast to a string
	 */
	public static String toString(CalculationValue v) throws CalculationException
	{
		try
		{
			// A boolean becomes "Y" or "N". A MissingValue, a date or a set matches no branch and
			// throws.
			if (v instanceof StringValue)
				return ((StringValue) v).getUnderlyingValue();

			if (v instanceof VersionKeyValue)
				return ((VersionKeyValue) v).getUnderlyingValue();

			if (v instanceof MultiVersionKeyValue)
				return ((MultiVersionKeyValue) v).getObjectId();
				
			if (v instanceof RealValue)
				return ((RealValue) v).getUnderlyingValue().toString();

			if (v instanceof BooleanValue)
			{
				boolean b = ((BooleanValue) v).getUnderlyingValue();
				return b ? "Y" : "N";
			}
		}
		catch (Exception ex)
		{
			throw new ValueCastException("Failed to transform the value to a String: " + v, ex);
		}

		throw new ValueCastException("Not possible to cast value to String: " + v);
	}

	public static String[] toString(CalculationValue[] v) throws CalculationException
	{
		final String[] s = new String[v.length];

		for (int i = 0; i < s.length; i++)
			s[i] = toString(v[i]);

		return s;
	}

	/**
	 * Cast a calculation value to a boolean. Casts the scalar value v to a boolean.
	 * 
	 * @param v
	 *            The value to cast
	 * @return The casted boolean value
	 * @throws ValueCastException
	 *             if the value can't be converted to a boolean
	 */
	public static boolean toBoolean(CalculationValue v) throws CalculationException
	{
		final ScalarValue sv = v.toScalarValue();

		if (sv instanceof BooleanValue)
			return ((BooleanValue) sv).getUnderlyingValue();

		throw new ValueCastException("Found value " + v + " where a boolean value was expected.");
	}

	/**
	 * Check if two calculation values are equal.
	 * 
	 * @param v1
	 * @param v2
	 * @return True if v1 equals to v2
	 */
	public static boolean equals(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			if (v1 == null && v2 == null)
				return true;

			if (v1 == null || v2 == null)
				return false;

			final ScalarValue sc1 = toScalarOrNull(v1);
			final ScalarValue sc2 = toScalarOrNull(v2);

			if (sc1 != null && sc2 != null)
			{
				// A missing value never equals anything, not even another missing value.
				if (sc1 instanceof MissingValue || sc2 instanceof MissingValue)
					return false;

				// equalsIgnoreType is used since object keys should be compared no matter of they are PlainObjectKeys or VersionKeyValues.
				return sc1.equalsIgnoreType(sc2);
			}

			// Scalars are tried first, then sets, then plain object equality for anything else.
			final SetValue set1 = toSetOrNull(v1);
			final SetValue set2 = toSetOrNull(v2);

			if (set1 != null && set2 != null)
			{
				// For Sets a "logical" comparison is used.
				// This implies that the Sets must be taken in to the account
				// as sets i.e. order, type and the internal structure does not
				// matter, the values does.
				return set1.equals(set2);
			}

			return v1.equals(v2);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't compare the values " + v1 + " and " + v2 + " for equality.", ex);
		}
	}

	/**
	 * Compare two scalar calculation values.
	 * 
	 * @param v1
	 * @param v2
	 * @return Negative if v1 < v2, zero if v1 == v2 and positive if v1 > v2
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static int compare(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			final ScalarValue s1 = v1.toScalarValue();
			final ScalarValue s2 = v2.toScalarValue();

			// Both scalars must implement Comparable, otherwise the cast fails and is reported as
			// an EvaluationException.
			final Comparable c1 = (Comparable) s1;
			final Comparable c2 = (Comparable) s2;

			return c1.compareTo(c2);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't compare the values " + v1 + " and " + v2 + ".", ex);
		}
	}

	/**
	 * Check if two calculation values are equal if interpreted as sets.
	 * 
	 * @param v1
	 * @param v2
	 * @param compareVersions
	 *            versions should be taken into account when comparing
	 * @return True if v1 equals to v2
	 */
	public static boolean setEquals(CalculationValue v1, CalculationValue v2, boolean compareVersions) throws CalculationException
	{
		try
		{
			if (v1 == null && v2 == null)
				return true;

			if (v1 == null || v2 == null)
				return false;

			final SetValue set1 = toSetOrNull(v1);
			final SetValue set2 = toSetOrNull(v2);

			if (set1 != null && set2 != null)
			{
				final List<CalculationValue> vals1 = set1.asList();
				final List<CalculationValue> vals2 = set2.asList();
				
				// The size check applies only when versions count. Without versions, several
				// versions of one object collapse to a single plain key, so list sizes can differ
				// between equal sets.
				if (compareVersions && vals1.size() != vals2.size())
					return false;

				// Add everything from v2 to a hash set.
				final HashSet<CalculationValue> keys2 = new HashSet<CalculationValue>(vals2.size());

				for (CalculationValue val2 : vals2)
				{
					// Set can not contain missing values
					if (val2 instanceof MissingValue)
						return false;
					
					if (!compareVersions)
					{
						// Compare on the plain object key, ignoring versions.
						val2 = getPlainObjectKey(val2.toScalarValue());
					}

					keys2.add(val2);
				}

				// Equality is decided by finding every value of v1 among the values of v2,
				// and requiring that v1 yields as many distinct values as v2.
				final HashSet<CalculationValue> keys1 = new HashSet<CalculationValue>(vals1.size());

				for (CalculationValue val1 : vals1)
				{
					// Set can not contain missing values
					if (val1 instanceof MissingValue)
						return false;
					
					if (!compareVersions)
					{
						// Compare on the plain object key, ignoring versions.
						val1 = getPlainObjectKey(val1.toScalarValue());
					}

					if (!keys2.contains(val1))
						return false;

					keys1.add(val1);
				}

				return keys1.size() == keys2.size();
			}

			return v1.equals(v2);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't compare the values " + v1 + " and " + v2 + " for " + (compareVersions ? "full" : "class") + " equality.", ex);
		}
	}

	/**
	 * Check if the set v1 is a subset (proper or not) of the v2 set.
	 */
	public static boolean subset(CalculationValue v1, CalculationValue v2, boolean proper) throws CalculationException
	{
		try
		{
			final SetValue set1 = toSetOrNull(v1);
			final SetValue set2 = toSetOrNull(v2);

			if (set1 != null && set2 != null)
			{
				// An empty set is a subset of any set, and a proper subset only of a non-empty
				// one.
				if ((set1.getNumberOfValues() == 0) && (!proper || (set2.getNumberOfValues() > 0)))
					return true;

				// A proper subset must be strictly smaller than v2, and any subset at most as
				// large.
				if (proper ? (set1.getNumberOfValues() >= set2.getNumberOfValues()) : (set1.getNumberOfValues() > set2.getNumberOfValues()))
					return false;

				final HashSet<CalculationValue> keys2 = new HashSet<CalculationValue>(set2.getNumberOfValues());

				for (CalculationValue val2 : set2.asList())
				{
					// Set can not contain missing values
					if (val2 instanceof MissingValue)
						return false;

					keys2.add(val2);
				}

				for (CalculationValue val1 : set1.asList())
				{
					if (!keys2.contains(val1) || (val1 instanceof MissingValue))
						return false;
				}

				return true;
			}
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Cannot check if value " + v1 + " is a " + (proper ? "proper subset" : "subset") + " of value " + v2 + ".", ex);
		}

		// This is reached only when either argument is not a set. Such pairs are never subsets.
		return false;
	}

	/**
	 * Check if the set v1 overlaps value v2.
	 */
	public static boolean overlap(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		try
		{
			final SetValue set1 = toSetOrNull(v1);
			final SetValue set2 = toSetOrNull(v2);

			if (set1 != null && set2 != null)
			{
				if (set1.getNumberOfValues() == 0 || set2.getNumberOfValues() == 0)
					return false;

				final HashSet<CalculationValue> keys2 = new HashSet<CalculationValue>(set2.getNumberOfValues());

				for (CalculationValue val2 : set2.asList())
				{
					// Missing values in v2 are skipped, so they never count as overlap. A non-set
					// argument gives false rather than an error.
					if (!(val2 instanceof MissingValue))
						keys2.add(val2);
				}

				for (CalculationValue val1 : set1.asList())
				{
					if (keys2.contains(val1))
						return true;
				}
			}
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Cannot check if value " + v1 + " overlaps value " + v2 + ".", ex);
		}

		return false;
	}

	/**
	 * Create a calculation value corresponding to the param on string format according to the data type and object type.
	 * 
	 * @param value
	 * @param dataType
	 *            (NUMBER, STRING, DATE)
	 * @param objectType
	 * @throws ValueCastException
	 *             if the value can't be converted to the specified data type or the data type is unknown.
	 */
	public static ScalarValue getCalculationValue(String value, String dataType, String objectType) throws CalculationException
	{
		try
		{
			// The data type is matched case-insensitively, and a null data type is reported as
			// unknown.
			dataType = dataType == null ? "" : dataType.toUpperCase();

			if (dataType.equals("NUMBER"))
				return new RealValue(value, objectType);
			else if (dataType.equals("STRING"))
				return new StringValue(value, objectType);
			else if (dataType.equals("DATE"))
				return DateValue.create(value, objectType);

			throw new ValueCastException("Unknown data type '" + dataType + "'.");
		}
		catch (Exception ex)
		{
			throw new ValueCastException("Failed to create a CalculationValue for the string '" + value + "' with datatype='" + dataType
					+ "' and objecttype='" + objectType + "'.", ex);
		}
	}

	/**
	 * Create a plain object key from the param on string format, according to the data type and object type.
	 * 
	 * @param value
	 * @param dataType
	 *            (NUMBER, STRING, DATE)
	 * @param objectType
	 * @throws CalculationException
	 *             if the value can't be converted to the specified data type or to a plain object key.
	 */
	public static PlainObjectKey createPlainObjectKey(String value, String dataType, String objectType) throws CalculationException
	{
		return getPlainObjectKey(getCalculationValue(value, dataType, objectType));
	}

	/**
	 * Cast a calculation value to a scalar value. A missing value is cast to missing value.
	 * 
	 * @param v
	 * @return A scalar value casted from v or null if a casting is not possible/valid
	 */
	public static ScalarValue toScalarOrNull(CalculationValue v)
	{
		try
		{
			return v.toScalarValue();
		}
		catch (CalculationException ex)
		{
			return null;
		}
	}

	/**
	 * Cast a calculation value to a set value.
	 * 
	 * @param v
	 * @return A set value casted from v or null if a casting is not possible/valid
	 */
	public static SetValue toSetOrNull(CalculationValue v)
	{
		try
		{
			return v.toSetValue();
		}
		catch (CalculationException ex)
		{
			return null;
		}
	}

	/**
	 * Returns null for a missing value so callers can apply their own missing-value rule. Any
	 * non-RealValue scalar throws, naming its position, e.g. "parameter 2 of 2".
	 */
	private static ECRealNumber paramToScalarNumber(CalculationValue val, int pNum, int pCount) throws CalculationException
	{
		try
		{
			final ScalarValue sc = val.toScalarValue();

			if (sc instanceof MissingValue)
				return null;

			RealValue rv = (RealValue) sc;
			return rv.getUnderlyingValue();
		}
		catch (Exception ex)
		{
			throw new ValueCastException("Can't convert parameter " + pNum + " of " + pCount + " to a scalar number: " + val, ex);
		}
	}
	
	public static CalculationValue arcTan(CalculationValue v1) throws CalculationException{
		try
		{
			final ECRealNumber n1 = paramToScalarNumber(v1, 1, 1);
			if (n1 == null)
				return MissingValue.MISSING;
			BigDecimal bd = n1.bigDecimalValue();
			// The angle is computed through a double, so the result carries only double precision.
			// It is then converted exactly to BigDecimal.
			BigDecimal arcTanValue = new BigDecimal(Math.atan(bd.doubleValue()));
			return new RealValue(arcTanValue);
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Can't calculate the inverse tangentValue of the value " + v1 + ".", ex);
		}
	}
	
	public static String trimIndex(String indexByObjectType){
		int index = indexByObjectType.indexOf("|"); 
		String returnIndex=indexByObjectType;
		// A "|" at position 0 is not treated as a separator. "A|B" gives "A", and "|B" is returned
		// whole.
		if(index>0)
			returnIndex=indexByObjectType.substring(0,index);
		return returnIndex;
	}
	
	public static String[] splitDateAndDst(String splitObj){
		String[] dateAndDst = new String[2];
		// Values shorter than 20 characters have no summer/winter suffix, so the second element is
		// null. Otherwise the last character is split off as the suffix.
		if (splitObj.length() < 20)
		{
			dateAndDst[0] = splitObj;
			dateAndDst[1] = null;
		}
		else
		{
			dateAndDst[0] = splitObj.substring(0, splitObj.length() - 1);
			dateAndDst[1] = (splitObj.substring(splitObj.length() - 1, splitObj.length()));
		}
		return dateAndDst;
	}
	
	public static CalculationValue isZero(CalculationValue v) throws CalculationException
	{
		try{
			v = v.toScalarValue();
		}
		catch (Exception ex)
		{
			throw new ValueCastException(
					"IsZero expected a scalar argument got( "+v+" )", ex);
		}
		
		
		// A MissingValue is a scalar but not a RealValue, so it is rejected here rather than
		// reported as missing. Zero is judged by treatAsZero on the number.
		if (v instanceof RealValue)
			return new BooleanValue(((RealValue)v).getUnderlyingValue().treatAsZero());
		
		throw new ValueCastException("Failed to transform the value to a Number: " + v);
	}
	
	/**
	 * Get name of a ScalarValues data type
	 * 
	 * @param v the value
	 * @return Data type: NUMBER, STRING, BOOLEAN, DATE
	 * @throws EvaluationException
	 */
	public static String getDataType(CalculationValue v) throws CalculationException {
		if (v == null) {
			throw new EvaluationException("Cannot get data type for <null>.");
		}
		// The MissingValue check must come first, because a missing value is itself a scalar and
		// would fall through to "STRING".
		if (v instanceof MissingValue) {
			throw new EvaluationException("Cannot get data type for MissingValue.");
		}
		v = v.toScalarValue();
		if (v instanceof RealValue) {
			return "NUMBER";
		}
		if (v instanceof BooleanValue) {
			return "BOOLEAN";
		}
		if (v instanceof DateValue) {
			return "DATE";
		}
		// Every scalar that is not a number, boolean or date is reported as STRING, object keys
		// included.
		return "STRING";
	}
	
	/**
	 * Get the plain object key token for the given plain object value.
	 */
	public static PlainObjectKey getPlainObjectKey(final ScalarValue key) throws EvaluationException
	{
		if (key instanceof VersionKeyValue)
			return ((VersionKeyValue) key).getPlainObjectKey();
		
		if (key instanceof MultiVersionKeyValue)
			return ((MultiVersionKeyValue) key).getPlainObjectKey();
		
		if (key instanceof PlainObjectKey)
			return (PlainObjectKey) key;

		throw new EvaluationException("Unable to cast value to a plain object key: " + key);
	}

	/**
	 * Cast from a list of Object to a list of T.
	 */
	@SuppressWarnings( {"rawtypes", "unchecked"})
	public static <T> List<T> castList(final List<? extends T> list)
	{
		// This is an unchecked cast and does not check any element type.
		return (List<T>) list;
	}

	/**
	 * Tries to cast a set with only one entity, but multiple versions to a MultiVersionKeyValue which is type of PlainObjectKey.
	 */
	public static CalculationValue tryCastSingleObjectSetWithMultipleVersions(CalculationValue value) throws CalculationException
	{
		if (value instanceof SetValue)
		{
			final SetValue setValue = (SetValue)value;

			// Only sets with more than one value are tried. If grouping versions leaves a single
			// object, its plain object key replaces the set, and otherwise the value is returned
			// unchanged.
			if (setValue.getNumberOfValues() > 1)
			{
				final List<CalculationValue> objects = setValue.asListWithGroupedVersions();
				if (objects.size() == 1)
				{
					value = getPlainObjectKey(objects.get(0).toScalarValue());
				}
			}
		}
		return value;
	}

	public static SetValue snapshot(CalculationValue v1, CalculationValue v2) throws CalculationException
	{
		SetValue set = toSetOrNull(v1);

		if (set == null)
			throw new EvaluationException("Can't evaluate snapshot function. First argument not a Set.");

		ScalarValue sv2 = toScalarOrNull(v2);
		DateValue date = null;

		// Snapshot
		if (sv2 != null && sv2 instanceof DateValue)
		{
			date = (DateValue) sv2;

			// A set without versioned objects is returned as is, not copied.
			if (!set.containsVersionedObjects())
				return set;

			SetValueImpl returnSet = new SetValueImpl();
			String dateType = date.getObjectType();

			// A DAY date keeps the versions valid on that day. Any other date type keeps the
			// versions valid anywhere in the period that contains the date. Values that are not
			// VersionKeyValues are always kept.
			if ("DAY".equals(dateType))
			{
				for (CalculationValue value : set.asList())
				{
					if (!(value instanceof VersionKeyValue)
							|| ((VersionKeyValue) value).isValidOn(date))
						returnSet.addValue(value);

				}
			}
			else
			{
				Timespan period = PeriodHelper.getPeriod(date, dateType);
				for (CalculationValue value : set.asList())
				{
					if (!(value instanceof VersionKeyValue)
							|| ((VersionKeyValue) value).isValidIn(period))
						returnSet.addValue(value);
				}
			}
			return returnSet;

		}
		else
		{
			throw new EvaluationException("Can't evaluate snapshot function. Second argument not a DateValue.");
		}
	}
}
