package com.ec.frmw.bs.xls.common;

/**
 * Implemented by mappings referencing other mappings or values via a name.
 */
public interface ISourceMapping {
	
	/**
	 * The name through which this mapping refers to another mapping or value.
	 */
	String getSourceName();
}
