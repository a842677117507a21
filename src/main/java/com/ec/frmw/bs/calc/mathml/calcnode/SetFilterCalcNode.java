/*
 * Filters the values of an iteration clause by a predicate and returns the values for which the
 * predicate holds as a new set. eval evaluates the iteration node and registers its iterator name
 * in the context's iterator cache. For each iteration value in order, it binds the iterator to
 * that value and evaluates the operand, which reads the bound value back from the cache. The
 * iterator is destroyed in a finally block, so it does not outlive this call even when a predicate
 * fails; iterations grouped by object are rejected.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Models the filter of versions (VersionFilter)
 *  
 * Filters the resources, which iteration clause do not meet a set of specific characteristics (predicate) declared 
 * into the formula
 *  
 * So the variables in this class would be: 
 * -iteration (the iteration clause for the filter)
 * -operand (The predicate for the filter)
 * 
 */
public class SetFilterCalcNode extends CalculationNode {

	/**
	 * Child node that must evaluate to something convertible to an IterationValue.
	 */
	CalculationNode iteration;
	/**
	 * Predicate evaluated once per iteration value; its result is converted with
	 * CalculationValueHelper.toBoolean.
	 */
	CalculationNode operand;
	
	public SetFilterCalcNode( CalculationNode iteration, CalculationNode operand ) {
		this.iteration = iteration;
		this.operand = operand;
	}

	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
		try {
			String iteratorName;
			List<CalculationValue> iterationValues;
			try {
				CalculationValue iterationVal = this.iteration.eval( ctx );
				IterationValue iteration = iterationVal.toIterationValue();
			
				if( iteration.isGroupingVersions() )
					throw new EvaluationException( "It is not allowed to filter object keys, use version keys instead." );

				iteratorName = iteration.getIteratorName();
				iterationValues = iteration.getIterationValues();
			} catch( Exception ex ) {
				throw new EvaluationException( "Couldn't evaluate or extract the iteration.", ex );
			}

			// An empty iteration returns an empty set at once, without creating the iterator.
			if( iterationValues.size() == 0 )
				return new SetValueImpl();

			// Must happen before setIteratorValue, since the operand resolves the iterator by this
			// name while it is evaluated.
			ctx.iteratorCache.createIterator( iteratorName );

			CalculationValue iteratorValue;	
			SetValueImpl res = new SetValueImpl();
			try {
			for( Iterator<CalculationValue> iIt = iterationValues.iterator(); iIt.hasNext(); ) {
				iteratorValue = iIt.next();
				ctx.iteratorCache.setIteratorValue( iteratorName, iteratorValue );
				
				boolean keep;
				try {
					CalculationValue val =  operand.eval( ctx );			
					keep = CalculationValueHelper.toBoolean( val );
				} catch( Exception ex ) {
					throw new EvaluationException( "Couldn't evaluate condition for " + iteratorName + " = " + iteratorValue, ex );
				}
				
				// Kept values are added in iteration order: for values a, b and c where only b and
				// c pass, the result receives b and then c.
				if( keep )
					res.addValue( iteratorValue );
			}

			} finally {
				ctx.iteratorCache.destroyIterator( iteratorName );
			}

			return res;

		} catch( Exception ex ) {
			// Every failure, including those already wrapped above, is wrapped again here, so the
			// cause chain names both the failing step and the set filter.
			throw new EvaluationException( "Couldn't perform set filtering.", ex );
		}

	}


	@Override
	public Collection<CalculationNode> getChildNodes() {
		List<CalculationNode> children = new ArrayList<CalculationNode>( 2 );
		children.add( iteration );
		children.add( operand );
		return children;
	}

	@Override
	public String printTree( String curIndent, String indentAdd ) {
		String msg = curIndent + "SetFilter\r\n"
		+ curIndent + indentAdd + "SetFilter iterator\r\n"
		+ iteration.printTree( curIndent + indentAdd + indentAdd, indentAdd )
		+ curIndent + indentAdd + "SetFilter operand\r\n"
		+ operand.printTree( curIndent + indentAdd + indentAdd, indentAdd );

		return msg;
	}

}
