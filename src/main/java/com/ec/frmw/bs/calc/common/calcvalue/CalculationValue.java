/*
 * Contract for calculation values: conversion to scalar, set or iteration form, each declared to
 * throw if the value cannot take that form.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;

public interface CalculationValue {
	
	public ScalarValue toScalarValue() throws CalculationException;
	
	public SetValue toSetValue() throws ValueCastException;

	public IterationValue toIterationValue() throws ValueCastException;
}
