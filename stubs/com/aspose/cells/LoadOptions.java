/*
 * Stand-in for the spreadsheet library class com.aspose.cells.LoadOptions: accepted by the
 * workbook constructors and not used, as Apache POI HSSF finds the format from the content.
 */
package com.aspose.cells;

/**
 * Carries no options.
 */
public class LoadOptions {
}
