package com.ec.eccore.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.net.URL;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.JmxHelper: reads an attribute of an
 * MBean of the platform MBean server. Outside the application server the server configuration
 * MBean is absent; its attribute ServerConfigURL then falls back to the URL of the folder named by
 * system property calc.config.dir, by default the class path folder holding
 * calculationconfig.xml.
 */
public class JmxHelper {

	public static Object getAttribute(String objectName, String attribute) throws Exception {
		try {
			return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
		} catch (InstanceNotFoundException e) {
			if (!"ServerConfigURL".equals(attribute))
				throw e;
			return getConfigDirURL();
		}
	}

	private static URL getConfigDirURL() throws Exception {
		String dir = System.getProperty("calc.config.dir");
		if (dir != null)
			return new File(dir).toURI().toURL();
		URL config = JmxHelper.class.getClassLoader().getResource("calculationconfig.xml");
		if (config == null)
			throw new FileNotFoundException("calculationconfig.xml is not on the class path and calc.config.dir is not set.");
		return new URL(config, ".");
	}
}
