/*
 * Stand-in for the spreadsheet library class com.aspose.cells.Workbook: one Excel 97-2003 (.xls)
 * workbook, with the work handed to Apache POI HSSF.
 */
package com.aspose.cells;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.formula.eval.NotImplementedFunctionException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Holds the POI workbook, a formatter for displayed text and the styles derived for dates and
 * fonts. Only the Excel 97-2003 format (save format 5) is read and written.
 */
public class Workbook {

	/** The one save format the stand-in writes: Excel 97-2003. */
	static final int FORMAT_XLS = 5;

	final HSSFWorkbook wb;
	/** Displayed text of cells; a fixed locale keeps numbers read back parseable. */
	final DataFormatter formatter = new DataFormatter(Locale.US);
	private final Map<String, HSSFCellStyle> derivedStyles = new HashMap<String, HSSFCellStyle>();

	/** A new workbook with one empty sheet, "Sheet1". */
	public Workbook() {
		wb = new HSSFWorkbook();
		wb.createSheet("Sheet1");
	}

	/** A new workbook; the format matters only when saving, where .xls alone is written. */
	public Workbook(int fileFormatType) {
		this();
	}

	public Workbook(InputStream stream) throws Exception {
		wb = read(stream);
	}

	/** Load options are not used: the format is found from the content. */
	public Workbook(InputStream stream, LoadOptions loadOptions) throws Exception {
		this(stream);
	}

	public Workbook(String fileName) throws Exception {
		InputStream in = new FileInputStream(fileName);
		try {
			wb = read(in);
		} finally {
			in.close();
		}
	}

	public Workbook(String fileName, LoadOptions loadOptions) throws Exception {
		this(fileName);
	}

	private static HSSFWorkbook read(InputStream stream) throws Exception {
		try {
			return new HSSFWorkbook(stream);
		} catch (OfficeXmlFileException e) {
			throw new CellsException("Only Excel 97-2003 workbooks (.xls) can be read; this is an Office Open XML file (.xlsx).", e);
		}
	}

	public WorksheetCollection getWorksheets() {
		return new WorksheetCollection(this);
	}

	/**
	 * Writes the workbook to the stream, which is left open. Only format 5 (.xls) is written.
	 */
	public void save(OutputStream stream, int saveFormat) throws Exception {
		if (saveFormat != FORMAT_XLS) {
			throw new CellsException("Save format " + saveFormat + " is not supported; only 5 (Excel 97-2003) is.");
		}
		wb.write(stream);
	}

	/**
	 * Recalculates every formula cell with a fresh evaluator (a kept one would return stale
	 * values). A function the engine lacks fails the calculation, naming the cell.
	 */
	public void calculateFormula() {
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(wb);
		for (HSSFCell cell : formulaCells()) {
			try {
				evaluator.evaluateFormulaCell(cell);
			} catch (RuntimeException e) {
				String where = "'" + cell.getSheet().getSheetName() + "'!" + CellsHelper.cellIndexToName(cell.getRowIndex(), cell.getColumnIndex());
				throw new CellsException("Cannot calculate cell " + where + " (=" + cell.getCellFormula() + "): " + reason(e), e);
			}
		}
	}

	private static String reason(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof NotImplementedFunctionException) {
				return "function " + ((NotImplementedFunctionException) t).getFunctionName() + " is not supported";
			}
			if (t.getCause() == null) {
				return String.valueOf(t.getMessage());
			}
		}
		return String.valueOf(e.getMessage());
	}

	public Style createStyle() {
		return new Style(this, defaultStyle());
	}

	/** The style a new cell gets: XF 15 in an Excel 97-2003 workbook. */
	HSSFCellStyle defaultStyle() {
		return wb.getCellStyleAt(wb.getNumCellStyles() > 15 ? 15 : 0);
	}

	/** The style of a cell that does not exist yet: its row's or column's style, else the default. */
	HSSFCellStyle newCellStyle(HSSFSheet sheet, int row, int col) {
		HSSFRow r = sheet.getRow(row);
		if (r != null && r.isFormatted()) {
			return r.getRowStyle();
		}
		HSSFCellStyle style = sheet.getColumnStyle(col);
		return style != null ? style : defaultStyle();
	}

	/**
	 * The base style with another number format and/or boldness (null = as in base), made once
	 * per combination so the file's style table (about 4000 entries) does not fill up.
	 */
	HSSFCellStyle derivedStyle(HSSFCellStyle base, Integer number, Boolean bold) {
		HSSFFont baseFont = base.getFont(wb);
		if ((number == null || number.intValue() == base.getDataFormat()) && (bold == null || bold.booleanValue() == baseFont.getBold())) {
			return base;
		}
		String key = base.getIndex() + ":" + number + ":" + bold;
		HSSFCellStyle style = derivedStyles.get(key);
		if (style == null) {
			style = wb.createCellStyle();
			style.cloneStyleFrom(base);
			if (number != null) {
				style.setDataFormat(number.shortValue());
			}
			if (bold != null) {
				HSSFFont font = wb.findFont(bold.booleanValue(), baseFont.getColor(), baseFont.getFontHeight(), baseFont.getFontName(),
						baseFont.getItalic(), baseFont.getStrikeout(), baseFont.getTypeOffset(), baseFont.getUnderline());
				if (font == null) {
					font = wb.createFont();
					font.setBold(bold.booleanValue());
					font.setColor(baseFont.getColor());
					font.setFontHeight(baseFont.getFontHeight());
					font.setFontName(baseFont.getFontName());
					font.setItalic(baseFont.getItalic());
					font.setStrikeout(baseFont.getStrikeout());
					font.setTypeOffset(baseFont.getTypeOffset());
					font.setUnderline(baseFont.getUnderline());
				}
				style.setFont(font);
			}
			derivedStyles.put(key, style);
		}
		return style;
	}

	/** Every formula cell of the workbook, for calculation and reference updates. */
	Iterable<HSSFCell> formulaCells() {
		List<HSSFCell> cells = new ArrayList<HSSFCell>();
		for (int s = 0; s < wb.getNumberOfSheets(); s++) {
			for (org.apache.poi.ss.usermodel.Row row : wb.getSheetAt(s)) {
				for (org.apache.poi.ss.usermodel.Cell cell : row) {
					if (cell.getCellType() == CellType.FORMULA) {
						cells.add((HSSFCell) cell);
					}
				}
			}
		}
		return cells;
	}
}
