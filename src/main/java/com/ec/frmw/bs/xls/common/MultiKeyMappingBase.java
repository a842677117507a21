/*
 * Base for a mapping row whose key values sit in consecutive cells, starting at the first key
 * column. The constructor reads the source name and then calls refreshKeys, which rebuilds the
 * parallel keyValues and keyCells lists, so index n in one list matches index n in the other.
 * Helper methods filter these keys into external keys, GUIDs and set names.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Cell;
import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MultiKeyMappingBase extends DynamicMappingBase implements IMultiKeyMapping {
    protected List<Cell> keyCells = new ArrayList<Cell>();
    protected List<String> keyValues = new ArrayList<String>();
   
	protected MultiKeyMappingBase(Worksheet sheet, Row row, boolean isInputMapping, boolean isOutputMapping) {
		super(sheet, row, isInputMapping, isOutputMapping);
		if (row.get(IMapping.SOURCE_COLUMN) != null) {
			this.sourceName = MappingHelper.asString(row.get(IMapping.SOURCE_COLUMN).getStringValue());
		}		
		// Keys are loaded only after the superclass constructor has stored the row that
		// refreshKeys reads.
		refreshKeys();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when k is not below the number of keys loaded.
	 */
	public boolean isSetKey(int k) {
		return SETKEY_PATTERN.matcher(this.keyValues.get(k)).matches();
	}		
	
	// interface methods
	
	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public List<String> getKeyValues() {
		return keyValues;
	}

	@Override
	public List<Cell> getKeyCells() {
		return keyCells;
	}

    /**
     * Keeps list order and duplicates; only values in the {class:code} form are returned.
     */
    public List<String> getExternalKeys() {
        List<String> keyValues = this.getKeyValues();
        List<String> externalKeys = new ArrayList<String>();
        for (int i=0; i<keyValues.size(); i++) {
            String keyValue = keyValues.get(i);
            if (MappingHelper.isExternalKey(keyValue)) {
                externalKeys.add(keyValue);
            }
        }
        return externalKeys;
    }  
    
    public List<String> getGUIDKeys() {
        List<String> guidKeys = new ArrayList<String>();
        List<String> keyValues = this.getKeyValues();
        for (int i=0; i<keyValues.size(); i++) {
            String keyValue = keyValues.get(i);
            if (MappingHelper.isGUID(keyValue)) {
                guidKeys.add(keyValue);
            }
        }
        return guidKeys;
    }      
	
	@Override
	public Cell getKeyCell(int n) {
		return keyCells.get(n);
	}

	@Override
	public String getKeyValue(int n) {
		return keyValues.get(n);
	}

	public List<String> getKeys() {
		return keyValues;
	}
	
	/**
	 * Each name is the text between the first colon and the final character, so [ROWS:myStreams]
	 * gives myStreams, provided it matches the set-key pattern. Duplicate names collapse in the
	 * set.
	 */
	public Set<String> getKeySets() {
		Set<String> setNames = new HashSet<String>();
		for (int i=0; i<keyValues.size(); i++) {
			String keyValue = keyValues.get(i);
			if (IDynamicMapping.SETKEY_PATTERN.matcher(keyValue).matches()) {
				setNames.add(keyValue.substring(keyValue.indexOf(":")+1, keyValue.length()-1));
			}
		}
		return setNames;
	}
	
    @Override
    public void refreshKeys() {
        // Both lists are cleared and refilled together so their indices stay aligned.
        keyValues.clear();
        keyCells.clear();
        if (row.getLastCell() != null) {
            for (int c=IMapping.FIRSTKEY_COLUMN; c<=row.getLastCell().getColumn(); c++) {
                Cell cellX = row.get(c);
                String valueX = cellX.getStringValue();
                // The first empty cell ends the scan, so keys after a gap are ignored. Values in
                // the first two key columns, then an empty cell, then another value, yield two
                // keys.
                if ((valueX == null) || (valueX.length() == 0)) {
                    return;
                }
                keyValues.add(valueX);
                keyCells.add(cellX);
            }
        }    
    }

	@Override
	public String validate() {
		String errMsg = null;
		errMsg =  super.validate();
		return errMsg;
	}

}
