/*
 * Collects named sets of calculation values, each with an object-type code, merges in sets
 * gathered by descendant calculations, and writes them all as one XML sets block through LogMgr.
 * The two maps are keyed by set name and are always filled together, so each name in one has its
 * entry in the other. Output is ordered by set name because the element map is a TreeMap.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.VersionKeyValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SetHelper {

	// set elements by set name
	private Map<String, List<CalculationValue>> setElementsBySetName = new TreeMap<String, List<CalculationValue>>();

	// object-type code by set name
	private Map<String, String> objectTypeCodeBySetName = new HashMap<String, String>();

	public SetHelper() {
	}

	// adds a set to log statistics
	public void addSet(String name, String objectTypeCode, List<CalculationValue> elements) throws CalculationException {
		// Storing under a name that is already held replaces both the earlier elements and the
		// earlier object-type code.
		setElementsBySetName.put(name, elements);
		objectTypeCodeBySetName.put(name, objectTypeCode);
	}

	// merge helper instance created by a descendant calculation
	public void mergeChildValues(SetHelper childHelper) {
		// A child set with the same name as one held here overwrites it, elements and type code
		// alike.
		setElementsBySetName.putAll(childHelper.setElementsBySetName);
		objectTypeCodeBySetName.putAll(childHelper.objectTypeCodeBySetName);
	}

	// write to log manager
	public void writeToOutput(LogMgr mgr, String prefix) throws IOException, CalculationException {

		mgr.write(prefix + "<sets>\r\n");

		for (String setName : setElementsBySetName.keySet()) {

			List<CalculationValue> setElements = setElementsBySetName.get(setName);
			String objectTypeCode = objectTypeCodeBySetName.get(setName);
			// A label is looked up only for a non-blank code; a null code or a whitespace-only
			// code such as "  " gives an empty label.
			String objectTypeLabel = (objectTypeCode != null && objectTypeCode.trim().length() > 0) ? mgr.objectTypeToLabel(objectTypeCode) : "";
			mgr.write(prefix + "\t" + "<set" + " name=\"" + mgr.xmlEncode((setName == null) ? "" : setName) + "\"" + " object-type=\""
					+ mgr.xmlEncode((objectTypeCode == null) ? "" : objectTypeCode) + "\"" + " object-type-label=\"" + mgr.xmlEncode(objectTypeLabel) + "\"" + " element-count=\""
					+ setElements.size() + "\"" + ">\r\n");

			// list all the elements in the set
			for (CalculationValue key : setElements) {

				// get the version-key aspect
				String versionDate = "";
				// Only version keys carry a date; for any other value the empty string is passed
				// to encodeDate.
				if (key instanceof VersionKeyValue) versionDate = ((VersionKeyValue) key).getLifetime().getStart();

				// write the key and version
				mgr.write(new StringBuilder().append(prefix).append("\t\t").append("<member-ref").append(" key=\"").append(mgr.xmlEncode(key)).append("\"").append(" label=\"").append(mgr.xmlEncode(mgr.keyToLabel(key)))
						.append("\"").append(" version=\"").append(mgr.encodeDate(versionDate, true)).append("\"").append("/>\r\n").toString());
			}

			// end of list of set members
			mgr.write(prefix + "\t" + "</set>\r\n");

		}

		mgr.write(prefix + "</sets>\r\n");

	}

}
