/*
 * Walks every combination of elements across the added sets, yielding one IteratorValueByName per
 * combination, with the last-added set varying fastest. All sets must be added before the first
 * hasNext or next, because the length and weights are computed once at that point.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class NestedProcessElementIterator implements Iterator<IteratorValueByName> {
	public int length = -1; // -1 means it is not yet set
	public int pos = -1;
	public int[] weight = null;

	private Map<String, List<CalculationValue>> setElementsBySetName = new HashMap<String, List<CalculationValue>>();
	private List<String> iteratorNames = new ArrayList<String>();
	private List<String> setNames = new ArrayList<String>();


	/** -------------------------------------------------------------------------------
	 * Adds an iteration to this iterator.
	 *
	 * @param iteratorName
	 * @param setName
	 * @param setElements
	 */
	public void addIteration(String iteratorName, String setName, List<CalculationValue> setElements) {
		// Elements are stored by set name, so adding the same set twice makes both entries use the
		// last list given.
		setElementsBySetName.put(setName, setElements);
		iteratorNames.add(iteratorName);
		setNames.add(setName);
	}


	/**
	 * Initialize the cursor vars.
	 * 
	 */
	private void initCursor() {
		// Weights work like place values. For example, sets of sizes 2 and 3 give weights 3 and 1
		// and a length of 6, and pos 4 yields indexes 4/3 = 1 and (4%3)/1 = 1. An empty set, or no
		// sets at all, gives a length of 0 and no values.
		length = (setNames.size()>0) ? 1 : 0;
		weight = new int[setNames.size()];

		for (int i = setNames.size()-1; i>=0; i--) {
			String setName = setNames.get(i);
			int setSize = setElementsBySetName.get(setName).size();

			weight[i] = length;
			length = length * setSize;
		}
	}


	/*
	 * Interface implementation
	 * */
	public boolean hasNext() {
		if (length == -1)
			initCursor();

		return length > 0 && pos+1 < length;
	}



	public IteratorValueByName next() {
		if (length == -1)
			initCursor();

		pos++;

		if (length > 0 && pos < length) {
			IteratorValueByName valueByIteratorName = new IteratorValueByName();

			int offset = pos;

			for (int i = 0; i < setNames.size(); i++) {
				String setName = setNames.get(i);
				CalculationValue value = setElementsBySetName.get(setName).get(offset/weight[i]);

				String iteratorName = iteratorNames.get(i);
				valueByIteratorName.put(iteratorName, value);

				offset = offset % weight[i];
			}

			return valueByIteratorName;
		} else {
			throw new NoSuchElementException();
		}
	}



	public void remove() {
		throw new UnsupportedOperationException();
	}

}
