/*
 * A calculation logger of type EQUATIONS that creates one EquationLogger per equation, each given
 * an exec id built from this logger's exec id and a running count.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.IOException;

public class EquationCalculationLogger extends CalculationLogger
{
	private long eqnCount = 0;
	
	public EquationCalculationLogger(LogMgr mgr, String name, String execId, String sequence, CalculationPath path,LogProfile logProfile)
	{
		super(mgr, name, "EQUATIONS", execId, sequence, path,logProfile);
	}

	public EquationLogger addEquation(long refNo)
	{
		// The pre-increment numbers equations from 1, e.g. execId 5_2_1 gives 5_2_1_1, then
		// 5_2_1_2.
		return new EquationLogger(mgr, execId + "_" + ++eqnCount, refNo,logProfile);
	}

	public void start() throws IOException
	{
		super.start();
	}

	public void finish()throws IOException, CalculationException
	{
		super.finish();
	}
}
