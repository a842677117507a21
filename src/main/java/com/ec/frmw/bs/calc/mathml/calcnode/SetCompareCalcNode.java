/*
 * Compares exactly two parameters as sets and returns a BooleanValue. The operator string fixed at
 * construction selects which CalculationValueHelper test runs. The superset operators reuse the
 * subset test with the operands swapped, and the "pr" variants pass true for a proper relation.
 * The constructor accepts any non-null operator; an unknown one is rejected only when eval reaches
 * the final branch.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.BooleanValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;
import com.ec.frmw.bs.calc.mathml.exception.XMLFormatException;

// Checks set comparison
public class SetCompareCalcNode extends CalculationNodeBase {

	/**
	 * Comparison keyword such as "fulleq" or "overlap"; the constructor guarantees it is non-null.
	 */
	String operator;	

	public SetCompareCalcNode( String operator ) throws CalculationException {
		super();

		if( operator == null )
			throw new CompilationException( "SetCompareCalcNode only accepts non-NULL operators." );
		this.operator = operator;
	}

	@Override
	public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {

		if( getParamCount() != 2 )
			throw new EvaluationException( "Set comparison requires exactly two parameters." );

		boolean res = false;
		CalculationValue v1 = getParamValue( 0, ctx, "comparison" );
		CalculationValue v2 = getParamValue( 1, ctx, "comparison" );

		// if either parameter is a missing value, the comparison is false
		if( v1 instanceof MissingValue || v2 instanceof MissingValue ) {
			// A missing operand yields false for every operator, including overlap and the
			// superset forms, rather than an error.
			res = false;
		} else if( operator.equals( "fulleq" ) ) {
			// fulleq and classeq share setEquals and differ only in its third argument, true for
			// fulleq and false for classeq.
			res = CalculationValueHelper.setEquals( v1, v2, true );					
		} else if( operator.equals( "classeq" ) ) {
			res = CalculationValueHelper.setEquals( v1, v2, false );					
		} else if( operator.equals( "prsubset" ) ) {
			res = CalculationValueHelper.subset( v1, v2, true );
		} else if( operator.equals( "subset" ) ) {
			res = CalculationValueHelper.subset( v1, v2, false );
		} else if( operator.equals( "prsuperset" ) ) {
			// v1 is a proper superset of v2 exactly when v2 is a proper subset of v1, so the
			// arguments are reversed.
			res = CalculationValueHelper.subset( v2, v1, true );
		} else if( operator.equals( "superset" ) ) {
			res = CalculationValueHelper.subset( v2, v1, false );
		} else if( operator.equals( "overlap" ) ) {
			res = CalculationValueHelper.overlap( v1, v2 );

		} else {
			throw new XMLFormatException( "Unknown set comparison operator '" + operator + "'." );
		}

		return new BooleanValue( res );
	}

	@Override
	public String toString() {
		return "SetCompareCalcNode, operator is '" + this.operator + "'";
	}

}
