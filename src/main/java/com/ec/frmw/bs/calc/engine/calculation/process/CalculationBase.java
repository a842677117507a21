/*
 * Common base for calculation objects: it holds identifying strings fixed at construction and
 * wraps each run of a subclass's eval with logging and timing. execute takes the path and
 * calculation logger from the ExecutionContext, starts the logger, runs eval, and then finishes
 * the logger even when eval throws. The elapsed time is logged only for runs that complete without
 * an exception. Subclasses supply eval and the referenced-variable lookup.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.logger.CalculationLogger;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class CalculationBase implements ICalculation {
	protected String objectId;
	protected String daytime;
	protected String contextId;
	protected String code;
	protected String name;
	protected String type;
	protected String scope;

	/**
	 * Log-profile parameter overrides keyed by parameter code. The map is stored as passed, so it
	 * may stay null, and getLogProfileParamOverrides hands it out unchanged.
	 */
	protected Map<String, String> logPrflParamOverrideValueByCode = null;

	/**
	 * Named after the runtime class, so messages from a subclass appear under the subclass name.
	 */
	protected Logger log = Logger.getLogger(getClass().getName());

	/** -------------------------------------------------------------------------------
	 * The constructor for CalculationBase.
	 * @param objectId
	 * @param name
	 */
	protected CalculationBase(
			String contextId,
			String objectId,
			String daytime,
			String code,
			String name,
			String type,
			String scope,
			Map<String, String> logPrflParamOverrideValueByCode
	) {
		this.contextId = contextId;
		this.objectId = objectId;
		this.daytime = daytime;
		this.code = code;
		this.name = name;
		this.type = type;
		this.scope = scope;
		this.logPrflParamOverrideValueByCode = logPrflParamOverrideValueByCode;
	}

	/*
	 * Getters
	 */
	public String getContextId() {
		return contextId;
	}
	public String getObjectId() {
		return objectId;
	}
	public String getDaytime() {
		return daytime;
	}
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getScope() {
		return scope;
	}
	public Map<String, String> getLogProfileParamOverrides() {
		return logPrflParamOverrideValueByCode;
	}

	/*
	 *
	 * Implementation of ICalculation interface
	 *
	 *
	 */
	/** -------------------------------------------------------------------------------
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.ICalculation#execute(com.ec.frmw.bs.calc.engine.calculation.ExecutionContext ctx)
	 */
	public void execute(ExecutionContext ctx) throws CalculationException {
		// Start time for the Leave message, which reports t2 minus t1; for example, 1500 and 1620
		// give 120ms.
		long t1 = System.currentTimeMillis();

		String path = ctx.getPath();
		CalculationLogger logger = ctx.getLogger();

		log.info("Calculation Enter: " + path);

		try {
            // Both cache dumps are built only when debug logging is on, so the cost of printing
            // them is paid only then.
            if (log.isDebugEnabled()) {
                log.debug(ctx.getVariableCache().printVariables());
                log.debug(ctx.getSetCache().printSets());
            }
			logger.start();

			eval(ctx);
		}
		catch (IOException e) {
			// Only IOException is converted here; a CalculationException from eval passes through
			// unchanged once the finally block has run.
			throw new EvaluationException("Failed to start logger. ", e);
		}
		finally {
			// Finishing in finally closes the log whether eval succeeded or threw; a failure to
			// finish is itself raised as an EvaluationException.
			try {
				if (logger != null)
					logger.finish();
			}
			catch (IOException e) {
				throw new EvaluationException("Failed to finish logger. ", e);
			}
		}

		// Reached only when eval returned normally, so a failed run logs Enter without a matching
		// Leave.
		long t2 = System.currentTimeMillis();
		log.info("Calculation Leave: " + path + " " + (t2-t1) + "ms.");
	}


	/** -------------------------------------------------------------------------------
	 * Evaluates the calculation object within the given execution context.
	 *
	 * @param ctx
	 * @throws CalculationException
	 */
	protected abstract void eval(ExecutionContext ctx) throws CalculationException;


	/** -------------------------------------------------------------------------------
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.ICalculation#getReferencedVariableNamesRecursive()
	 */
	public abstract Set<String> getReferencedVariableNamesRecursive() throws CalculationException;
}
