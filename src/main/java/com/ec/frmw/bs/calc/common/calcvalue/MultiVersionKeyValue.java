/*
 * Groups several versions of one object, all sharing the same plain key of id and type, into a
 * single scalar key. Versions are added first, then lockVersions sorts them, builds the keyCode
 * string and blocks further additions. Before locking, keyCode is null and the list is in
 * insertion order. SetValueImpl builds instances while grouping, and createFromKeyCode rebuilds
 * one from its keyCode. getVersionKeyValue does a binary search over the sorted versions to find
 * the one valid on a date.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class MultiVersionKeyValue extends ScalarValueBase implements VersionedObjectKey {
	private String objectId;
	private List<VersionKeyValue> versions;
	/**
	 * Cached lazily by hashCode, where 0 means not yet computed.
	 */
	private int hashcode;
	/**
	 * Set by lockVersions, after which addVersion throws.
	 */
	private boolean versionsLocked = false;
	private StringValue objectKey;
	/**
	 * Null until lockVersions has run.
	 */
	private String keyCode = null;

	public MultiVersionKeyValue(String objectId, String objectType) {
		super(objectType);
		this.objectId = objectId;
		objectKey = new StringValue(objectId, objectType);
		versions = new ArrayList<VersionKeyValue>();
		hashcode = 0;
	}

	/**
	 * Adds each given version and locks at once, so the instance is complete when the constructor
	 * returns.
	 */
	public MultiVersionKeyValue(String objectId, String objectType, VersionKeyValue... versions) {
		this(objectId, objectType);
		for (VersionKeyValue version : versions) {
			addVersion(version);
		}
		lockVersions();
	}

	public MultiVersionKeyValue(String objectId, String objectType, Collection<VersionKeyValue> versions) {
		this(objectId, objectType);
		for (VersionKeyValue version : versions) {
			addVersion(version);
		}
		lockVersions();
	}

	public void addVersion(VersionKeyValue version) {
		if (versionsLocked) {
			throw new IllegalStateException("Can't add versions of MultiVersionKeyValue after creation");
		}
		// Rejects a version whose plain key differs in id or in type, e.g. the same id under
		// another object type.
		if (!version.getPlainObjectKey().equals(objectKey)) {
			throw new IllegalStateException(String.format("Can't add version with different object key to MultiVersionKeyValue %s vs %s.", version.getPlainObjectKey(), objectKey));
		}
		versions.add(version);
	}

	public void lockVersions() {
		// Sorted by VersionKeyValue.compareTo, which compares keyCodes; with id and type equal,
		// this orders versions by their start text and then by end. getVersionKeyValue relies on
		// this order.
		Collections.sort(versions);
		StringBuilder sb = new StringBuilder(80 + versions.size() * 22);
		// Example: id A1, type WELL and two versions give "[OBJ]A1|WELL#s1$e1/s2$e2/", with a null
		// start or end written as "null".
		sb.append("[OBJ]").append(objectId).append('|').append(m_ObjectType).append('#');
		for (VersionKeyValue vkey : versions) {
			sb.append(vkey.getLifetime().getStart()).append('$').append(vkey.getLifetime().getEnd()).append('/');
		}
		keyCode = sb.toString();
		versionsLocked = true;
	}

	public boolean isVersionsLocked() {
		return versionsLocked;
	}

	public String getObjectId() {
		return objectId;
	}
	
	@Override
	public StringValue getPlainObjectKey() {
		return objectKey;
	}

	@Override
	public int getNumberOfValues() {
		return versions.size();
	}

	@Override
	public CalculationValue getValue(int num) {
		return versions.get(num);
	}

	/**
	 * Returns the internal list itself, the same one the keyCode and the search order were built
	 * from.
	 */
	public List<VersionKeyValue> getVersions() {
		return versions;
	}

	@Override
	public List<CalculationValue> asList() {
		return CalculationValueHelper.castList(versions);
	}

	@Override
	public List<CalculationValue> asListWithGroupedVersions() {
		// This object is already the grouped form, so the list holds only itself.
		List<CalculationValue> list = new ArrayList<CalculationValue>(1);
		list.add(this);
		return list;
	}

	@Override
	public int hashCode() {
		// Uses only type and id, so keys of one object with different version sets share a hash;
		// this fits equals, because equal keys have equal plain keys.
		if (hashcode == 0) {
			StringBuilder sb = new StringBuilder(72);
			sb.append(m_ObjectType).append(objectId);
			hashcode = sb.toString().hashCode();
		}
		return hashcode;
	}

	/**
	 * Compares the plain object keys, then the versions pairwise by position, so it relies on
	 * both lists being sorted by lockVersions.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MultiVersionKeyValue) {
			MultiVersionKeyValue that = (MultiVersionKeyValue) o;
			if (that.versions.size() != this.versions.size()) {
				return false;
			}
			if (!this.objectKey.equals(that.objectKey)) {
				return false;
			}
			for (int i = 0; i < versions.size(); ++i) {
				if (!this.versions.get(i).equals(that.versions.get(i))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean equalsIgnoreType(Object obj) {
		// Versioned keys are unwrapped to their plain key, and then only ids are compared,
		// ignoring type and versions.
		if (obj instanceof VersionedObjectKey) {
			obj = ((VersionedObjectKey) obj).getPlainObjectKey();
		}
		if (obj instanceof StringValue) {
			return objectId.equals(((StringValue) obj).value);
		} else {
			return false;
		}
	}

	@Override
	public String keyCode() {
		return keyCode;
	}
	
	/**
	 * Accepts word-character id and type, then zero or more "start$end/" pairs.
	 */
	private static final Pattern keyCodePattern = Pattern.compile("\\A\\[OBJ\\](\\w+)\\|(\\w+)#(([0-9T:-]+|null)\\$([0-9T:-]+|null)/)*\\z");
	public static boolean isMultiVersionKeyCode(String keyCode) {
		return keyCodePattern.matcher(keyCode).matches();
	}

	public static MultiVersionKeyValue createFromKeyCode(String keyCode) {
		if (!isMultiVersionKeyCode(keyCode)) {
			throw new IllegalArgumentException(keyCode + " is not a legal keyCode for MultiVersionKeyValue.");
		}

		// Splitting on |, # and / gives id, type and then one "start$end" token per version; split
		// drops the trailing empty string, so a code with no versions yields just two tokens.
		String[] tokens = keyCode.substring("[OBJ]".length()).split("[|#/]");
		String objectId = tokens[0];
		String objectType = tokens[1];
		MultiVersionKeyValue mvkey = new MultiVersionKeyValue(objectId, objectType);
		for (int i = 2; i < tokens.length; ++i) {
			String[] dates = tokens[i].split("\\$");
			String startDate = "null".equals(dates[0]) ? null : dates[0];
			String endDate = "null".equals(dates[1]) ? null : dates[1];
			mvkey.addVersion(new VersionKeyValue(objectId, objectType, startDate, endDate));
		}
		mvkey.lockVersions();
		// The rebuilt code must match the input exactly; e.g. versions listed out of sorted order
		// are reordered by lockVersions, the codes differ, and this throws.
		if (!mvkey.keyCode().equals(keyCode)) {
			throw new IllegalStateException("keyCode of new MultiVersionKeyValue doesn't match argument." + keyCode + " vs " + mvkey.keyCode());
		}
		return mvkey;
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// Produces "(TYPE)'id'" followed by "[version]" for each version.
		pw.printf("(%s)'%s'", m_ObjectType, objectId);
		for (VersionKeyValue version : versions) {
			pw.printf("[%s]", version.toString());
		}
		return sw.toString();
	}

	@Override
	public Object clone() {
		// Version references go straight into the new list without the addVersion checks, so both
		// keys share the same VersionKeyValue objects.
		MultiVersionKeyValue mvkey = new MultiVersionKeyValue(objectId, objectKey.getObjectType());
		for (VersionKeyValue vkey: versions) {
			mvkey.versions.add(vkey);
		}
		mvkey.lockVersions();
		return mvkey;
	}

	@Override
	public boolean containsVersionedObjects() {
		return true;
	}
	
	/**
	 * Returns null when there are no versions or none covers the date; the halving is only
	 * meaningful once lockVersions has sorted the list.
	 */
	public VersionKeyValue getVersionKeyValue(CalculationValue daytime) throws CalculationException {
		if(versions.isEmpty())
			return null;
		int low = 0;
		int high = versions.size() - 1;

		while (low <= high) {
			int mid = (low + high) >> 1;
			VersionKeyValue midKey = versions.get(mid);
			if (midKey.isValidOn(daytime))
				return midKey;
			// A version ending before the date means the match lies to the right; otherwise the
			// search continues to the left.
			if (midKey.getLifetime().endsBefore(daytime))
				low = mid + 1;
			else
				high = mid - 1;
		}
		return null; // key not found.
	}

}
