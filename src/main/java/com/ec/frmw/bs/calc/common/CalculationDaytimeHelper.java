/*
 * Wraps one DaytimeHelper and turns its checked exceptions into CalculationException so that
 * callers deal with a single exception type. Each message carries the failing input. Conversions
 * to DateValue follow one rule: a sub-daily daytime becomes its DST-flagged string typed SUB_DAY,
 * and any other daytime becomes its ISO string typed with its time scope code. init wraps the
 * helper's own setup, which can fail with database or naming errors. The remaining string methods
 * read or strip the DST flag character at index 19 of a daytime string.
 */
package com.ec.frmw.bs.calc.common;

import com.ec.eccore.util.date.DaytimeException;
import com.ec.eccore.util.date.DaytimeHelper;
import com.ec.eccore.util.date.IDaytime;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public class CalculationDaytimeHelper {
	
	
	/**
	 * Private, so callers only ever see it as a CalculationException.
	 */
	private class CalculationDaytimeException extends CalculationException {

		private static final long serialVersionUID = 1L;


		public CalculationDaytimeException(String message) {
			super(message);
		}

		public CalculationDaytimeException(String message, Throwable cause) {
			super(message, cause);
		}



		
	}

	
	/**
	 * Created together with this object; getDaytimeHelper hands out this same instance, so callers
	 * share any state that init loads into it.
	 */
	private DaytimeHelper helper = new DaytimeHelper();
	
	public DaytimeHelper getDaytimeHelper(){
		return this.helper;
	}
	
			
	
	/**
	 * Both SQLException and NamingException are wrapped with the same message, and the original
	 * failure is kept as the cause.
	 */
	public void init() throws CalculationException {
		try {
			this.helper.init();
		} catch (SQLException e) {
			throw new CalculationDaytimeException("Initialisation failed. ", e);
		} catch (NamingException e) {
			throw new CalculationDaytimeException("Initialisation failed. ", e);
		}
	}
	

	public int getMinutesForTimeScopeCode(String code) throws CalculationException{
		try {
			return this.helper.getMinutesForTimeScopeCode(code);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to get time scope information for code '" + code + "'. ", e);
		}
	}
		
	
	public boolean isSummerTime(String isoDaytime) throws CalculationException{
		try {
			return this.helper.isSummerTime(isoDaytime);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to get summertime info for daytime '" + isoDaytime + "'. ", e);
		}
	}
	

	
	/**
	 * For a sub-daily daytime the given time scope code is replaced by SUB_DAY, so the resulting
	 * value no longer records which sub-daily scope was requested.
	 */
	public CalculationValue createCalculationValue(String isoDaytimeDst, String timeScopeCode) throws CalculationException {
		try {
			IDaytime daytime = this.helper.createDaytime(isoDaytimeDst, timeScopeCode);
			if (daytime.isSubDaily()) {
				return new DateValue(daytime.getDstDaytime(), GlobalConstants.SUBDAY);
			}else {
				return new DateValue(daytime.getIsoDaytime(), timeScopeCode);
			}
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to get create calculation value from '" + isoDaytimeDst
					+ "' with time scope code '" + timeScopeCode + "'.", e);
		}
	}
	
	/**
	 * Returns the raw IDaytime without the SUB_DAY conversion that createCalculationValue applies.
	 */
	public IDaytime createDaytime(String isoDaytimeDst, String timeScopeCode) throws CalculationException {
		IDaytime daytime = null;
		try {
			daytime = this.helper.createDaytime(isoDaytimeDst, timeScopeCode);
			return daytime;
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to get create daytime from '" + isoDaytimeDst
					+ "' with time scope code '" + timeScopeCode + "'.", e);
		}
	}
	
		
	public boolean isSubDailyTimeScopeCode(String code) throws CalculationException{
		try {
			return this.helper.isSubDailyTimeScopeCode(code);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to check whether '" + code + "' is a sub-daily time scope code. ", e);
		}
	}

		
	
	public boolean isNonUniqueHour(String isoDaytime) throws CalculationException {
		try {
			return this.helper.isNonUniqueHour(isoDaytime);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to check whether daytime '" + isoDaytime
					+ "' is non-unique due to DST. ", e);
		}
	}
	
	
	public boolean isLostHour(String isoDaytime) throws CalculationException {
		try {
			return this.helper.isLostHour(isoDaytime);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to check whether daytime '" + isoDaytime
					+ "' is lost due to DST. ", e);
		}
	}
	

	/**
	 * The wrapped helper decides what one offset step means. A non-sub-daily result keeps the time
	 * scope code passed in, while a sub-daily result is typed SUB_DAY.
	 */
	public CalculationValue getRelativeDaytime(String isoDaytime, String timeScopeCode, int offset) throws CalculationException {
		IDaytime daytime;
		try {
			daytime = this.helper.createDaytime(isoDaytime, timeScopeCode);
			IDaytime relativeDaytime = this.helper.getRelativeDaytime(daytime, offset);
			if (relativeDaytime.isSubDaily()) {
				return new DateValue(relativeDaytime.getDstDaytime(), GlobalConstants.SUBDAY);
			}else {
				return new DateValue(relativeDaytime.getIsoDaytime(), timeScopeCode);
			}
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to add " + offset + " to '" + isoDaytime
					+ "' with time scope code '" + timeScopeCode + "'.", e);
		}
	
	}
	
	
	/**
	 * Like the string overload, but a non-sub-daily result takes its time scope code from the
	 * daytime itself.
	 */
	public CalculationValue getRelativeDaytime(IDaytime daytime, int offset) throws CalculationException {
		try {
			IDaytime relativeDaytime = this.helper.getRelativeDaytime(daytime, offset);
			if (relativeDaytime.isSubDaily()) {
				return new DateValue(relativeDaytime.getDstDaytime(), GlobalConstants.SUBDAY);
			} else {
				return new DateValue(relativeDaytime.getIsoDaytime(), daytime.getTimeScopeCode());
			}
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to add " + offset + " to '" + daytime.asString()
					+ "' with time scope code '" + daytime.getTimeScopeCode()
					+ "'.", e);
		}
	}
		
	
	/**
	 * Add an offset to the daytime as per its time scope.
	 * @param daytime
	 * @param offset
	 * @return
	 * @throws CalculationException
	 */
	public CalculationValue getRelativeDaytime(CalculationValue daytime, int offset) throws CalculationException {
			// The value's object type serves as the time scope code, so a sub-daily value is
			// re-parsed with SUB_DAY as its code.
			String isoDaytime = CalculationValueHelper.toString(daytime);
			String timeScopeCode = daytime.toScalarValue().getObjectType();
		return this.getRelativeDaytime(isoDaytime, timeScopeCode, offset);
	}
	
	/**
	 * Given a start daytime string, an end daytime string and a time scope
	 * code, returns the consecutive intervals of that time scope between them.
	 * Each element holds the start and the end daytime of one interval; the end
	 * of the last interval is the given end daytime. For sub-daily time scopes
	 * the daytimes carry the DST flag.
	 * 
	 * @param isoDaytimeStart
	 * @param isoDaytimeEnd
	 * @param timeScopeCode
	 * @return
	 * @throws CalculationException
	 */
	public String[][] getIntervals(String isoDaytimeStart,
									String isoDaytimeEnd,
									String timeScopeCode) throws CalculationException {
		// Each listed element opens interval i and closes interval i-1, and the given end closes
		// the last interval. For elements a, b, c and end e the result is [[a,b],[b,c],[c,e]]. An
		// empty element list gives a zero-length array.
		IDaytime startDaytime;
		try {
			startDaytime = this.helper.createDaytime(isoDaytimeStart, timeScopeCode);
		
			IDaytime endDaytime = this.helper.createDaytime(isoDaytimeEnd, timeScopeCode);
		
			List<IDaytime> elements = this.helper.createDaytimeSet(startDaytime, endDaytime);
		
			// Only the start daytime decides whether all the strings are written in DST-flagged or
			// in plain ISO form.
			boolean isSubDaily = startDaytime.isSubDaily();
			
			String[][] intervals = new String[elements.size()][2];
			for (int i = 0; i < elements.size(); i++) {
				intervals[i][0] = (isSubDaily) ? elements.get(i).getDstDaytime() : elements.get(i).getIsoDaytime();
				if (i > 0) {
					intervals[i - 1][1] = (isSubDaily) ? elements.get(i).getDstDaytime() : elements.get(i).getIsoDaytime();
				}
				if (i + 1 == elements.size()) {
					intervals[i][1] = (isSubDaily) ? endDaytime.getDstDaytime() : endDaytime.getIsoDaytime();
				}
			}
		
			return intervals;
		} catch (DaytimeException e) {
			// Unlike the other methods, this one reports failure as an EvaluationException rather
			// than the private subclass.
			throw new EvaluationException("Failed to get intervals ['" + isoDaytimeStart + "','" + isoDaytimeEnd + "'> with size '" + timeScopeCode + "'.",
					e);
		}
	}

	
	public boolean hasDstInfo(String isoDaytime) throws CalculationException{
		try {
			return this.helper.hasDstInfo(isoDaytime);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to check DST info is available for '" + isoDaytime + "'. ", e);
		}
	}
	
	
	public List<IDaytime> createDaytimeSet(IDaytime startDaytime, IDaytime endDaytime) throws CalculationException{
		try {
			return this.helper.createDaytimeSet(startDaytime, endDaytime);
		} catch (DaytimeException e) {
			throw new CalculationDaytimeException("Failed to create daytime set: [ '" + startDaytime.getIsoDaytime() + "' , '" + endDaytime.getIsoDaytime() + "' >" , e);
		}
	}	
	
	
	/**
	 * A plain ISO daytime is returned unchanged, and a DST-flagged one keeps its first 19
	 * characters, which is the same index getDstFlag reads the flag from. Any other format throws,
	 * and a null argument fails inside Pattern.matcher.
	 */
	public String stripDstFlag(String daytime) throws CalculationException{
		String ret = null;
		if (DaytimeHelper.ISO_DAYTIME_PATTERN.matcher(daytime).matches()) {
			ret = daytime;
		} else if (DaytimeHelper.ISO_DAYTIME_DST_PATTERN.matcher(daytime).matches()) {
			ret = daytime.substring(0, 19);
		} else {
			throw new CalculationDaytimeException("Failed remove DST flag from '" + daytime + "' (invalid daytime format).");
		}
		return ret;
	}
	
	
	/**
	 * Returns the single character at index 19 as a String; a daytime without a flag throws
	 * instead of returning null.
	 */
	public String getDstFlag(String daytime) throws CalculationException{
		String ret = null;
		if( DaytimeHelper.ISO_DAYTIME_DST_PATTERN.matcher(daytime).matches()) {
			ret = daytime.substring(19, 20);
		} else {
			throw new CalculationDaytimeException("Failed get DST flag from '" + daytime + "' (invalid daytime format).");
		}
		return ret;
	}
	
	
	/**
	 * Maps 'S' to "Y" and 'W' to "N". Any other character at index 19 throws, even when the string
	 * matched the DST pattern.
	 */
	public String getDstFlagAsYN(String daytime) throws CalculationException{
		String ret = null;
		if (DaytimeHelper.ISO_DAYTIME_DST_PATTERN.matcher(daytime).matches()) {
			char flag = daytime.charAt(19);
			if (flag == 'S') {
				ret = "Y";
			} else if (flag == 'W') {
				ret = "N";
			} else {
				throw new CalculationDaytimeException("Failed get DST flag from '" + daytime + "' (invalid daytime format).");
			}
		} else {
			throw new CalculationDaytimeException("Failed get DST flag from '" + daytime + "' (invalid daytime format).");
		}
		return ret;
	}
}
