package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

/**
 * Models the snapshot function
 *  
 * Takes as inputs the set over which the snapshot value has to be taken and 
 * the moment in time in which this snapshot has to be taken (daytime)
 * So it returns the value at the given daytime
 * 
 * So the variables in this class would be: 
 * The set over which the snapshot value has to be taken and a datetime value
 * 
 */
public class SnapshotCalcNode extends FunctionCalcNodeBase {

    public SnapshotCalcNode() {
        super( "snapshot" );
    }

    @Override
    public void validate() throws CalculationException {
        // No subscripts and exactly two arguments.
        validateSubscriptCount( 0, 0 );
        validateArgumentCount( 2, 2 );
    }

    @Override
    public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
        try {
        	// Argument 0 is the set and argument 1 is the daytime. The order matters to the
        	// helper.
        	CalculationValue set = getArgumentValue(0, ctx, this.fname);
        	CalculationValue daytime = getArgumentValue(1, ctx, this.fname);
        	return CalculationValueHelper.snapshot(set, daytime);
        } catch( Exception e ) {
            throw new EvaluationException( 
                    "Failed to evaluate function '" + fname + "'.", e );
        }
    }  

}
