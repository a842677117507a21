package com.ec.eccore.util.session;

import java.security.Principal;

/**
 * Stand-in for the vendor framework class of the same name: the user and database pool of the
 * current session. Standalone there is one session: the user is the system property calc.user
 * (default: the OS user) and the pool name the system property calc.system.name (default
 * DEFAULT).
 */
public class ECSessionContext {

	public static String getUserId() {
		return System.getProperty("calc.user", System.getProperty("user.name"));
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
