/*
 * Implements the "expand" function, which takes one argument. It turns the argument into a set and
 * builds a new set. Each VersionedObjectKey is replaced by all keys that the context's object
 * cache holds for the same plain object key. Every other value is copied into the new set as it
 * is.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.PlainObjectKey;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.calcvalue.VersionedObjectKey;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;

import java.util.Set;

public class ExpandCalcNode extends FunctionCalcNodeBase {
	
	public ExpandCalcNode() {
		super("expand");
	}
	
	public void validate() throws CalculationException {
		validateSubscriptCount(0,0);
		validateArgumentCount(1,1);
	}
	
	public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
		
		// Any failure is wrapped in one EvaluationException that names the function. This covers
		// argument evaluation, set conversion and cache lookup.
		try {
			CalculationValue v1 = getArgumentValue(0,ctx,fname);
			SetValue set = CalculationValueHelper.toSetOrNull(v1);
			
			SetValueImpl returnSet = new SetValueImpl();
			// The loop walks the list with grouped versions rather than asList. Each entry that is
			// a versioned key is expanded through its plain key.
			for (CalculationValue value : set.asListWithGroupedVersions()) {
				// only vkeys shall be expanded. For other values, simply copy them over.
				if (value instanceof VersionedObjectKey) {
					// get all versions for plain object key
					PlainObjectKey pkey = ((VersionedObjectKey) value).getPlainObjectKey();
					// The cache decides which versions come back. Only keys currently held in the
					// cache are added.
					Set<ScalarValue> set2 = ctx.getObjectCache().getCachedKeysByPlainKey(pkey);
					for (CalculationValue value2 : set2)
						returnSet.addValue(value2);
				} else {
					returnSet.addValue(value);
				}
			}
			
			return returnSet;
		} catch (Exception e) {
			throw new EvaluationException("Failed to evaluate " + fname + " function.", e);
		}
	}
}
