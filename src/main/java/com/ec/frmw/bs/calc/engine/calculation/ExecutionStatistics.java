/*
 * Accumulates named long counters in two-level hashtables keyed by group then item, so repeated
 * additions under one key sum up, and readers can list groups and items or fetch single values and
 * per-group totals.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import java.util.Hashtable;
import java.util.Set;

/**
 * This class is used to accumulate statistics during executions of calculations.
 * 
 *
 */
public class ExecutionStatistics {

	// Hashtable of groups
	Hashtable<String, Hashtable<String, Long>> groups = new Hashtable<String, Hashtable<String, Long>>();
	
	public static final String GROUP_TIMING = "Timing [ms]";
	public static final String GROUP_MEMORY = "Memory (MB]";
	
	
	/**
	 * Creates the group on first use; e.g. adding 5 and then 7 to the same item stores 12.
	 */
	public void addStatistics(String groupName, String itemName, long value) {
		// Get/Create the group
		Hashtable<String, Long> group = groups.get(groupName);
		if (group == null) {
			group = new Hashtable<String, Long>();
			groups.put(groupName, group);
		}
		
		// Get/Update the item
		Long item = group.get(itemName);
		if (item == null) {
			item = new Long(value);
		} else {
			item = new Long(item + value);
		}
		group.put(itemName, item);
		
	}
	
	public Set<String> getGroups() {
		return groups.keySet();
	}
	
	public Set<String> getItems(String groupName) {
		Hashtable<String, Long> group = groups.get(groupName);
		// An unknown group yields null here, whereas the numeric getters below return 0.
		if (group == null) return null;
		
		return group.keySet();
	}
	
	public long getStatistics(String groupName, String itemName) {
		Hashtable<String, Long> group = groups.get(groupName);
		if (group == null) return 0;
		
		Long item = group.get(itemName);
		if (item == null) return 0;
		
		return item.longValue();
	}
	
	/**
	 * Sums every item in the group; an unknown or empty group totals 0.
	 */
	public long getTotal(String groupName) {
		Hashtable<String, Long> group = groups.get(groupName);
		if (group == null) return 0;
		
		long total = 0;
		for (Long item : group.values()) {
			total += item;
		}			
		
		return total;
	}
	
	
}
