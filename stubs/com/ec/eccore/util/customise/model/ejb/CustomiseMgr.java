package com.ec.eccore.util.customise.model.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the vendor framework class of the same name: the site's customisation settings,
 * key to value. Read from the classpath resource customise.properties when present; a system
 * property of the same key wins.
 */
public class CustomiseMgr {

	public static CustomiseView getCustomiseView() throws IOException {
		Properties props = new Properties();
		InputStream in = CustomiseMgr.class.getClassLoader().getResourceAsStream("customise.properties");
		if (in != null) {
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return new CustomiseView(props);
	}
}
