/*
 * Runs a list of compiled MathML statements through one interpreter context, logging each
 * statement under its own equation logger. Statements run in the order addEquation was called and
 * are not sorted by execOrder, which serves only as the log key. Before each statement the next
 * index is set to the following position. The statement may change that index, so execution can
 * jump or stop, and the loop ends once the index reaches the list size.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.logger.EquationCalculationLogger;
import com.ec.frmw.bs.calc.engine.calculation.logger.EquationLogger;
import com.ec.frmw.bs.calc.mathml.CompiledMathml;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Equations extends CalculationBase {

	private class Statement {
		/**
		 * Label passed to the equation logger; it does not affect running order.
		 */
		public int execOrder = -1;
		public CompiledMathml mathml = null;
		public Statement(
				int execOrder,
				CompiledMathml mathml) {
			this.execOrder = execOrder;
			this.mathml = mathml;
		}
	}


	private List<Statement> equations = new ArrayList<Statement>();


	/** -------------------------------------------------------------------------------
	 * The constructor for Equations.
	 * @param objectId
	 * @param name
	 */
	public Equations(
			String contextId, 
			String objectId, 
			String daytime, 
			String code, 
			String name, 
			String scope,
			Map<String, String> logPrflParamOverrideValueByCode) {
		super(contextId, objectId, daytime, code, name, Type.EQUATIONS, scope, logPrflParamOverrideValueByCode);
	}




	public void addEquation(int execOrder, CompiledMathml mathml) {
		equations.add(new Statement(execOrder, mathml));
	}





	/*
	 * Interface
	 * */

	/* (non-Javadoc)
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.CalculationBase#eval(com.ec.frmw.bs.calc.engine.calculation.ExecutionContext)
	 */
	@Override
	public void eval(ExecutionContext ctx) throws CalculationException {
		try {
			EquationCalculationLogger logger = (EquationCalculationLogger)ctx.getLogger();
			// One interpreter context is reused for every statement; only the fields assigned
			// below change between them.
			InterpreterContext ictx = ctx.createInterpreterContext();
			for (int i = 0; i < equations.size(); ) {
				ictx.currentEquationNum = i;
				// The default flow is sequential; for example, at i = 2 the next index is 3 unless
				// the statement sets another value.
				ictx.nextEquationNum = i + 1;

				EquationLogger eqnLogger = logger.addEquation(equations.get(i).execOrder);
				try {
					eqnLogger.start();

					ictx.statementMathml = equations.get(i).mathml;
					ictx.equationLogger = eqnLogger;
					ctx.executeEquationMathml(ictx);
				}
				catch (IOException e) {
					throw new EvaluationException("Failed to start equation logger. ", e);
				}
				finally {
					// Finished and merged in finally so the log of a failing equation is still
					// kept in the step's logger.
					eqnLogger.finish();
					logger.mergeChild(eqnLogger);
				}

				// the executed equation may redirect which equation runs next
				i = ictx.nextEquationNum;
			}
		} catch (Exception ex) {
			// Every failure, including an EvaluationException raised above, is wrapped again with
			// the step's path.
			throw new EvaluationException("Failed to execute equation step: " + ctx.getPath(), ex);
		}
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.CalculationBase#getReferencedSetNames()
	 */
	public Set<String> getReferencedSetNames() {
		Set<String> names = new HashSet<String>();

		for (int i = 0; i < equations.size(); i++) {
			// Union over all statements; a set referenced by several equations appears once.
			names.addAll(equations.get(i).mathml.getReferencedSetNames());
		}

		return names;
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.CalculationBase#getReferencedVariableNamesRecursive()
	 */
	public Set<String> getReferencedVariableNamesRecursive() {
		Set<String> names = new HashSet<String>();

		for (int i = 0; i < equations.size(); i++) {
			names.addAll(equations.get(i).mathml.getReferencedVariableNames());
		}

		return names;
	}

}
