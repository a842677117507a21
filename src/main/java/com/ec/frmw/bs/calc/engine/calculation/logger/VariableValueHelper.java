/*
 * Records variable values keyed by variable signature and subscript values, merges records made by
 * descendant calculations, and writes them as XML grouped per variable. Tag reduces a signature
 * and its subscripts to one string key, and equality and hashing use only that string, so a later
 * value for the same key replaces the earlier one. writeToOutput regroups the flat map by
 * signature, takes the name and dimension types from the signature text, then writes one value
 * element per stored tag.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VariableValueHelper {

	private static class Tag implements Comparable {
		String signature;
		CalculationValue[] subscripts;
		String hashKey;

		public Tag(String signature, CalculationValue[] subscripts) {
			this.signature = signature;
			this.subscripts = subscripts;
			this.hashKey = signature;
			for (int i = 0; i < subscripts.length; i++) {
				// For signature "Q[A,B]" and subscripts whose toString gives "x" and "y", the key
				// becomes "Q[A,B]¤x¤y".
				hashKey += "¤" + subscripts[i];
			}
		}

		@Override
		public boolean equals(Object obj) {
			Tag that = (Tag) obj;
			return (that != null && this.hashKey.equals(that.hashKey));
		}

		@Override
		public int hashCode() {
			return hashKey.hashCode();
		}

		@Override
		public int compareTo(Object obj) {
			Tag that = (Tag) obj;
			return hashKey.compareTo(that.hashKey);
		}
	}

	// map of variable values by variable name and subscript values
	private Map<Tag, CalculationValue> variableValueByTag = new HashMap<Tag, CalculationValue>();

	public VariableValueHelper() {
	}

	public void addValue(String varName, CalculationValue[] subscripts, CalculationValue value) throws CalculationException {
		variableValueByTag.put(new Tag(varName, subscripts), value);
	}

	// merge helper instance created by a descendant calculation
	public void mergeChildValues(VariableValueHelper childHelper) {
		// Child entries with equal keys overwrite those already held here.
		variableValueByTag.putAll(childHelper.variableValueByTag);
	}

	// regroup by signature and return
	private Map<String, Map<Tag, CalculationValue>> groupByVariableSignature() {
		// A TreeMap, so that variables are written in signature order.
		Map<String, Map<Tag, CalculationValue>> valuesBySignature = new TreeMap<String, Map<Tag, CalculationValue>>();

		for (Tag tag : variableValueByTag.keySet()) {
			if (!valuesBySignature.containsKey(tag.signature)) valuesBySignature.put(tag.signature, new HashMap<Tag, CalculationValue>());
			valuesBySignature.get(tag.signature).put(tag, variableValueByTag.get(tag));
		}

		return valuesBySignature;
	}

	// write to log manager
	public void writeToOutput(LogMgr mgr, String prefix, String rootTagName) throws IOException, CalculationException {

		mgr.write(prefix + "<" + rootTagName + ">\r\n");

		// regroup by signature
		Map<String, Map<Tag, CalculationValue>> valueMapBySignature = groupByVariableSignature();

		for (String signature : valueMapBySignature.keySet()) {

			String name = signature;
			String[] dims = new String[0];
			// Without both brackets, the whole signature is used as the name and no dim attributes
			// are written.
			if (name.indexOf('[') == -1 || name.indexOf(']') == -1) {
			} else {
				name = signature.substring(0, signature.indexOf('['));
				// For "Cost[WELL,PRODUCT]" this gives name "Cost" and dims WELL and PRODUCT, whose
				// labels are written as dim1 and dim2.
				dims = signature.substring(signature.indexOf('[') + 1, signature.indexOf(']')).split(",");
			}
			String attributes = "signature=\"" + signature + "\" name=\"" + name + "\"";
			for (int i = 0; i < dims.length; i++) {
				attributes += " dim" + (i + 1) + "=\"" + mgr.xmlEncode(mgr.objectTypeToLabel(dims[i])) + "\"";
			}

			mgr.write(prefix + "\t" + "<variable " + attributes + ">\r\n");

			// The inner map is a HashMap, so the values within one variable come out in no fixed
			// order.
			for (Tag tag : valueMapBySignature.get(signature).keySet()) {

				CalculationValue value = valueMapBySignature.get(signature).get(tag);

				mgr.write(prefix + "\t\t" + "<value");
				for (int i = 0; i < tag.subscripts.length; i++) {
					String key = CalculationValueHelper.toString(tag.subscripts[i].toScalarValue());
					mgr.write(" key" + (i + 1) + "=\"" + mgr.xmlEncode(key) + "\"");
					mgr.write(" lbl" + (i + 1) + "=\"" + mgr.xmlEncode(mgr.keyToLabel(tag.subscripts[i])) + "\"");
				}
				// A null value is still written, as an empty value attribute.
				if (value == null) {
					mgr.write(" value=\"\"");
				} else if (value instanceof ScalarValue) {
					mgr.write(" value=\"" + mgr.xmlEncode(value) + "\"");
					// A label is added only when the value is a database object key.
					if (mgr.isDbObjectKey(value)) {
						mgr.write(" label=\"" + mgr.xmlEncode(mgr.keyToLabel(value)) + "\"");
					}
				} else {
					// need to output # elements in set
					SetValue setValue = value.toSetValue();
					// A one-element set is written like a scalar; empty or larger sets become a
					// summary, so three elements give "{set with 3 elements}".
					if (setValue.getNumberOfValues() == 1) {
						ScalarValue scalarValue = value.toScalarValue();
						mgr.write(" value=\"" + mgr.xmlEncode(scalarValue) + "\"");
						if (mgr.isDbObjectKey(scalarValue)) {
							mgr.write(" label=\"" + mgr.xmlEncode(mgr.keyToLabel(scalarValue)) + "\"");
						}
					} else {
						String elms = "{set with " + value.toSetValue().getNumberOfValues() + " elements}";
						mgr.write(" value=\"" + mgr.xmlEncode(elms) + "\"");
					}
				}
				mgr.write("/>\r\n");

			}

			mgr.write(prefix + "\t" + "</variable>\r\n");

		}

		mgr.write(prefix + "</" + rootTagName + ">\r\n");

	}

}
