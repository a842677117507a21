package com.ec.eccore.util.session;

import java.security.Principal;

/**
 * Stand-in for the vendor framework class of the same name: the user and database pool of the
 * current session. The host sets the user of the current thread with setUserId; otherwise the
 * system property calc.user (default: the OS user) is used. The pool name is the system property
 * calc.system.name (default DEFAULT).
 */
public class ECSessionContext {

	private static final ThreadLocal<String> currentUser = new ThreadLocal<String>();

	/**
	 * Host side: sets the user of the current thread (null clears it).
	 */
	public static void setUserId(String userId) {
		currentUser.set(userId);
	}

	public static String getUserId() {
		String user = currentUser.get();
		return user != null ? user : System.getProperty("calc.user", System.getProperty("user.name"));
	}

	/**
	 * @return the user id for a principal name: the name itself
	 */
	public static String getUserId(String principalName) {
		return principalName;
	}

	/**
	 * @return the database pool name of the session; the same for every principal here
	 */
	public static String getSystemName(Principal principal) {
		return System.getProperty("calc.system.name", "DEFAULT");
	}
}
