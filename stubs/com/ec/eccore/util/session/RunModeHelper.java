package com.ec.eccore.util.session;

/**
 * Stand-in for the vendor framework class of the same name: tells whether the code runs in the
 * application server ("ECJBOSS") or standalone ("STANDALONE"). Read from the system property
 * calc.run.mode, default STANDALONE.
 */
public class RunModeHelper {

	public static String getCurrentMode() {
		return System.getProperty("calc.run.mode", "STANDALONE");
	}
}
