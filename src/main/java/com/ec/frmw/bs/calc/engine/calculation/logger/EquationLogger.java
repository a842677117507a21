/*
 * Collects one equation's user messages and input and output variable values, then writes them as
 * a single equation element when finish runs. Nothing is written at start, and each section is
 * gated by an EQN_ yes/no parameter. The public helpers are read by CalculationLogger.mergeChild,
 * which folds them into the enclosing calculation's output.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogProfile.LogParameter;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

import java.io.IOException;

public class EquationLogger implements com.ec.frmw.bs.calc.mathml.logger.EquationLogger
{
	private LogMgr mgr;
	private String execId;
	private long refNo;
	private LogProfile logProfile;
	
	/**
	 * Public so the enclosing calculation logger can merge them; values held here may be written
	 * by that parent even when this equation writes none.
	 */
	public UserMsgHelper userMsgHelper = new UserMsgHelper();
	public VariableValueHelper inputValuesHelper = new VariableValueHelper();  
	public VariableValueHelper outputValuesHelper = new VariableValueHelper();
	
	public EquationLogger(LogMgr mgr, String execId, long refNo, LogProfile logProfile)
	{
		this.mgr = mgr;
		this.execId = execId;
		this.refNo = refNo;
		this.logProfile = logProfile;
	}
	
	/**
	 * Does nothing; all output is deferred to finish.
	 */
	public void start() throws IOException
	{
	}
	
	public void logUserMsg(String level, String msg, CalculationValue objectKey)
	{
		userMsgHelper.logMsg(execId, level, msg, objectKey);
	}
	/**
	 * Writes the whole element at once, so nothing from this equation appears before finish. The
	 * tags are written even when both sections are disabled, giving an empty equation element. An
	 * IOException from the manager is rethrown as an EngineException.
	 */
	public void finish() throws CalculationException
	{
		try
		{
			mgr.write("\t\t<equation exec-id=\"" + execId + "\" ref=\"" + refNo + "\">" + "\r\n");
			// A yes/no value unset here is taken from the nearest ancestor profile; if no profile
			// in the chain sets it, isEnabled throws IllegalArgumentException.
			if (logProfile.isEnabled(LogParameter.EQN_VAR_VALUES))
			{
				inputValuesHelper.writeToOutput(mgr, "\t\t\t", "input-variables");
				outputValuesHelper.writeToOutput(mgr, "\t\t\t", "output-variables");
			}
			if (logProfile.isEnabled(LogParameter.EQN_USER_MSGS))
			{
				userMsgHelper.writeToOutput(mgr, "\t\t\t");
			}
			mgr.write("\t\t</equation>" + "\r\n");
		}
		catch (IOException e)
		{
			throw new EngineException("Failed to finish equation logger. ", e);
		}
	}
	
	public void addInputValue(String name, CalculationValue[] indexes, CalculationValue value)
		throws CalculationException
	{
		// A MissingValue is never recorded. A value is also kept when only this profile or an
		// ancestor enables CALC_VAR_VALUES, so the parent can receive it through mergeChild even
		// if this equation does not write it.
		if (!(value instanceof MissingValue)
			&& (logProfile.isEnabled(LogParameter.EQN_VAR_VALUES) 
			|| logProfile.isEnabled(LogParameter.CALC_VAR_VALUES)
			|| logProfile.isEnabledForAnyAncestor(LogParameter.CALC_VAR_VALUES)))
		{
			inputValuesHelper.addValue(name, indexes, value);
		}
	}

	public void addOutputValue(String name, CalculationValue[] indexes, CalculationValue value)
		throws CalculationException
	{
		// Same rule as for input values: no MissingValue, and kept if this level or an ancestor
		// wants variable values.
		if (!(value instanceof MissingValue)
				&& (logProfile.isEnabled(LogParameter.EQN_VAR_VALUES) 
					|| logProfile.isEnabled(LogParameter.CALC_VAR_VALUES)
					|| logProfile.isEnabledForAnyAncestor(LogParameter.CALC_VAR_VALUES)))
		{
			outputValuesHelper.addValue(name, indexes, value);
		}
	}

	/**
	 * Accepted and ignored.
	 */
	public void setAttribute(String attributeName, String attributeValue)
		throws CalculationException
	{
	}

	/**
	 * Accepted and ignored.
	 */
	public void setResult(CalculationValue cval)
		throws CalculationException
	{
	}
}
