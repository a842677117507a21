package com.ec.frmw.bs.calc.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Threads global variables.
 */
public class ThreadGlobals {
	/**
	 * Per-thread maps keyed by Thread.getId(). Entries stay until removeAllValues runs on that
	 * same thread.
	 */
	private final static Map<Long, Map<String, Object>> globals = new ConcurrentHashMap<Long, Map<String, Object>>();
	
	/**
	 * Removes all global variables for the current thread.
	 */
	public static void removeAllValues() {
		globals.remove(Thread.currentThread().getId());
	}
	
	/**
	 * Assigns a value to global variable for the current thread.
	 * @param name the name of the global variable
	 * @param value the value to be assigned to variable
	 */
	public static void setValue(String name, Object value) {
		// The map for a thread is created lazily on the first setValue.
		Map<String, Object> variables = globals.get(Thread.currentThread().getId());
		if (variables == null) {
			variables = new HashMap<String, Object>();
			globals.put(Thread.currentThread().getId(), variables);
		}
		// Replaces any earlier value stored under the same name.
		variables.put(name, value);
	}
	
	/**
	 * Retrieves a value of global variable for the current thread.
	 * @param name the name of the global variable
	 * @return the value
	 */
	public static Object getValue(String name) {
		// Returns null both for an unknown name and for a name stored with null.
		Map<String, Object> variables = globals.get(Thread.currentThread().getId());
		if (variables != null) {
			return variables.get(name);
		}
		return null;
	}
}
