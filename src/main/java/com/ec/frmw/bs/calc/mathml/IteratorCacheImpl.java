package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.IteratorCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.exception.ValueNotFoundException;

import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Cache for iterators.  Is used to keep track of all the iterator
 * values while we are executing a statement.
 *
 */
public class IteratorCacheImpl implements IteratorCache {
    
    /**
     * curValue is the value in the innermost scope. oldValues holds the values of outer scopes
     * with the same name and is created on first nesting.
     */
    private class IteratorData {
    	CalculationValue curValue = null;
    	Stack oldValues = null;
    }

	/**
	 * Provides access to a logging service.  
	 */
	private Logger log = Logger.getLogger(IteratorCacheImpl.class.getName());

	/**
	 * The iterators.  Maps name of iterator (String) onto its value
	 * (an IteratorData obj).
	 */
	HashMap iterators = new HashMap();

	/**
	 * Returns the current value of the specified iterator.
	 * @param name the name of the iterator
	 * @return the value
	 * @throws CalculationException if the iterator doesn't exist, or hasn't 
     * been initialized with a value.
	 */
	public CalculationValue getIteratorValue(String name) throws CalculationException {
		try {
            // Both failures are rethrown as EvaluationException with the original as cause, so
            // callers never see IdentifierNotFoundException or ValueNotFoundException directly.
            IteratorData id = (IteratorData)this.iterators.get(name);
            if (id == null) {
			    // iterator doesn't exist
			    throw new IdentifierNotFoundException("Iterator '"+name+"' doesn't exist.");
            }
            if (id.curValue == null) {
                // value hasn't been initialized yet
                throw new ValueNotFoundException("The iterator '"+name+"' has not been initialised with a value.");
            }
			return id.curValue;
		}
		catch (Exception ex) {
			throw new EvaluationException("Failed to retrieve the current value for iterator '"+name+"'.",ex);
		}
	}


	/**
	 * Sets the specified iterator.
	 * @param name the name of the iterator
	 * @param value the value to store for this iterator
	 * @throws CalculationException
	 */
	public void setIteratorValue(String name,CalculationValue value) throws CalculationException {
		try {
			// Refusing null keeps curValue == null meaning only "created but not yet set".
			if (value == null) {
				// don't allow the iterator to become null
				throw new EvaluationException("Can't set an iterator value to NULL.");
			}
            IteratorData id = (IteratorData)this.iterators.get(name);

			// setIteratorValue never creates an iterator, so createIterator must be called first.
			if (id == null) {
			    // iterator doesn't exist
			    throw new IdentifierNotFoundException("Couldn't find an iterator named '"+name+"'.");
			}
			else {
				// set iterator's value
                id.curValue = value;
			}
		}
		catch (Exception ex) {
			throw new EvaluationException("Failed to set iterator '"+name+"' = "+value,ex);
		}
	}

	/**
	 * Creates the specified iterator.
	 * @param name name of iterator to create.
	 */
	public void createIterator(String name) throws CalculationException {
		try {
            IteratorData id = (IteratorData)this.iterators.get(name);
            if (id == null) {
			    // iterator doesn't exist, create
				id = new IteratorData();
				this.iterators.put(name,id);
			} else {
				// iterator exists, save its current value for later restoration
				if (id.oldValues == null) {
					id.oldValues = new Stack();
				}
				// Re-creating an existing name nests it. Example: create x, set x=1, then create x
				// again (1 is pushed and x is unset). The first destroy restores 1 and the second
				// removes x. An unset current value is pushed as null and restored as unset.
				id.oldValues.push(id.curValue);
				id.curValue = null;
			}
		}
		catch (Exception ex) {
			throw new EvaluationException("Couldn't create a new iterator named '"+name+"'.",ex);
		}
	}

	/**
	 * Destroys the specified iterator.
	 * @param name iterator name
	 * @throws CalculationException
	 */
	public void destroyIterator(String name) throws CalculationException {
		try {
            IteratorData id = (IteratorData)this.iterators.get(name);
            // Destroying an unknown name does nothing.
            if (id != null) {
				if ((id.oldValues==null) || (id.oldValues.empty())) {
					this.iterators.remove(name);
				}
                else {
                	id.curValue = (CalculationValue)id.oldValues.pop();
                }
			}
		}
		catch (Exception ex) {
			throw new EvaluationException("Couldn't destroy the iterator named '"+name+"'.",ex);
		}
	}

}
