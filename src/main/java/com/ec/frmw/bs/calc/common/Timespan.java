package com.ec.frmw.bs.calc.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

/**
 * The Timespan class is used to work with a time period and the operations
 * on it.
 * 
 * A timespan is empty when its start date is not before its end date.
 *
 */
public class Timespan {

	/**
	 * Lexically smallest timestamp, used for a null start so daytime is never null and compareTo
	 * on it needs no null check.
	 */
	private static String BEGINNING_OF_TIME = "0001-01-01T00:00:00";
	/**
	 * Used in place of a null end in comparisons; endDate itself keeps the null.
	 */
	private static String END_OF_TIME = "9999-01-01T00:00:00";

	/**
	 * Starts at BEGINNING_OF_TIME and has no end, so it holds every timestamp up to END_OF_TIME.
	 */
	public static final Timespan FOREVER = new Timespan(null, null);

	private String daytime;

	/**
	 * The end date is not included in the timespan unless {@link #isEndIncluded} is set.
	 * A null end date means the timespan is unbounded.
	 * 
	 * The {@link Timespan#isInside(String timestamp)} method works on this.
	 */
	private String endDate;

	private boolean isEndIncluded = false;

	/**
	 * All ordering is plain string comparison, so both bounds must share the fixed-width
	 * yyyy-MM-ddThh:mm:ss layout.
	 */
	public Timespan(String daytime, String endDate) {
		if (daytime == null) {
			this.daytime = BEGINNING_OF_TIME;
		} else {
			this.daytime = daytime;
		}
		this.endDate = endDate;
	}

	public Timespan(String daytime, String endDate, boolean isEndIncluded) {
		if (daytime == null) {
			this.daytime = BEGINNING_OF_TIME;
		} else {
			this.daytime = daytime;
		}
		this.endDate = endDate;
		this.isEndIncluded = isEndIncluded;
	}

	public String getStart() {
		return daytime;
	}

	public String getEnd() {
		return endDate;
	}

	/**
	 * An empty timespan has its {@link #daytime} greater than or equal to its {@link #endDate}.
	 * 
	 * @return true if empty.
	 */
	public boolean isEmpty() {
		String endDateValue = (endDate == null ? END_OF_TIME : endDate);
		return daytime.compareTo(endDateValue) >= 0;
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean isInside(String timestamp) {
		// The start is inclusive; the end test is end > ts, or end >= ts when isEndIncluded.
		return daytime.compareTo(timestamp) <= 0 
				&& (endDate == null ? END_OF_TIME : endDate).compareTo(timestamp) > (isEndIncluded ? -1 : 0);
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean isInside(CalculationValue timestamp) throws CalculationException {
		return isInside(CalculationValueHelper.toString(timestamp));
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean startsBefore(String timestamp) {
		if (timestamp == null) {
			return false;
		}
		return daytime.compareTo(timestamp) < 0;
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean startsBefore(Timespan timestamp) {
		return this.startsBefore(timestamp == null ? null : timestamp.daytime);
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean endsBefore(String timestamp) {
		// A null timestamp counts as unbounded, so any bounded span ends before it. With an
		// exclusive end, [A, X> ends before X.
		return timestamp == null ?
				endDate != null : endDate != null && endDate.compareTo(timestamp) < (isEndIncluded ? 0 : 1);
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean endsBefore(CalculationValue timestamp) throws CalculationException {
		return this.endsBefore(timestamp == null ? null : CalculationValueHelper.toString(timestamp));
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean endsBefore(Timespan timestamp) {
		return this.endsBefore(timestamp == null ? null : timestamp.daytime);
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean overlaps(String periodStart, String periodEnd) throws CalculationException {
		String periodEndDate = periodEnd == null ? END_OF_TIME : periodEnd;
		// Needs start < other end and end > other start (>= when this end is included), so [A, B>
		// and [B, C> do not overlap.
		return daytime.compareTo(periodEndDate) < 0 && 
				(endDate == null || endDate.compareTo(periodStart) > (isEndIncluded ? -1 : 0));
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean overlaps(CalculationValue periodStart, CalculationValue periodEnd) throws CalculationException {
		// Null bounds become the outer limits so the String overload never sees a null.
		String dateStart = (periodStart == null ? BEGINNING_OF_TIME : CalculationValueHelper.toString(periodStart));
		String dateEnd = (periodEnd == null ? END_OF_TIME : CalculationValueHelper.toString(periodEnd));
		return overlaps(dateStart, dateEnd);
	}

	/**
	 * See note on {@link #endDate}.
	 */
	public boolean overlaps(Timespan period) throws CalculationException {
		return overlaps(period.getStart(), period.getEnd());
	}

	/**
	 * Perform the intersection of two Timespans, and return the result in a new Timespan.
	 * 
	 * @param ts The other timespan that is intersected with this timespan. It must not be null
	 * @return a new Timespan object for the intersection
	 */
	public Timespan intersect(Timespan ts) {
		// The result always has an exclusive end and may be empty; check isEmpty. A null end on
		// one side keeps the other end.
		return new Timespan(max(daytime, ts.daytime), min(endDate, ts.endDate));
	}

	/**
	 * Perform the union of two Timespans, and return the result in a new Timespan.
	 * 
	 * @param ts The other timespan that is unioned with this timespan. It must not be null
	 * @return a new Timespan object for the union
	 */
	public Timespan union(Timespan ts) {
		// Covers both spans and any gap between them; an unbounded end on either side makes the
		// result unbounded.
		return new Timespan(min(daytime, ts.daytime), max(endDate, ts.endDate));
	}


	// private helper start

	private String min(String t1, String t2) {
		if (t1 == null) {
			return t2;
		} else if (t2 == null) {
			return t1;
		}
		return t1.compareTo(t2) <= 0 ? t1 : t2; 
	}

	private String max(String t1, String t2) {
		return (t1 == null || t2 == null) ? null : (t1.compareTo(t2) > 0 ? t1 : t2); 
	}
	// private helper end

	/**
	 * Returns a string representation for debug purposes.
	 * 
	 * Represents a timespan [from, to> (the end is printed as null if unbounded).
	 */
	@Override
	public String toString() {
		return "[" + daytime + ", " + endDate + ">";
	}

}
