package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

import java.util.Map;

/** Retrieves attributes to be used as references within one transaction. Theese values are set within the global Object */
public interface SystemReferenceValueDAO {

	/**
	 * Takes the period bounds as date strings and returns a map of reference values for that
	 * period.
	 */
	Map getSystemReferenceValues(String fromDate, String toDate) throws DataAccessException;
}
