/*
 * Value holder for one job pass: its execution frequency, calculation sequence ordering and record
 * key, plus a map of pass-level parameters that are converted to CalculationValue objects when
 * they are added.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.HashMap;
import java.util.Map;

public class JobPass {

	private String execFreq      = null;
	private String calcSeqOrder  = null;
	private String recKey        = null;

	// global parameters on pass level (e.g. method)
	private Map    globalParameters = null;  //[String, CalculationValue]

	public JobPass( String freq, String order, String recKey ) {
		 execFreq    = freq;
		 calcSeqOrder= order;
		 this.recKey = recKey;

		 globalParameters = new HashMap(); // String, CalculationValue
	}

	/**
	 * A null value of type STRING or DATE becomes "" before conversion. A null of any other type,
	 * such as NUMBER, is stored as a null entry, so the key is still present in the map.
	 */
	public void addGlobalParameter( String key, String value, String dataType, String objectType ) throws CalculationException {

		if (value == null && (dataType.equals("STRING") || dataType.equals("DATE"))) { value = ""; }
		if (value != null) {
			CalculationValue v = CalculationValueHelper.getCalculationValue( value, dataType, objectType );
			globalParameters.put( key, v );
		}
		else {
			globalParameters.put( key, null );  // key will be added, but value null
		}
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public Map getGlobalParameters() {
		return globalParameters;
	}

	public String getExecFreq() {
		 return execFreq;
	}

	public String getRecKey() {
		 return recKey;
	}
	
	public String getCalcSeqOrder() {
		return calcSeqOrder;
	}

}
