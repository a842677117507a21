package com.ec.eccommon.dao.model.ejb.ecdb;

/**
 * Stand-in for the vendor framework class of the same name: the current user's access level to a
 * screen view or state (20 and above = write access). Standalone there is one user: the level is
 * the system property calc.access.level.&lt;id&gt;, else calc.access.level, default 20.
 */
public class DAOSecurity {

	private final String id;

	public DAOSecurity(String viewOrStateId) {
		this.id = viewOrStateId;
	}

	public int getAccessLevel() {
		String level = System.getProperty("calc.access.level." + id, System.getProperty("calc.access.level", "20"));
		return Integer.parseInt(level.trim());
	}
}
