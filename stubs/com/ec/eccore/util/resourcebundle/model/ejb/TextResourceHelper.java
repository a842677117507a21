package com.ec.eccore.util.resourcebundle.model.ejb;

import java.util.regex.Pattern;

/**
 * Stand-in for the vendor framework class of the same name; here only its checks of text that is
 * put into SQL or log lines.
 */
public class TextResourceHelper {

	private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,127}(\\.[A-Za-z][A-Za-z0-9_$#]{0,127})?");
	private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]+");

	/**
	 * @return true only for a plain identifier, optionally schema-qualified; false for null
	 */
	public static boolean isValidSqlObjectName(String name) {
		return name != null && SQL_NAME.matcher(name).matches();
	}

	/**
	 * @return true only for a non-empty string of hexadecimal digits
	 */
	public static boolean isValidHexString(String s) {
		return s != null && HEX.matcher(s).matches();
	}

	/**
	 * @return the text without carriage returns and line feeds; null stays null
	 */
	public static String removeCRLF(String s) {
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}
}
