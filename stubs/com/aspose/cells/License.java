/*
 * Stand-in for the spreadsheet library class com.aspose.cells.License: the licence check, which
 * always refuses; the stand-in's work is done by Apache POI HSSF, which needs no licence.
 */
package com.aspose.cells;

import java.io.InputStream;
import java.util.Date;

/**
 * No licence is ever accepted.
 */
public class License {

	/** Always throws: the stand-in accepts no licence, whatever the stream holds. */
	public void setLicense(InputStream stream) throws Exception {
		throw new IllegalStateException("Licence refused: the spreadsheet stand-in accepts no licence.");
	}

	/** No licence is loaded, so there is no expiry date. */
	public static Date getSubscriptionExpireDate() {
		return null;
	}
}
