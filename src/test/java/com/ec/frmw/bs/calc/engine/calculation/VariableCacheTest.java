package com.ec.frmw.bs.calc.engine.calculation;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;

public class VariableCacheTest {

	/**
	 * The end of a month's period, on a server whose zone changes to summer time within it.
	 */
	@Test
	public void nextMonthStartsOnItsFirstDayOnAServerOutsideUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		try {
			assertEquals("2024-04-01T00:00:00", CalculationValueHelper.toString(new VariableCache().getRelativeDate("2024-03-01T00:00:00", "MTH", 1)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
