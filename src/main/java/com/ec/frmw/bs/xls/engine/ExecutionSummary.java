/*
 * Collects named sections of mapping statistics, counting either mapping types or transfer status
 * codes per section, and renders them as aligned text. Each add call appends one section name and
 * its count map at the same list position, and asString walks the two lists in parallel. The
 * longest section and property names seen across all sections set the padding, so call every add
 * method before asString for consistent alignment.
 */
package com.ec.frmw.bs.xls.engine;

import com.ec.frmw.bs.xls.common.IMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExecutionSummary {

	/**
	 * Extremes start at the opposite integer limits so the first name seen replaces them; with no
	 * sections the padding loops never run.
	 */
	private int maxSectionLen = Integer.MIN_VALUE;
	private int minSectionLen = Integer.MAX_VALUE;
	private int maxPropertyLen = Integer.MIN_VALUE;
	private int minPropertyLen = Integer.MAX_VALUE;

	/**
	 * Parallel to sectionCountByProperty: index i of each list belongs to the same section.
	 */
	private List<String> sectionNames = new ArrayList<String>();
	private List<Map<String, Integer>> sectionCountByProperty = new ArrayList<Map<String, Integer>>();

	public String asString() {

		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < sectionNames.size(); i++) {

			buf.append("====== " + sectionNames.get(i) + " ======");
			// Pads headers to a common width: with sections "A" and "Long", "A" gets 3 extra "="
			// so both header lines are equally long.
			for (int j = 0; j < maxSectionLen - sectionNames.get(i).length(); j++) {
				buf.append("=");
			}
			buf.append("\n");

			Map<String, Integer> countByProperty = sectionCountByProperty.get(i);
			// Properties come out in HashMap iteration order, not in the order they were first
			// counted.
			Iterator<String> it = countByProperty.keySet().iterator();
			while (it.hasNext()) {

				String property = it.next();
				int count = countByProperty.get(property);

				buf.append("      # " + property + ": ");
				// Spaces between the name and the count line the counts up in one column across
				// all sections.
				for (int j = 0; j < maxPropertyLen - property.length(); j++) {
					buf.append(" ");
				}

				buf.append(count);
				buf.append("\n");
			}

		}

		return buf.toString();
	}

	public void addMappingSection(String section, List<IMapping> mappings) {

		Map<String, Integer> countByMappingType = new HashMap<String, Integer>();
		// An empty list still adds the section, which prints as a header with no lines under it.
		for (int i = 0; i < mappings.size(); i++) {

			String mappingType = mappings.get(i).getMappingType();
			// A type seen for the first time starts at 0, so it ends at 1 after the increment.
			int count = 0;
			if (countByMappingType.containsKey(mappingType)) {
				count = countByMappingType.get(mappingType);
			}
			count++;
			countByMappingType.put(mappingType, count);
			maxPropertyLen = Math.max(maxPropertyLen, mappingType.length());
			minPropertyLen = Math.min(minPropertyLen, mappingType.length());
		}

		maxSectionLen = Math.max(maxSectionLen, section.length());
		minSectionLen = Math.min(minSectionLen, section.length());
		sectionNames.add(section);
		sectionCountByProperty.add(countByMappingType);
	}

	public void addTransferSection(String section, List<IMapping> mappings) {

		Map<String, Integer> countByTransferStatus = new HashMap<String, Integer>();
		for (int i = 0; i < mappings.size(); i++) {

			int status = mappings.get(i).getTransferStatus();
			// Numeric statuses are grouped by their status code string, so statuses that map to
			// the same code share one count.
			String code = IMapping.TransferStatus.toStatusCode(status);
			int count = 0;
			if (countByTransferStatus.containsKey(code)) {
				count = countByTransferStatus.get(code);
			}
			count++;
			countByTransferStatus.put(code, count);
			maxPropertyLen = Math.max(maxPropertyLen, code.length());
			minPropertyLen = Math.min(minPropertyLen, code.length());
		}

		maxSectionLen = Math.max(maxSectionLen, section.length());
		minSectionLen = Math.min(minSectionLen, section.length());
		sectionNames.add(section);
		sectionCountByProperty.add(countByTransferStatus);
	}
}
