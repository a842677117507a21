package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringHelper {

	/**
	 * The single quotes are part of the value, so it can be pasted straight into SQL as a literal.
	 * The double quotes make the T appear literally.
	 */
	public static final String dateFormat = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
	/**
	 * The ? is a bind placeholder, so the caller supplies the date string as a parameter.
	 */
	public static final String dateParam = "to_date(?," +  dateFormat + ")";
	
	/** Returns a string representation of a collection, with the elements separated by the given delimiter.*/  
	public static String toString(Collection c, String delim) {
		String str = "";
		Iterator it = c.iterator();
		while (it.hasNext()) {		
			// The delimiter is added only once the text is non-empty, so elements that print as ""
			// get no delimiter. ["", "a"] gives "a".
			if (str.length() > 0) {
				str = str + delim;
			}
			str = str + it.next();		
		}
		return str;
	}

	public static String toString(Object[] arr, String delim) {
		String str = "";
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				str = str + delim;
			}
			str = str + arr[i];
		}
		return str;		
	}	
	
	public static String toString(Map m) {
		ArrayList strings = new ArrayList();
		// Entries appear in the map's own key iteration order.
		Iterator it = m.keySet().iterator();
		while(it.hasNext()) {
			Object key = it.next();
			strings.add(key + "=" + m.get(key));
		}
		return "{" + toString(strings, ", ") + "}";
	}

	/** Returns an array containing the start and end date, according to the dateHandlingProps string.
	 *  The props string is expected to be on the format "(DAYTIME|START_DATE|FROM_DATE|PRODUCTION_DAY),(END_DATE)" 
	 */ 
	public static String[] parseDateHandlingProps(String dateHandlingProps, boolean subDailyCalculation) {
		// Tokens are found anywhere in the string. END_DATE always fills end. PRODUCTION_DAY fixes
		// start unless the calculation is sub-daily. Otherwise the last other token wins.
		// "DAYTIME,FROM_DATE,END_DATE" gives {"FROM_DATE","END_DATE"}.
		boolean startDateIsDefined = false;
		String start = null, end = null;
		String[] result = null;
		final String DAYTIME_STR = "DAYTIME",
				  START_DATE_STR = "START_DATE",
				  FROM_DATE_STR  = "FROM_DATE",
				  END_DATE_STR   = "END_DATE",
				  PRODUCTION_DATE = "PRODUCTION_DAY";
		if(dateHandlingProps != null) {
			Pattern rx = Pattern.compile(",?(" +  DAYTIME_STR + "|" + START_DATE_STR + "|" +  FROM_DATE_STR  + "|" +  END_DATE_STR + "|" + PRODUCTION_DATE +"),?");
			Matcher m = rx.matcher(dateHandlingProps);		
			while(m.find()) {
				String match = m.group(1);
				if(match.equals(END_DATE_STR)) {
					end = match;
				} else if (match.equals(PRODUCTION_DATE) && subDailyCalculation == false) {
					start = match;		
					startDateIsDefined = true;
				} else if(!startDateIsDefined) {
					start = match;
				}
			}
		}
		// With only END_DATE present, none of the branches match and null is returned. A null or
		// token-free string gives an empty array.
		if(start != null && end != null) {
			result = new String[] {start, end};
		} else if (start != null) {
			result = new String[] {start};
		} else if (start == null && end == null) {
			result = new String[] {};
		}
		return result;
	}
	
	/** Returns the expressions that is used to retrieve the given value in SQL. 
	 *  Dates are converted from internal Java format to a readable string "YYYY-MM-DDTHH24:MI:SS", 
	 *  and columns are prefixed with <em>alias</em>.
	 */
	public static String toSqlSyntax(String alias, String dataType, String columnName) {

		String expr = null;
		// With alias "t", DATE column DAYTIME becomes "to_char(t.DAYTIME, <dateFormat>) AS
		// DAYTIME". The AS keeps the result column named without the alias.
		if(dataType != null && dataType.equals("DATE")) {
			expr = "to_char(" +
				(alias == null || alias.length() == 0 ? "" : alias + ".") + columnName + 
				", " + dateFormat + ") AS " + columnName;
		} else {
			expr = (alias == null || alias.length() == 0 ? "" : alias + ".") + columnName;
		}		
		return expr;		
	}

	/** 
	 * Returns the expressions that is used to retrieve the given value in SQL. 
	 * Dates are converted from internal Java format to a readable string "YYYY-MM-DDTHH24:MI:SS", 
	 * and columns are prefixed with <em>alias</em>.
	 * The NUMBER data type will be use when simple is true
	 */
	public static String toSqlSyntax(String alias, String dataType, String columnName, boolean simple) {
		// Passing "NUMBER" forces the plain branch, so DATE columns come back unformatted.
		return simple ? toSqlSyntax(alias, "NUMBER", columnName) : toSqlSyntax(alias, dataType, columnName);
	}	
}
