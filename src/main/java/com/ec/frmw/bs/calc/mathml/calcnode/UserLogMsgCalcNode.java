/*
 * Executes a user log statement within an equation. The constructor remaps the level names:
 * NONFATALERR becomes ERROR and ERROR becomes FATAL, so the node then logs at the stricter level.
 * At evaluation time the context's equation logger is taken out of the context while the optional
 * subscript and the message are evaluated, then the message is written to that logger. An ERROR
 * message also increments the ErrorCount variable, and a FATAL one ends evaluation with a
 * UserException. A REMARK statement, or a context without an equation logger, evaluates nothing
 * and returns null.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.UserException;
import com.ec.frmw.bs.calc.mathml.logger.EquationLogger;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class UserLogMsgCalcNode extends CalculationNode {

	/**
	 * Holds the level after the constructor's remapping, not the level name passed in.
	 */
	private String level;
	private CalculationNode[] subscripts;
	private CalculationNode rhs;
	
	private Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Holds the context's equation logger between taking it out of the context and restoring it.
	 */
	private EquationLogger equationLogger = null;
	
	public UserLogMsgCalcNode(String level, CalculationNode[] subscripts, CalculationNode rhs) {
		if ("NONFATALERR".equals(level))
			this.level = "ERROR";
		else if ("ERROR".equals(level))
			this.level = "FATAL";
		else
			this.level = level;
		this.subscripts = subscripts;
		this.rhs = rhs;
	}
	
	@Override
	public CalculationValue eval(InterpreterContext ctx)
			throws CalculationException {
		
		// REMARK statements are no-ops: nothing is evaluated or logged.
		if ("REMARK".equals(level))
			return null;
		
		// Suppress any loggers: use a custom equation logger for this (or no equation logger).
		if (ctx.equationLogger == null)
			return null;
		else
			equationLogger = ctx.equationLogger;
		ctx.equationLogger = null;
		
		if (subscripts.length > 1)
			throw new EvaluationException("Only none or one subscript is allowed, encountered " + subscripts.length + " subscripts.");
		
		// refObj stays null when there is no subscript, and it is passed to the logger that way.
		CalculationValue refObj = null;
		try {
			if (subscripts.length > 0) {
				CalculationValue subscriptValue;
				try {
					subscriptValue = subscripts[0].eval(ctx);
				} catch (Exception ex) {
					throw new EvaluationException("Failed to evaluate left-hand side subscript.", ex);
				}
				// Try to cast a single object set with multiple versions -> imitates old behaviour
				if (CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
					subscriptValue = CalculationValueHelper.tryCastSingleObjectSetWithMultipleVersions(subscriptValue);
				}
				try {
					refObj = subscriptValue.toScalarValue();
				} catch (Exception ex) {
					throw new EvaluationException("Can't convert left-hand side subscript to a scalar value.", ex);
				}
			}
			String msg;
			try {
				CalculationValue val = rhs.eval(ctx);
				msg = CalculationValueHelper.toString(val.toScalarValue());
			} catch (Exception ex) {
				throw new EvaluationException("Failed to evaluate the right-hand side (log message).", ex);
			}
			try {
				equationLogger.logUserMsg(level, msg, refObj);
			} catch (Exception ex) {
				throw new EvaluationException("Couldn't write the message to the log.", ex);
			}
			// ERROR here is the level named NONFATALERR in the source. The keyless ErrorCount
			// variable is read, incremented by one and stored again, so 2 becomes 3.
			if (level.equals("ERROR")) {
				// NonfatalErrCount inc
				CalculationValue errCount = ctx.variableCache.getVariableValue("ErrorCount", new CalculationValue[] {});
				errCount = CalculationValueHelper.add(errCount, RealValue.ONE);
				ctx.variableCache.setVariableValue("ErrorCount", new CalculationValue[] {}, errCount);
			}
			// The FATAL UserException is caught by the surrounding catch and reaches the caller
			// wrapped in an EvaluationException naming the level and refObj.
			if (level.equals("FATAL")) {
				throw new UserException(msg);
			}
		} catch (Exception ex) {
			String msg = "Failed to calculate and/or write log statement " + level + "[";
			msg += refObj + "].";
			throw new EvaluationException(msg, ex);
		}
		
		// Reset the context's logger.
		ctx.equationLogger = equationLogger;
		// The logger is restored only after a successful run. This method always returns null,
		// since it produces no value.
		equationLogger = null;
		
		return null;
	}
	
	@Override
	public Collection getChildNodes() {
		// A REMARK node reports null rather than an empty collection.
		if ("REMARK".equals(level))
			return null;
		
		// Any subscripts come first, then the message expression.
		ArrayList children = new ArrayList(subscripts.length + 2);
		for (int i = 0; i < subscripts.length; i++) {
			children.add(subscripts[i]);
		}
		children.add(rhs);
		return children;
	}

	@Override
	public String printTree(String curIndent, String indentAdd) {
		if (rhs != null)
			return curIndent + "User log statement with level " + level + "\r\n" +
				   rhs.printTree(curIndent + indentAdd, indentAdd);
		else
			return curIndent + "User log statement with level " + level;
	}
}
