package com.ec.frmw.bs.calc.engine.common;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class StringHelper {
	/**
	 * Converts the given object into a string and puts single quotes on both sides
	 * if the object is a String. Usefull for logging purposes.
	 * @param object
	 * @return
	 */
	public static String quote(Object object) {
		// Only Strings get quotes. For example, "a" gives 'a', 5 gives 5 and null gives null with
		// no quotes.
		return object == null ? "null": 
				   object instanceof String ? "'"+object+"'" :  
				   object.toString();
	}

	/**
	 * Creates a delimited string of values in <code>elements</code>
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concat(String delimiter, String... elements) {
		return concat(delimiter, elements, false);
	}
	
	/**
	 * Creates a delimited string of values in <code>elements</code> with quotes around each element
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concatQuote(String delimiter, String... elements) {
		return concat(delimiter, elements, true);
	}
	

	
	/**
	 * Creates a delimited string of values in <code>elements</code>
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concat(String delimiter, Collection<String> elements) {
		// A null collection throws here, while the array variants return "".
		return concat(delimiter, elements.toArray(new String[] { }), false);
	}
	
	/**
	 * Creates a delimited string of values in <code>elements</code> with quotes around each element
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concatQuote(String delimiter, Collection<String> elements) {
		return concat(delimiter, elements.toArray(new String[] { }), true);
	}
	
	/**
	 * Creates a map to string representation where each entry is delimited as specified
	 * @param entryDelimiter delimiter between entries.
	 * @param keyValueDelimiter delimiter between key-value pair within a map entry
	 * @param map
	 * @return
	 */
	public static String concatQuote(String entryDelimiter, String keyValueDelimiter, Map<String, ?> map) {
		return concat(entryDelimiter, keyValueDelimiter, map, true);
	}
	
	/**
	 * Creates a map to string representation where each entry is delimited as specified
	 * @param entryDelimiter delimiter between entries.
	 * @param keyValueDelimiter delimiter between key-value pair within a map entry
	 * @param map
	 * @return
	 */
	public static String concat(String entryDelimiter, String keyValueDelimiter, Map<String, ?> map) {
		return concat(entryDelimiter, keyValueDelimiter, map, false);
	}
	
	/**
	 * Creates a delimited string of values in <code>elements</code>
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concat(String delimiter, List<CalculationValue> elements) {
		return concat(delimiter, elements.toArray(new CalculationValue[] { }));
	}
	
	/**
	 * Creates a delimited string of values in <code>elements</code>
	 * @param delimiter
	 * @param elements
	 * @return
	 */
	public static String concat(String delimiter, CalculationValue... elements) {
		// An empty array gives "". Null elements are appended as "null".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < elements.length; i++) {
			if (i > 0)
				buf.append(delimiter);
			buf.append(elements[i]);
		}
		return buf.toString();
	}
	
	/**
	 * Generates SQL syntax for a given column name and the fact whether or not any table alias is
	 * specified. Columns of datatype DATE, INTEGER or NUMBER are wrapped in to_char and aliased
	 * with the column name. Datatype == null or any other: No change.
	 * 
	 * @param dataType	the data type
	 * @param columnName
	 * @param alias the alias or null if none is needed
	 * @return
	 */
	public static String sqlSyntaxSelectColumn(String dataType, String columnName, String alias) {
		// Example: ("DATE", "START_DATE", "t") gives to_char(t.START_DATE,
		// 'yyyy-mm-dd"T"hh24:mi:ss') as START_DATE. The alias keeps the result column under its
		// bare name. Names are inserted into the SQL text unchanged.
		String sqlSyntax = alias == null ? columnName : alias + "." + columnName;
		
		//If dataype is DATE we must format in the query because otherwise a DEBUG log message will be 
		//written using the default date format dd/mm/yy (which will give erroneous times).
		if ("DATE".equals(dataType)) {
			return "to_char(" + sqlSyntax + ", 'yyyy-mm-dd\"T\"hh24:mi:ss') as " + columnName;
		} else if ("INTEGER".equals(dataType)) {
			// Format integers to avoid debug log printing e.g. 1.0000E+0001
			return "to_char(" + sqlSyntax + ") as " + columnName;
		} else if ("NUMBER".equals(dataType)) {
			// Format numbers to avoid debug log printing e.g. 1.0000E+0001
			return "to_char(" + sqlSyntax + ") as " + columnName;
		}
		return sqlSyntax;
	}
	
	/** 
	 * Syntax for converting a string in the format yyyy-mm-ddThh24:mi:ss to an SQL date.
	 * @param operand The string to be converted.
	 */
	public static String sqlSyntaxToDate(String operand) {
		// Uses the same format that sqlSyntaxSelectColumn writes for DATE columns, so text read
		// that way converts back.
		return "to_date(" + operand + ", 'yyyy-mm-dd\"T\"hh24:mi:ss')";
	}
	
	/**
	 * Generates a log message for sql query, parameters and the merged SQL together.
	 * @param message	Header message for log message, null if none is needed.
	 * @param query		The SQL query.
	 * @param params	The parameters.
	 * @return a string that can be used directly in a logging statement.
	 */
	public static String getSqlQueryLogMessage(String message, String query, Object... params) {
		String logMessage = null;
		try {
    		// Arrays and collections are flattened, so each element fills its own placeholder.
    		List<Object> parameters = toObjectList(params);
	    	List<String> paramStrings = new ArrayList<String>();
    		for (int i = 0; i < parameters.size(); i++) {
				String qparam = quote(parameters.get(i));
				paramStrings.add("["+(i+1)+"]:\t" + qparam);
	    	}
	
			String queryText = "\n\t-- QUERY" + (message == null ? ": " : " ["+message+"]:") + "\n\t" + query.replace("\n", "\n\t");
			String parameterText = paramStrings.size() == 0 ? "" : ("\n\n\t-- PARAMETERS:\n\t" + concat("\n\t", paramStrings));

			String mergedText = "";
			StringBuffer mergedQuery = new StringBuffer();
			boolean inquotes = false;
			int numQm = 0, p = 0;
			// A '?' between single quotes is a literal and not a placeholder. A doubled '' toggles
			// the quote state twice and leaves it unchanged. numQm counts every unquoted '?', even
			// when no parameter is left to fill it.
			for (int i = 0; i < query.length(); i++) {
				char ch = query.charAt(i);
				if (ch == '?' && !inquotes) {
					if (parameters.size() > p)
						mergedQuery.append(quote(parameters.get(p++)));
					numQm++;
				} else {
					mergedQuery.append(ch);
				}
				if (ch == '\'')
					inquotes = !inquotes;
			}
			
			// The merged text is shown only when the counts match. For example, 2 parameters
			// against 3 placeholders gives the "unable" note.
			if (parameters.size() == numQm)
				mergedText = "\n\n\t-- MERGED QUERY:\n\t" + mergedQuery.toString().replace("\n", "\n\t");
			else
				mergedText = "\n\n\t-- UNABLE TO MERGE QUERY!";
	
			logMessage = queryText + parameterText + mergedText;
		} catch (Exception ex) {
			logMessage = "Failed to create log message for SQL query. " + ex.getMessage();
		}
		return logMessage;
	}

	
	// PRIVATE METHODS
	
	/**
	 * Creates a delimited string of values in <code>elements</code> with the option to activate or deactivate quoting 
	 * @param delimiter the string that separates the individual delimited elements.
	 * @param elements
	 * @param useQuotes
	 * @return
	 */
	private static String concat(String delimiter, String[] elements, boolean useQuotes) {
		// Null or empty input gives "".
		if (elements == null || elements.length == 0)
			return "";
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < elements.length; i++) {
			if (i > 0)
				buf.append(delimiter);
			buf.append(useQuotes ? quote(elements[i]) : elements[i]);
		}
		return buf.toString();
	}
	
	/**
	 * Creates a delimited string where keys and values are delimited (e.g. key=value) and entries are separated by entry delimiter 
	 * (e.g. key1=value1;key2=value2...)
	 * @param entryDelimiter delimiter string between entries.
	 * @param keyValueDelimiter delimiter string between key-value pair
	 * @param map
	 * @param useQuotes
	 * @return
	 */
	private static String concat(String entryDelimiter, String keyValueDelimiter, Map<String, ?> map, boolean useQuotes) {
		// Unlike the array variant, null or empty input gives null here and not "".
		if (map == null || map.isEmpty())
			return null;
		
		StringBuffer buf = new StringBuffer();
		Set<String> keys = map.keySet();
		String key;
		Object value;
		
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			key = it.next();
			value = map.get(key);
			
			if (buf.length() > 0)
				buf.append(entryDelimiter);
			
			// Null values show as <null>, and only String values are quoted. Entry order is the
			// map's key-set order.
			if (value == null)
				buf.append(key + keyValueDelimiter + "<null>");
			else if (value instanceof String)
				buf.append(key + keyValueDelimiter + (useQuotes ? quote(value.toString()) : value));
			else 
				buf.append(key + keyValueDelimiter + value);
		}
		
		return buf.toString();
	}

	/**
	 * Creates a list of objects, flattening arrays and collections.
	 * @param parameters the objects to convert
	 * @return a list of objects
	 */
	private static List<Object> toObjectList(Object... parameters) {
		List<Object> list = new ArrayList<Object>();

		for(int i = 0; i < parameters.length; i++) {
			if(parameters[i] == null) {
				list.add(parameters[i]);
			}
			else if(parameters[i].getClass().isArray()) {
				// Only object arrays can be flattened. A primitive array fails this cast.
				list.addAll(Arrays.asList((Object[])parameters[i]));
			} else if (parameters[i] instanceof Collection) {
				list.addAll((Collection<Object>) parameters[i]);
			} else {
				list.add(parameters[i]);
			}
		}

		return list;
	}
}
