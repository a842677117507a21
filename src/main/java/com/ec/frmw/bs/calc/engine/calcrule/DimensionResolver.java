/*
 * Finds the position of the date dimension in an array of index values and returns it, or null
 * when no value qualifies. Each value is turned into a scalar, its object type is checked with
 * CalculationValueHelper, and the first qualifying position ends the scan.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.engine.exception.DataAccessException;

/**
 * A utility class that gives access to useful information derived from calculation object properties.
 */
public class DimensionResolver 
{
    public static Integer getDatedimension(CalculationValue[] indexValues, boolean subDayClass, boolean subDayCalculation)
    throws DataAccessException
    {
        // -1 means "not found yet" and also stops the loop as soon as a position is set.
        int dim = -1;
        for (int indexNo=0; indexNo < indexValues.length && dim < 0; indexNo++) 
        {
            try
            {
                CalculationValue indexValue = indexValues[indexNo];
                ScalarValue s = indexValue.toScalarValue();
                String objType = s.getObjectType();
                
                // Sub-daily calculations on sub-daily classes only accept SUB_DAY dimensions;
                // otherwise SUB_DAY dimensions are skipped.
                if (CalculationValueHelper.isDateObjectType(objType))
                {
                	// For example, with types [SUB_DAY, T], where T is another date type, a
                	// sub-daily calculation on a sub-daily class gives 0 and every other
                	// combination gives 1.
                	if (subDayCalculation && subDayClass)
                	{
						if ("SUB_DAY".equalsIgnoreCase(objType))
							dim = indexNo;
                	}
					else
					{
						if (!"SUB_DAY".equalsIgnoreCase(objType))
							dim = indexNo;
					}
				}
            }
            catch (Exception ex)
            {
                // Any failure while converting or inspecting a value, including a null entry, is
                // wrapped here.
                throw new DataAccessException("Failed to determine date dimension. ", ex);
            }
        }
        // An empty array, or one with no qualifying value, ends here with dim still at -1.
        if (dim == -1) 
        {
            return null;
        }
        else
        {
            return new Integer(dim);
        }
    }
}
