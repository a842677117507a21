/*
 * Evaluates a MathML round call in one of three forms, chosen by argument count, and hands the
 * arithmetic to CalculationValueHelper.round. validate runs before eval and records the first
 * argument's variable name when that argument is a plain variable lookup. eval uses that name to
 * fetch the variable's default number of decimals from the context's variable cache whenever the
 * call does not supply a decimal count itself.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

public class RoundCalcNode extends FunctionCalcNodeBase {

	/**
	 * Name of the variable looked up by the first argument, or null when that argument is any
	 * other expression; only validate sets it.
	 */
	private String varName = null;

	public RoundCalcNode() {
		super( "round" );
	}

	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
		CalculationValue result = null;

		// With three arguments the value, number of decimals and rounding mode are all explicit,
		// so the variable cache is not consulted.
		if( getArgumentCount() == 3 ) {		
			// trinary round version, receiving number of decimals and the round mode
			CalculationValue value = getArgumentValue( 0, ctx, "round" );
			CalculationValue numDec = getArgumentValue( 1, ctx, "round" );
			CalculationValue roundMode = getArgumentValue( 2, ctx, "round" );

			try {
				result = CalculationValueHelper.round( value, numDec, roundMode );
			} catch( Exception ex ) {
				throw new EvaluationException( "Failed to evaluate trinary round with arguments " + value + ", " + numDec + ", " + roundMode + ".", ex );									
			}
		} else if( getArgumentCount() == 2 ) {

			// binary round version, receiving number of decimals or the round mode
			CalculationValue value = getArgumentValue( 0, ctx, "round" );
			CalculationValue arg = getArgumentValue( 1, ctx, "round" );

			// A string second argument is taken as a rounding mode, so the decimal count must come
			// from the variable's default precision; any other value is taken as the decimal
			// count.
			if( arg instanceof StringValue ) {			

				if( varName == null )
					throw new EvaluationException( "Expected variable lookup as first argument of binary round function when the second argument is a string, " + arg + "." );

				try {
					CalculationValue numDec = ctx.variableCache.getDefaultNumberOfDecimals( varName );
					result = CalculationValueHelper.round( value, numDec, arg );
				} catch( Exception ex ) {
					throw new EvaluationException( "Failed to evaluate default precision binary round with explicit rounding mode round. ", ex );					
				}
			} else {
				try {
					result = CalculationValueHelper.round( value, arg );
				} catch( Exception ex ) {
					throw new EvaluationException( "Failed to evaluate binary round. ", ex );					
				}
			}

		} else {

			// normal mode
			try {
				// Reached only with one argument after validate, so varName is non-null here,
				// because validate rejects a unary call whose argument is not a variable lookup.
				CalculationValue numDec = ctx.variableCache.getDefaultNumberOfDecimals( varName );
				CalculationValue value = getArgumentValue( 0, ctx, "round" );
				result = CalculationValueHelper.round( value, numDec );
			} catch( Exception ex ) {
				throw new EvaluationException( "Failed to evaluate unary round. ", ex );					
			}
		}

		return result;
	}

	@Override
	public void validate() throws CalculationException {
		validateSubscriptCount( 0, 0 );
		validateArgumentCount( 1, 3 );
		// Reset on every validation so that a name from an earlier argument tree does not linger.
		varName = null;

		int nargs = getArgumentCount();
		CalculationNode arg = getArgumentTree( 0 );
		if( arg instanceof ResolveVariableCalcNode ) {
			varName = ( (ResolveVariableCalcNode)arg ).getVariableName();
		}

		if( nargs == 1 && varName == null )
			throw new CompilationException( "Unary round requires the first argument to be a variable lookup." );
	}

}
