/*
 * Implements sortAsc and sortDesc, which reorder the values of an iteration clause by a value
 * computed for each of them and return those iteration values as a new set. The single subscript
 * supplies the iteration. For each of its values the iterator is bound in the context's iterator
 * cache and the single argument is evaluated, pairing the iteration value with its computed value
 * in a ListElement. The list is then sorted with SortComperator, and only the keys are copied into
 * the result; the function name fixes the direction at construction.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortCalcNode extends FunctionCalcNodeBase {

    /**
     * "ASC" or "DESC", derived from the function name; any other name fails the constructor.
     */
    private String order = null;

    public SortCalcNode( String fname ) throws CompilationException {
        super( fname );
        if( fname.equals( "sortAsc" ) ) {
            order = "ASC";
        } else if( fname.equals( "sortDesc" ) ) {
            order = "DESC";
        } else {
            throw new CompilationException( "Invalid sort function '" + fname + "'." );
        }
    }

    @Override
    public void validate() throws CalculationException {
        validateArgumentCount( 1, 1 );
        // Exactly one subscript, the iteration, and one argument, the sort value, are required.
        validateSubscriptCount( 1, 1 );
    }

    @Override
    public CalculationValue eval( InterpreterContext ctx ) throws CalculationException {
        try {
            // initialise iterator
            String itName;
            List<CalculationValue> keys;
            try {
                CalculationValue subValue = getSubscriptValue( 0, ctx, fname );
                IterationValue it = subValue.toIterationValue();
                
                // Iterations grouped by object are rejected; only version keys may be sorted.
                if( it.isGroupingVersions() )
                	throw new EvaluationException( "It is not allowed to sort object keys, use version keys instead." );

                itName = it.getIteratorName();
                keys = it.getIterationValues();
                // Created here and destroyed after the collection loop; the argument evaluated
                // below reads the current key through this iterator name.
                ctx.iteratorCache.createIterator( itName );
            } catch( Exception ex ) {
                throw new EvaluationException( "Failed to initialise iteration.", ex );
            }

            // perform iteration and collect values
            List<ListElement> list = new ArrayList<ListElement>();
            for( int i = 0; i < keys.size(); i++ ) {
                try {
                    CalculationValue curKey = keys.get( i );
                    ctx.iteratorCache.setIteratorValue( itName, curKey );

                    CalculationValue value = null;
                    // A failing evaluation is not fatal: the key is kept with a null value and
                    // ends up after every key that has a value.
                    try {
                        value = getArgumentValue( 0, ctx, fname );
                    } catch( Exception e ) {
                        value = null;
                    }
                    // Missing values are treated like failed ones, so both sort last.
                    if( value instanceof MissingValue ) {
                        value = null;
                    }
                    ListElement elm = new ListElement();
                    elm.key = curKey;
                    elm.value = value;
                    list.add( elm );
                } catch( Exception ex ) {
                	System.out.println( ex.getStackTrace() );
                    throw new EvaluationException( "Failed to read value", ex );
                }
            }
            ctx.iteratorCache.destroyIterator( itName );

            // Collections.sort is stable, so keys with equal values, and all keys without a value,
            // keep their iteration order.
            Collections.sort( list, new SortComperator( order ) );

            SetValueImpl newSet = new SetValueImpl();
            for( int i = 0; i < list.size(); i++ ) {
                newSet.addValue( list.get( i ).key );
            }
            return newSet;
        } catch( Exception e ) {
            throw new EvaluationException( "Failed to evaluate function " + fname, e );
        }
    }

    /**
     * Pairs an iteration key with the value it is sorted by; value is null when none could be
     * obtained.
     */
    class ListElement {

        public CalculationValue key;

        public CalculationValue value;

    }

    // Orders elements by value; elements without a value are placed last.
    class SortComperator implements Comparator<ListElement> {

        /**
         * False only for "desc" in any letter case; every other string sorts ascending.
         */
        private boolean ascending;

        /**
         * take care of ascending or descending order to sort only once.
         * 
         * @param order
         */
        public SortComperator( String order ) {
            if( order.equalsIgnoreCase( "desc" ) ) {
                ascending = false;
            } else {
                ascending = true;
            }
        }

        @Override
        public int compare( ListElement le1, ListElement le2 ) {
            int result = 0;

            CalculationValue val1 = le1.value;
            CalculationValue val2 = le2.value;

            // The null checks return before the negation below, so elements without a value stay
            // last in descending order too: values 3, missing and 1 under sortDesc come out as 3,
            // 1, missing.
            if( val1 == null && val2 == null ) { // reflexive
                return 0;
            } else if( val1 != null && val2 == null ) {
                return -1;
            } else if( val1 == null && val2 != null ) {
                return 1;
            }

            try {
                result = CalculationValueHelper.compare( val1, val2 );
            } catch( Exception e ) {
                // When compare throws for two values, their string forms are compared instead,
                // which orders text by character, so "10" sorts before "9".
                try {
                    String s1 = CalculationValueHelper.toString( val1 );
                    String s2 = CalculationValueHelper.toString( val2 );
                    result = s1.compareTo( s2 );
                } catch( Exception e1 ) {
                    // s1 or s2 are null and return of compareTo cannot be calculate,
                    // so result stay untouched at zero
                }
            }

            // Negating reverses the order for descending sorts; a zero result stays zero.
            if( ascending == false ) {
                result = -result;
            }

            return result;
        }

    }

}
