package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import org.apache.log4j.Logger;

/**
 * Class that represents the calculation of a lookup function. This is a kind of a functions call. 
 * 
 * <br>A lookup is executed using:
 * <ul>
 * <li>The index name
 * <li>The object/s to lookup the index for
 * </ul>
 * <br>eg. lookup(DUNS,dectozero[/CO]/orgCountry)
 * 
 * 
 */
public class LookupCalcNode extends FunctionCalcNodeBase {
  private Logger log = Logger.getLogger(this.getClass());

  /** Creates a lookup node.
   */
  public LookupCalcNode() {
    super("lookup");
  }
  
  /**
   * The lookup takes exactly two arguments and no subscripts.
   */
  @Override
  public void validate() throws CalculationException {
    validateSubscriptCount(0, 0);
    validateArgumentCount(2, 2);
  }

  /**
   * Evaluates this node. This will perform all actual calculation operations.
   * @param ctx The current interpreter context.
   * @throws CalculationException 
   */
  @Override
  public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
    CalculationValue res;
    
    try {
      // Both arguments are evaluated before the index name is converted, so a failure in the
      // second argument is reported first.
      CalculationValue v1 = getArgumentValue(0, ctx, fname);
      CalculationValue v2 = getArgumentValue(1, ctx, fname);
      
      String indexName=null;
      try
      {
        // The index name must reduce to a scalar before it is turned into a string.
        v1=v1.toScalarValue();
        indexName=CalculationValueHelper.toString(v1);
      }
      catch (Exception ex)
      {
        throw new EvaluationException("Couldn't convert index name (parameter 1 of 2) to a scalar string.", ex);
      }
      
      // The second argument is passed unchanged; it may be one object or several.
      res = ctx.objectCache.lookupIndex(indexName, v2);
      
    }
    catch (Exception ex) {
      // Also wraps the index-name exception above, so that message appears as the cause of this
      // one.
      throw new EvaluationException("Set lookup failed.", ex);
    }
    
    return res;
  }
}
