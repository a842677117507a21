/*
 * Static helpers for mapping cells: joining strings, turning blank input into null, and
 * recognising key formats. Those formats are 32-character GUIDs, external keys written as
 * {class:code}, and set keys written as [qualifier:name].
 */
package com.ec.frmw.bs.xls.common;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MappingHelper {

	/**
	 * Only digits and upper-case letters count, so a GUID in lower case or with hyphens is not
	 * recognised.
	 */
	public static final Pattern GUID_PATTERN = Pattern.compile("^[0-9A-Z]{32}$");
	public static final Pattern EXTERNALKEY_PATTERN = Pattern.compile("^\\{\\S+\\:.+\\}$");
	public static final Pattern SETKEY_PATTERN = Pattern.compile("^\\[\\S+\\:.+\\]$");

	/**
	 * Joins the elements with the separator, e.g. ("/", "a", "b", "c") --> "a/b/c"
	 */
	public static String concat(String separator, String ... elements) {
		// An empty argument list gives an empty string, and a null element appears as the text
		// null.
		String result = "";
		for(int i=0; i<elements.length; i++) {
			result += (i == 0 ? "" : separator) + elements[i];
		}
		return result;
	}
	
	public static String concat(String separator, List<String> elements) {
		return concat(separator, elements.toArray(new String[0]));
	}

	public static String concat(String separator, Set<String> elements) {
		return concat(separator, elements.toArray(new String[0]));
	}
	
	/**
	 * used to convert empty values and "0" to NULL
	 */
	public static String asString(String value) {
		if (value != null) {
			value = value.trim();
			// The value is trimmed first, so " 0 " also becomes null; any other value comes back
			// trimmed.
			if ("".equals(value) || "0".equals(value)) {
				value = null;
			}
		}
		return value;
	}
	
	public static String getClassNameFromExternalKey(String keyValue) {
		String className = null;
		if (keyValue != null && MappingHelper.EXTERNALKEY_PATTERN.matcher(keyValue).matches()) {
			// Takes the text between the opening brace and the first colon, so {Stream:A:1} gives
			// Stream. Input that does not match the pattern gives null.
			className = keyValue.substring(1,keyValue.indexOf(":"));
		}
		return className;
	}
	
	public static String getCodeFromExternalKey(String keyValue) {
		String code = null;
		if (keyValue != null && MappingHelper.EXTERNALKEY_PATTERN.matcher(keyValue).matches()) {
			// Takes the text from after the first colon up to the last closing brace, so
			// {Stream:A:1} gives A:1.
			code = keyValue.substring(keyValue.indexOf(":")+1, keyValue.lastIndexOf("}"));
		}
		return code;
	}

	public static boolean isExternalKey(String keyValue) {
		return keyValue != null && MappingHelper.EXTERNALKEY_PATTERN.matcher(keyValue).matches();
	}	

	public static String toExternalKey(String className, String code) {
		return "{" + className + ":" + code + "}"; 
	}

	public static boolean isGUID(String keyValue) {
		return keyValue != null && GUID_PATTERN.matcher(keyValue).matches();
	}	
	
	public static boolean isSetKey(String keyValue) {
		return keyValue != null && SETKEY_PATTERN.matcher(keyValue).matches();
	}	

}
