/*
 * Flowchart calculation whose elements are registered by objectId and then wired together by key
 * with transitions. eval walks from the entry element, executing each element and following its
 * next element until that is null. Each element type enforces its own transition rules in
 * registerTransition, and Process only checks that both ends exist. Referenced sets and variables
 * are gathered from the elements' implementations, and the sets named by iterations are added to
 * the referenced sets.
 */
package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.exception.InvalidConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Process extends CalculationBase {
	private EntryElement entryElement;
	/**
	 * Keyed by objectId; an element added with an existing objectId replaces the earlier one.
	 */
	private Map<String, IProcessElement> elements;

	private  Logger log = Logger.getLogger(getClass().getName());


	/** -------------------------------------------------------------------------------
	 * The constructor for Process.
	 * @param objectId
	 * @param name
	 */
	public Process(
			String contextId,
			String objectId,
			String daytime,
			String code,
			String name,
			String scope,
			Map<String, String> logPrflParamOverrideValueByCode) {

		super(contextId, objectId, daytime, code, name, Type.PROCESS, scope, logPrflParamOverrideValueByCode);
		entryElement = null;
		elements = new HashMap<String, IProcessElement>();
	}



	public void addElement(IProcessElement element) throws CalculationException {
		if (log.isDebugEnabled()) {
			log.debug("Adding flowchart element " + element.getClass().getName() + ", objectId=" + element.getObjectId());
		}
		elements.put(element.getObjectId(), element);

		// If several entry elements are added, the last one becomes the start of the walk.
		if (element instanceof EntryElement) {
			entryElement = (EntryElement)element;
		}
	}


	/**
	 * Elements must be added first; a key not yet in the map fails here, before any transition is
	 * registered.
	 */
	public void addTransition(String fromElementKey, String toElementKey, String value) throws CalculationException {
		if (fromElementKey == null || fromElementKey.trim().length() == 0) {
			throw new InvalidConfigurationException("Cannot add transition without a from_element "+fromElementKey+".");
		} else if (toElementKey == null || toElementKey.trim().length() == 0) {
			throw new InvalidConfigurationException("Cannot add transition without a to_element "+fromElementKey+".");
		} else if (!elements.containsKey(fromElementKey)) {
			throw new InvalidConfigurationException("Cannot add transition from element "+fromElementKey+" to "+toElementKey+". Element "+fromElementKey+" is not in flowchart '"+objectId+"'");
		} else if (!elements.containsKey(toElementKey)) {
			throw new InvalidConfigurationException("Cannot add transition from element "+fromElementKey+" to "+toElementKey+". Element "+toElementKey+" is not in flowchart '"+objectId+"'");
		} else {
			IProcessElement fromElement = elements.get(fromElementKey);
			IProcessElement toElement = elements.get(toElementKey);

			// The source element applies its own rules; for example, a decision rejects a
			// duplicate value and an exit rejects any transition.
			fromElement.registerTransition(toElement, value);

			if (log.isDebugEnabled()) {
				log.debug("Adding flowchart transition with condition='" + value + "'. ");
				log.debug("FromElement=" + fromElement.getClass().getName() + ", objectId=" + fromElement.getObjectId());
				log.debug("ToElement=" + toElement.getClass().getName() + ", objectId=" + toElement.getObjectId());
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.CalculationBase#getReferencedSetNames()
	 */
	public Set<String> getReferencedSetNames() throws CalculationException {
		Set<String> setNames = new HashSet<String>();

		Iterator<String> it = elements.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			IProcessElement element = elements.get(key);

			if (element.hasImplementation()) {
				setNames.addAll(element.getImplementation().getReferencedSetNames());
			}

			// Sets named by element iterations count as referenced even when no implementation
			// uses them.
			List<ProcessElementIteration> iterations = element.getIterations();
			for (int i = 0; i < iterations.size(); i++) {
				setNames.add(iterations.get(i).getSetName());
			}
		}

		return setNames;
	}

	/* (non-Javadoc)
	 * @see com.ec.frmw.bs.calc.engine.calculation.process.CalculationBase#getReferencedVariableNamesRecursive()
	 */
	public Set<String> getReferencedVariableNamesRecursive() throws CalculationException {
		Set<String> variableNames = new HashSet<String>();

		Iterator<String> it = elements.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			IProcessElement element = elements.get(key);

			// Only implementations contribute here; iteration set names are collected only by
			// getReferencedSetNames.
			if (element.hasImplementation()) {
				variableNames.addAll(element.getImplementation().getReferencedVariableNamesRecursive());
			}
		}
		return variableNames;
	}




	/*
	 * Interface
	 * */
    protected void eval(ExecutionContext ctx) throws CalculationException {
        // Without an entry element nothing runs. A transition back to an earlier element runs it
        // again, so the walk ends only when some element reports no next element.
        IProcessElement currElement = entryElement;
        while (currElement != null) {
            currElement.execute(ctx);

            currElement = currElement.getNextElement();
        }
    }
}
