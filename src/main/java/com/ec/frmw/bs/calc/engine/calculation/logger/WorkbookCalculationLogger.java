package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.xls.DataLogger;

import java.io.IOException;
import java.io.OutputStream;

public class WorkbookCalculationLogger extends CalculationLogger implements DataLogger {

	public WorkbookCalculationLogger(LogMgr mgr, String name, String execId, String sequence, CalculationPath path, LogProfile logProfile) {
		super(mgr, name, "WORKBOOK", execId, sequence, path, logProfile);
	}

	// log workbook and return base64 stream where workbook should be written to
	public OutputStream startWorkbook() throws IOException {
		// When workbook logging is off, a discarding stream is returned so the caller can write
		// the workbook unconditionally.
		if (logProfile.isEnabled("XLS_WORKBOOKS")) {
			mgr.write("\t<workbook>\r\n");
			// Workbook bytes are base64-encoded inside the opening tag. finishWorkbook must be
			// called once the stream is complete.
			return mgr.getBase64OutputStream();
		} else {
			return new LogMgr.DevNullOutputStream();
		}
	}

	// log workbook
	public void finishWorkbook() throws IOException {
		// Uses the same check as startWorkbook, so a closing tag is written only when an opening
		// tag was.
		if (logProfile.isEnabled("XLS_WORKBOOKS")) {
			// The leading line break puts the closing tag on its own line after the base64 data.
			mgr.write("\r\n\t</workbook>\r\n");
		}
	}

	// log a user message such as a warning
	@Override
	public void logUserMsg(String level, String msg, CalculationValue objectKey) {
		userMsgHelper.logMsg(execId, level, msg, objectKey);
	}

	// logs an input value if enabled in the log profile
	@Override
	public void addInputValue(String name, CalculationValue[] indexes, CalculationValue value) throws CalculationException {

		// ignore missing values or if logging is disabled for variable
		if (value instanceof MissingValue) return;
		// A value is kept when equation values are enabled here or calculation values are enabled
		// here or on any ancestor.
		if (!(logProfile.isEnabled("EQN_VAR_VALUES") || logProfile.isEnabled("CALC_VAR_VALUES") || logProfile.isEnabledForAnyAncestor("CALC_VAR_VALUES"))) return;

		inputValuesHelper.addValue(name, indexes, value);

	}

	// logs an output value if enabled in the log profile
	@Override
	public void addOutputValue(String name, CalculationValue[] indexes, CalculationValue value) throws CalculationException {

		// ignore missing values or if logging is disabled for variable
		if (value instanceof MissingValue) return;
		if (!(logProfile.isEnabled("EQN_VAR_VALUES") || logProfile.isEnabled("CALC_VAR_VALUES") || logProfile.isEnabledForAnyAncestor("CALC_VAR_VALUES"))) return;

		outputValuesHelper.addValue(name, indexes, value);

	}

}
