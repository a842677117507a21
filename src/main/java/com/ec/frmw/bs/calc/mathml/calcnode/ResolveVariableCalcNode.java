package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Models the conversion between a resource and a MathML-variable.
 *
 * Generates a Value for a specific resource using its ID (the name of the variable), and its ordinal 
 * with the iteration clauses if needed and possible.
 */
public class ResolveVariableCalcNode extends CalculationNodeBase {

	private String name;

	public ResolveVariableCalcNode( String name ) {
		this.name = name;
	}

	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
		try {
			// One value per parameter, evaluated in order. An unsubscripted variable gives an
			// empty array.
			CalculationValue[] subscriptValues = new CalculationValue[ getParamCount() ];
			for( int i = 0; i < subscriptValues.length; i++ ) {
				subscriptValues[ i ] = getParamValue( i, ctx, "variable lookup" );

				// The backwards-compatibility cast is applied to each subscript right after it is
				// evaluated, before the lookup uses it.
				if( CalcParameters.isVersioningBackwardsCompatibilityEnabled() ) {		
					// a single object set with multiple versions is converted if possible
					subscriptValues[ i ] = CalculationValueHelper.tryCastSingleObjectSetWithMultipleVersions( subscriptValues[ i ] );
				}
			}

			CalculationValue value = null;

			if( !ctx.inIsValid() ) {

				// Outside an isValid context, getVariableValue is used and any failure it raises
				// ends evaluation.
				value = ctx.variableCache.getVariableValue( name, subscriptValues );

			} else {

				// Inside an isValid context, a null lookup does not fail. It sets the null flag
				// and yields MISSING, so the isValid check can report the absence.
				value = ctx.variableCache.lookupVariableValue( name, subscriptValues );

				if( value == null ) {
					ctx.setNullFlag();
					value = MissingValue.MISSING;
				}

			}

			// Missing values are never logged as equation inputs.
			if( ctx.equationLogger != null && !( value instanceof MissingValue ) )
				ctx.equationLogger.addInputValue( name, subscriptValues, value );

			return value;

		} catch( Exception ex ) {
			// Every failure, including one raised while evaluating a subscript, is wrapped with
			// the variable name.
			throw new EvaluationException( "Couldn't resolve a value for the variable '" + name
					+ "'.", ex );
		}
	}

	public String getVariableName() {
		return name;
	}

	@Override
	public String toString() {
		return "Resolve variable '" + name + "'";
	}

}
