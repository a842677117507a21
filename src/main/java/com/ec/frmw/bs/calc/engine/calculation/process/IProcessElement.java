package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;

import java.util.List;

/**
 * Node of a Process flowchart. Process.eval starts at the entry element and repeatedly calls
 * execute then getNextElement, stopping when it gets null. Process.addTransition calls
 * registerTransition while the flowchart is built, and each element kind enforces its own rules on
 * decision values and on how many transitions it allows.
 */
public interface IProcessElement {

	/** -------------------------------------------------------------------------------
	 * @return the next element in the flowchart
	 */
	public IProcessElement getNextElement();

	/** -------------------------------------------------------------------------------
	 * Registers a calculation implementation for this element.
	 * @param calculation
	 */
	public void registerImplementation(ICalculation calculation);

	/** -------------------------------------------------------------------------------
	 * Registers a transitions from this element to nextElement.
	 * @param nextElement
	 * @throws CalculationException
	 */
	public void registerTransition(IProcessElement nextElement, String decisionValue) throws CalculationException;

	/** -------------------------------------------------------------------------------
	 * @return the objectId for this element
	 */
	public String getObjectId();

	/** -------------------------------------------------------------------------------
	 * @return the code identifying this element
	 */
	public String getCode();

	/** -------------------------------------------------------------------------------
	 * @return the name of this element
	 */
	public String getName();

	/** -------------------------------------------------------------------------------
	 * Executes this element within the given execution context.
	 *
	 * @param ctx
	 * @throws CalculationException
	 *
	 */
	public void execute(ExecutionContext ctx) throws CalculationException ;

	/** -------------------------------------------------------------------------------
	 * @return true, if a calculation implementation is registered for this element
	 */
	public boolean hasImplementation();

	/** -------------------------------------------------------------------------------
	 * @return the registered calculation implementation. null if none is registered
	 */
	public ICalculation getImplementation();

	/** -------------------------------------------------------------------------------
	 * @return the iterations that need to be executed
	 */
	public List<ProcessElementIteration> getIterations();
}
