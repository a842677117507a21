package com.ec.frmw.bs.xls.common;

import java.util.regex.Pattern;

public interface IDynamicMapping extends IMapping
{
	/**
	 * Policy for expanding cells.
	 */
	
	public static class ExpansionPolicy
	{
		/** No expansion. */
		public static final String NONE = "NONE";
		/** Range expansion. */
		public static final String RANGE = "RANGE";
		/** Full expansion. */
		public static final String FULL = "FULL";
		
		public static String validate(String policy)
		{
			if (!(ExpansionPolicy.NONE.equals(policy) || ExpansionPolicy.RANGE.equals(policy) || ExpansionPolicy.FULL.equals(policy)))
			{
				return "Invalid expansion policy '" + policy + "'. Valid policies are "
					+ "'" + ExpansionPolicy.NONE + "', '" + ExpansionPolicy.RANGE
					+ "' and '" + ExpansionPolicy.FULL + "'.";
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Allowed direction for set key qualifiers.
	 */
	
	public static class SetKeyQualifier
	{
		/** Preferred direction is rows (vertical) */
		public static final String ROWS = "ROWS";
		/** Preferred direction is columns (horizontal) */
		public static final String COLUMNS = "COLUMNS";
		/** No preferred direction */
		public static final String EXACT = "EXACT";
		
		/**
		 * Validates a direction value.
		 * 
		 * @param direction
		 * @return null if valid, else an error message
		 */
		
		public static String validate(String direction)
		{
			if (ROWS.equals(direction) || COLUMNS.equals(direction) || EXACT.equals(direction))
			{
				return null;
			}
			else
			{
				return "Invalid direction value '" + (direction != null ? direction : "") + "'. "
					+ "Valid values are '" + ROWS + "', '" + COLUMNS + "' and '" + EXACT + "'.";
			}
		}
	}
	
	/**
	 * Pattern definition for key qualifiers
	 */
	
	public final static Pattern SETKEY_PATTERN = Pattern.compile("^\\[(ROWS|COLUMNS|EXACT)\\:\\S+\\]$");	
	
	/**
	 * Pattern definition for set source names.
	 */
	
	public final static Pattern SETSOURCE_PATTERN = Pattern.compile("^(ROWS|COLUMNS|EXACT)\\:\\S+$");

	/**
	 * Controls the expansion of rows.
	 * 
	 * @return
	 */
	
	public boolean isRowInsertFull();
	
	/**
	 * Controls the expansion of rows.
	 * 
	 * @return
	 */
	
	public boolean isRowInsertRange();

	/**
	 * Controls the expansion of rows.
	 * 
	 * @return
	 */
	
	public boolean isRowInsertNone();
	
	/**
	 * Controls the expansion of columns.
	 * 
	 * @return
	 */
	
	public boolean isColumnInsertFull();
	
	/**
	 * Controls the expansion of columns.
	 * 
	 * @return
	 */
	
	public boolean isColumnInsertRange();

	/**
	 * Controls the expansion of columns.
	 * 
	 * @return
	 */

	public boolean isColumnInsertNone();
	
	/**
	 * Returns the source name
	 * 
	 * @return
	 */
	public String getSourceName();
	
	/**
	 * Returns the mapping's description
	 * 
	 * @return
	 */
	
	@Override
	public String getDescription();
}
