/*
 * Handles the LABEL and GOTO statements of an equation sequence by reading and writing the shared
 * interpreter context. LABEL records the label text against the current equation number in
 * ctx.labels. GOTO looks that number up and stores it in ctx.nextEquationNum, so a GOTO can only
 * jump to a label whose statement has already been evaluated. Both return null rather than a
 * value.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SpecialIdentifierCalcNode extends CalculationNode {

    /**
     * Node whose value, converted to a string, is the label text.
     */
    private CalculationNode labelValue = null;
    private String varName = null;
    /**
     * Kept only for getChildNodes; eval never evaluates them.
     */
    private CalculationNode[] subscripts = null;
    public SpecialIdentifierCalcNode( String varName, CalculationNode[] subscripts, CalculationNode label ) {
        this.varName = varName;
        this.labelValue = label;
        this.subscripts = subscripts;
    }

    @Override
    public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {

        if( varName.equalsIgnoreCase( "LABEL" ) ) {
            CalculationValue val = labelValue.eval( ctx );
            String label = CalculationValueHelper.toString( val );

            // register the label at the current equation number
            if( ctx.labels == null ) {
                ctx.labels = new HashMap<>();
            }
            // A label defined twice keeps the later equation number, since put replaces the
            // earlier entry.
            ctx.labels.put( label, new Integer( ctx.currentEquationNum ) );

        } else if( varName.equalsIgnoreCase( "GOTO" ) ) {
            CalculationValue val = labelValue.eval( ctx );
            String label = CalculationValueHelper.toString( val );
            // A null map means no LABEL has run yet, which is reported the same way as an unknown
            // label.
            Integer pos = ctx.labels == null ? null : (Integer)ctx.labels.get( label );
            if( pos == null ) {
                throw new EvaluationException( "Could not find label " + label );
            }
            ctx.nextEquationNum = pos.intValue();
        } else {
            throw new EvaluationException( "The variable name is unknown " + this.varName );
        }
        return null;
    }

    @Override
    public Collection getChildNodes() {
        // Lists the subscripts first and the label node last; the subscripts array must be
        // non-null.
        ArrayList children = new ArrayList( subscripts.length + 2 );
        for( int i = 0; i < subscripts.length; i++ ) {
            children.add( subscripts[ i ] );
        }
        children.add( labelValue );
        return children;
    }

    @Override
    public String printTree( String curIndent, String indentAdd ) {
        return curIndent + this.varName + "\r\n" + labelValue.printTree( curIndent + indentAdd, indentAdd );
    }

}
