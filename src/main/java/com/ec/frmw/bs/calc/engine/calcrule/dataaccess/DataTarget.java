package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.List;

/**
 * Definition of a class to write results to the database. Depending on their
 * implementation they may write the data to different tables if the data has
 * different parameters. It can write all Variablevalues in one rule result
 * using the supplied column names.
 */
public interface DataTarget {

	/**
	 * Loop thru all results and write them to the database using the column
	 * names provided as parameter.
	 * 
	 * @param results
	 *            The results that should be written to the database.
	 * @param othColNames
	 *            The names of the properties of the VariableValue object that
	 *            should be written to the columns.
	 * @throws CalculationException
	 *             If an errror occurs during writing.
	 */
	public void writeData(List<DataAccessHandler.VariableValue> results, String[] othColNames, boolean isIntraDay)
			throws CalculationException;

	/**
	 * Should return true only if the class can write IntraDay Variables.
	 * 
	 * @return True if the datatarget can write intraday values, false otherwise.
	 */
	public boolean subDailyClass();
}
