/*
 * Subtracts parameters from left to right through CalculationValueHelper, or negates a single
 * parameter; zero parameters are an error.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

// Calculates subtraction of any number of parameter entries from left to right,
// or the negation of a single parameter. Throws if a subtraction fails
public class SubtractionCalcNode extends CalculationNodeBase {
	
	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
		
		int paramCount = getParamCount();
		if( paramCount < 1 )
			throw new EvaluationException( "Subtraction requires at least one parameter." );			

		CalculationValue res;
		// With one parameter the result is its negation; failures from negate propagate without
		// the wrapping used for subtraction.
		if( paramCount == 1 ) {
			CalculationValue v1 = getParamValue( 0, ctx, "negation" );
			res = CalculationValueHelper.negate( v1 );
		} else {
			res = getParamValue( 0, ctx, "subtraction" );
			// Folds from the left, so parameters 10, 3 and 2 give (10 − 3) − 2 = 5; error messages
			// number parameters from 1.
			for( int i = 1; i < paramCount; i++ ) {
				CalculationValue v = getParamValue( i, ctx, "subtraction" );
				try {
					res = CalculationValueHelper.subtract( res, v );
				} catch( Exception ex ) {
					throw new EvaluationException( "Failed to do subtraction between the current result and parameter " + ( i + 1 ) + " of " + getParamCount() + ".", ex );
				}
			}
		}
		return res;
	}	
}
