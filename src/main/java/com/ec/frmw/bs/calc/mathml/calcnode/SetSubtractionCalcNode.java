package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

// Calculates set subtraction of any number of parameter entries, from left to right.
// Returns the set result, or throws if a subtraction fails
public class SetSubtractionCalcNode extends CalculationNodeBase {
	
	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {

		// The count is checked at evaluation time. One parameter fails instead of returning its
		// value.
		if( getParamCount() < 2 )
			throw new EvaluationException( "Set subtraction requires at least two parameters." );			

		// Folds from the left. For parameters A, B and C the result is (A − B) − C. Each parameter
		// is evaluated just before it is subtracted.
		CalculationValue res = getParamValue( 0, ctx, "set subtraction" );

		for( int i = 1; i < getParamCount(); i++ ) {
			CalculationValue v = getParamValue( i, ctx, "set subtraction" );

			try {
				res = CalculationValueHelper.setSubtract( res, v );
			} catch( Exception ex ) {
				// The parameter index in the message is 1-based.
				throw new EvaluationException( "Failed to do set subtraction between the current result and parameter " + ( i + 1 ) + " of " + getParamCount() + ".", ex );
			}
		}
		return res;
	}
}
