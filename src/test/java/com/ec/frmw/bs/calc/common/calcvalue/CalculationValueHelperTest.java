package com.ec.frmw.bs.calc.common.calcvalue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Set and key equality as the equation operators use it: with versions (fulleq) and on the plain
 * objects (classeq).
 */
public class CalculationValueHelperTest {

	@Test
	public void setEqualityNeedsTheSameMembersOnBothSides() throws Exception {
		StringValue w1 = new StringValue("W1", "WELL");
		SetValueImpl bothWells = new SetValueImpl(Arrays.asList(w1, new StringValue("W2", "WELL")));
		assertFalse(CalculationValueHelper.setEquals(w1, bothWells, false));

		// numbers that differ in scale only are the same member
		assertTrue(CalculationValueHelper.setEquals(new RealValue("2.0"), new RealValue("2.00"), true));

		// objects without versions are told apart by their keys
		assertFalse(MultiVersionKeyValue.createFromKeyCode("[OBJ]W1|WELL#").equals(MultiVersionKeyValue.createFromKeyCode("[OBJ]W2|WELL#")));
	}
}
