/*
 * Part of the stand-in for the spreadsheet library package com.aspose.cells (over Apache POI
 * HSSF): the error thrown where the stand-in or POI cannot do what was asked.
 */
package com.aspose.cells;

/**
 * Unchecked, as the callers catch the library's errors as Exception.
 */
class CellsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	CellsException(String message) {
		super(message);
	}

	CellsException(String message, Throwable cause) {
		super(message, cause);
	}
}
