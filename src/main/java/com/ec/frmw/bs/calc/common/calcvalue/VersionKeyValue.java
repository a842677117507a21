/*
 * Key for one version of an object: id, object type and a Timespan lifetime. The keyCode
 * "[VER]id|type#start$end" is built once and drives equals, hashCode and compareTo. Validity
 * checks delegate to the Timespan. createFromKeyCode parses a keyCode back into a key. A single
 * version is grouped by wrapping it in a locked one-version MultiVersionKeyValue.
 */
package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VersionKeyValue extends ScalarValueBase implements VersionedObjectKey, Comparable<VersionKeyValue> {
	private String value = null;
	private Timespan lifetime = null;
	private StringValue objectKeyValue = null;
	private final String keyCode;
	/**
	 * Kept and copied by clone, but it is not part of keyCode, so equals and hashCode ignore it.
	 */
	private final boolean indirectObjectAccess;

    public VersionKeyValue(String value, String objectTypeCode, String fromIsoDay, String toIsoDay, boolean indirectObjectAccess) {
		super(objectTypeCode);
		this.value = value;
		objectKeyValue = new StringValue(value, objectTypeCode);
		lifetime = new Timespan(fromIsoDay, toIsoDay);
		// Built once from the lifetime's start and end; String.format writes a null as "null".
		keyCode = String.format("[VER]%s|%s#%s$%s", value, objectTypeCode, lifetime.getStart(), lifetime.getEnd());
		this.indirectObjectAccess = indirectObjectAccess;
	}
    
    public VersionKeyValue(String value, String objectTypeCode, String fromIsoDay, String toIsoDay) {
    	this(value, objectTypeCode, fromIsoDay, toIsoDay, false);
    }

    /**
     * Accepts a word-character id and type, then a single start and end, each either digits, T,
     * colon or hyphen, or the word null.
     */
    private static final Pattern keyCodePattern = Pattern.compile("\\A\\[VER\\](\\w+)\\|(\\w+)#([0-9T:-]+|null)\\$([0-9T:-]+|null)\\z");
	public static boolean isVersionKeyCode(String keyCode) {
		return keyCodePattern.matcher(keyCode).matches();
	}
	
	public static VersionKeyValue createFromKeyCode(String keyCode) {
		if (!isVersionKeyCode(keyCode)) {
			throw new IllegalArgumentException(keyCode + " is not a legal keyCode for VersionKeyValue.");
		}
		
		// Drops the five-character prefix and splits on |, # and $, giving id, type, start and
		// end.
		String[] tokens = keyCode.substring("[OBJ]".length()).split("[|#$]");
		String startDate = "null".equals(tokens[2]) ? null : tokens[2];
		String endDate = "null".equals(tokens[3]) ? null : tokens[3];
		VersionKeyValue vkey = new VersionKeyValue(tokens[0], tokens[1], startDate, endDate); 
		// The rebuilt keyCode must equal the input text exactly, or this throws.
		if (!vkey.keyCode().equals(keyCode)) {
			throw new IllegalStateException("keyCode of new VersionKeyValue doesn't match argument." + keyCode + " vs " + vkey.keyCode());
		}
		return vkey;
	}

	@Override
	public String toString() {
		// Example: "(WELL)'A1'$start$end".
		return objectKeyValue.toString() + "$" + lifetime.getStart() + "$" + lifetime.getEnd();
	}

	public boolean isValidOn(CalculationValue dateValue) throws CalculationException {
		return lifetime.isInside(dateValue);
	}

	public boolean isValidIn(String periodStart, String periodEnd) throws CalculationException {
		return lifetime.overlaps(periodStart, periodEnd);
	}

	public boolean isValidIn(Timespan period) throws CalculationException {
		return lifetime.overlaps(period);
	}

	@Override
	public StringValue getPlainObjectKey() {
		return objectKeyValue;
	}

	public boolean isIndirectObjectAccess() {
		return indirectObjectAccess;
	}
	
	public String getUnderlyingValue() {
		return value;
	}

	public Timespan getLifetime() {
		return lifetime;
	}
	
	@Override
	public int hashCode() {
		return keyCode().hashCode();
	}

	@Override
	public int compareTo(VersionKeyValue that) {
		// For the same id and type the shared prefix cancels out, so order follows the start text
		// and then the end; a "null" start sorts after any digit start, because 'n' comes after
		// the digits.
		return keyCode().compareTo(that.keyCode());
	}
	
	@Override
	public Object clone() {
		return new VersionKeyValue(value, getObjectType(), lifetime.getStart(), lifetime.getEnd(), indirectObjectAccess);
	}

	@Override
	public boolean equalsIgnoreType(Object obj) {
		if (obj instanceof VersionedObjectKey) {
			obj = ((VersionedObjectKey) obj).getPlainObjectKey();
		}
		if (obj instanceof StringValue)
			return value.equals(((StringValue) obj).value);
		else
			return false;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof VersionKeyValue) {
			VersionKeyValue that = (VersionKeyValue) object;
			// Equality is on keyCode alone.
			return keyCode().equals(that.keyCode());
		} else
			return false;
	}

	@Override
	public String keyCode() {
		return keyCode;
	}

	@Override
	public List<CalculationValue> asListWithGroupedVersions() {
		List<CalculationValue> list = new ArrayList<CalculationValue>();
		// The varargs constructor locks at once, so the wrapper is complete with this single
		// version.
		list.add(new MultiVersionKeyValue(this.value, this.m_ObjectType, this));
		return list;
	}
	@Override
	public boolean containsVersionedObjects() {
		return true;
	}

}
