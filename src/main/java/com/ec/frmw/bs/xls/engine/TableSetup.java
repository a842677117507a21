package com.ec.frmw.bs.xls.engine;

import com.ec.frmw.bs.xls.common.IDynamicMapping;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Analyze mapping key properties (dimension count, set info) and calculate a {@link TableSetup} which describes
 * the potential table (with row, column and singleton sets).
 */
public class TableSetup {
	/** Row set names */
	protected List<String> rowSetNames = new ArrayList<String>();
	/** Column set names */
	protected List<String> colSetNames = new ArrayList<String>();
	/** Singleton (EXACT) set names */
	protected List<String> singletonSetNames = new ArrayList<String>();
	/** Set names for each dimension, null for scalar dimensions */
	protected List<String> keySets = new ArrayList<String>();
	/** Indicate if current key dimension is a singleton set or not */
	protected List<Boolean> singletonSetFlags = new ArrayList<Boolean>();
	/** Indicate if current key dimension is a row set or not */
	protected List<Boolean> rowSetFlags = new ArrayList<Boolean>();
	/** Indicate if current key dimension is a column set or not */
	protected List<Boolean> columnSetFlags = new ArrayList<Boolean>();
	/** Key values for all key dimensions, may be scalar values or set name */
	protected List<String> keyValues = new ArrayList<String>();
	
	/**
	 * Create new instance.
	 * @param keys the key values
	 * @throws WorkbookException
	 */
	public TableSetup(List<String> keys) throws WorkbookException {
		init(keys);
	}
	
	/**
	 * Create new instance.
	 * @param key the key value
	 * @throws WorkbookException
	 */
	public TableSetup(String key) throws WorkbookException {
		init(Arrays.asList(new String[]{key}));
	}
	
	/**
	 * Analyze key values and initialize key dimensions.
	 * @param keys the key values
	 * @throws WorkbookException
	 */
	private void init(List<String> keys) throws WorkbookException {

		// Copied so setKeyValue can replace entries, even when the single-key constructor passed a
		// fixed-size list.
		this.keyValues = new ArrayList<String>(keys);
		for(int i=0; i<keys.size(); i++) {
			String value = keys.get(i);
			
			String direction = getDirection(value);
			String setName = getSetName(value);

			// A key counts as a set only when both direction and name parse. Any other key is a
			// scalar dimension whose value is used as-is.
			if (direction != null && setName != null) {
				this.keySets.add(setName);
				// Names are appended in dimension order, and getTableLayout depends on that order.
				if ( "ROWS".equals(direction) ) {
					this.rowSetNames.add(setName);
					this.rowSetFlags.add(Boolean.TRUE);
					this.columnSetFlags.add(Boolean.FALSE);
					this.singletonSetFlags.add(Boolean.FALSE);
				} else if ( "COLUMNS".equals(direction) ) {
					this.colSetNames.add(setName);
					this.rowSetFlags.add(Boolean.FALSE);
					this.columnSetFlags.add(Boolean.TRUE);
					this.singletonSetFlags.add(Boolean.FALSE);
				} else if ( "EXACT".equals(direction)  ) {
					if ( setName.startsWith("(VER)") ) {
						throw new WorkbookException("Not allowed to use (VER) override with EXACT");
					} else {
						this.singletonSetNames.add(setName);
					}
					this.rowSetFlags.add(Boolean.FALSE);
					this.columnSetFlags.add(Boolean.FALSE);
					this.singletonSetFlags.add(Boolean.TRUE);
				}
			} else {
				this.keySets.add(null);
				this.rowSetFlags.add(Boolean.FALSE);
				this.columnSetFlags.add(Boolean.FALSE);
				this.singletonSetFlags.add(Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Get set direction (row sets, column sets, singleton set) from set area key value.
	 * @param key the set area key value
	 * @return direction ('ROWS', 'COLUMNS' or 'EXACT'), or null if bad format
	 */
	public static String getDirection(String key) {

		String direction = null;
			
		// In the key special case one enclosing character is dropped at each end, here and in
		// getSetName. Only the first ':' splits the key, so a set name may itself contain ':'.
		if( IDynamicMapping.SETKEY_PATTERN.matcher(key).matches() ) {
			// Key special case
			direction = key.substring(1, key.indexOf(":"));
		} else if( IDynamicMapping.SETSOURCE_PATTERN.matcher(key).matches() ) {
			// A matching key "ROWS:A" gives direction "ROWS" and, in getSetName, set name "A".
			direction = key.substring(0, key.indexOf(":"));
		}
		return direction;
	}
	/**
	 * Get set name from set area key value.
	 * @param key the set area key value
	 * @return name of set, or null if bad format
	 */
	public static String getSetName(String key) {
		
		String setName = null;
		
		if( IDynamicMapping.SETKEY_PATTERN.matcher(key).matches() ) {
			// Key special case
			setName = key.substring(key.indexOf(":") + 1, key.length() - 1);
		} else if( IDynamicMapping.SETSOURCE_PATTERN.matcher(key).matches() ) {
			setName = key.substring(key.indexOf(":") + 1, key.length());
		}
		return setName;
	}

	/**
	 * @return the row set names
	 */
	public List<String> getRowSetNames() {
		return this.rowSetNames;
	}
	
	/**
	 * @return the column set names
	 */
	public List<String> getColumnSetNames() {
		return this.colSetNames;
	}
	
	/**
	 * @return the singleton set names
	 */
	public List<String> getSingletonSetNames() {
		return this.singletonSetNames;
	}
	
	/**
	 * @return the key values
	 */
	public List<String> getKeyValues() {
		return this.keyValues;	
	}
	
	/**
	 * Set new key value at specified dimension.
	 * @param dim the key dimension
	 * @param value the new key value
	 */
	public void setKeyValue(int dim, String value) {
		// Only the stored value changes; the dimension keeps the set or scalar role found in init.
		// For a scalar dimension the new value appears on the next getTableLayout.
		this.keyValues.set(dim, value);
	}
	
	/**
	 * @return true if at least one row set
	 */
	public boolean hasRowSets() {
		return (rowSetNames.size() > 0);
	}
	
	/**
	 * @return true if at least one column set
	 */
	public boolean hasColumnSets() {
		return (colSetNames.size() > 0);
	}
	
	/**
	 * @return true if at least one singleton (EXACT) set
	 */
	public boolean hasSingletonSets() {
		return (singletonSetNames.size() > 0);
	}
	
	/**
	 * Calculate target table layout for current key dimensions.
	 * @param setCache named set provider (for set names)
	 * @return {@link ITableLayout} instance
	 * @throws WorkbookException
	 */
	public ITableLayout getTableLayout(ISetCache setCache) throws WorkbookException {
		List<List<String>> sets = new ArrayList<List<String>>();
		int dimCount = keyValues.size();
		int r=0, c=0, s=0;

		// r, c and s index the three name lists separately, and each advances only on a dimension
		// of its own kind. This relies on init having added the names in dimension order.
		for(int d=0; d<dimCount; d++) {
			List<String> set = null;
			if (rowSetFlags.get(d)) {
				set = setCache.getNamedSet(rowSetNames.get(r++));
			} else if (columnSetFlags.get(d)) {
				set = setCache.getNamedSet(colSetNames.get(c++));
			} else if (singletonSetFlags.get(d)) {
				// An EXACT set must resolve to exactly one element so that it adds no row or
				// column. Any other size throws, naming the set.
				set = setCache.getNamedSet(singletonSetNames.get(s));
				int size = set.size();
				if (size != 1) {
					throw new WorkbookException("Found set with " + size + " elements when exactly 1 was expected (setName='" + singletonSetNames.get(s) + "').");
				}
				s++;
			} else {
				// scalar
				set = new ArrayList<String>();
				set.add(keyValues.get(d));
			}
			sets.add(set);
		}
		return new TableLayout(dimCount, rowSetFlags, columnSetFlags, sets);
	}
	
	/**
	 * Check if mapping key dimension is a set dimension or a scalar value.
	 * @param k the key dimension, 0-based
	 * @return true if set dimension
	 */
	public boolean isSetKey(int k) {
		// True for any key that parsed to both a direction and a set name.
		return this.keySets.get(k) != null;
	}
	
	/**
	 * Describes potential table layout, with row and column sizes and concrete key entries.
	 */
	class TableLayout implements ITableLayout {

		/**
		 * Counts start at 1, so a layout with no row sets has one row and one with no column sets
		 * has one column.
		 */
		private int rowCount = 1; 
		private int columnCount = 1;
		private int dimCount = 0;
		private List<List<String>> sets = null;
		private int[] rowStride = null;
		private int[] columnStride = null;
		private int[] setSize = null;
		
		/**
		 * Create new instance.
		 * @param ndims number of dimensions in mapping key
		 * @param isRowSet set indicators per dimension
		 * @param isColSet set indicators per dimension
		 * @param setList List of Strings or named set List of Strings per dimension
		 */
		public TableLayout(int ndims, List<Boolean> isRowSet, List<Boolean> isColSet, List<List<String>> setList) {
			
			this.dimCount = ndims;

			this.rowStride = new int[this.dimCount];
			this.columnStride = new int[this.dimCount];
			this.setSize = new int[this.dimCount];
		
			this.sets = setList;
			this.rowCount = 1;
			this.columnCount = 1;	
			// Row and column counts are the products of their set sizes. An empty row or column
			// set makes the count 0, and expand then returns no entries.
			for(int d=0; d<ndims; d++) {
				if ( isRowSet.get(d) ) {
					this.setSize[d] = this.sets.get(d).size();
					this.rowCount *= this.setSize[d];
				} else if ( isColSet.get(d) ) {
					this.setSize[d] = this.sets.get(d).size();
					this.columnCount *= this.setSize[d];
				} else {
					this.setSize[d] = 1;
				}
			}
			
			int lastDim = this.dimCount - 1;
			int prevRowDim = -1;
			int prevColumnDim = -1;
			// Strides are built from the last dimension backwards. The last row set gets stride 1,
			// and each earlier row set gets the size times stride of the next row set after it;
			// columns work the same way. For example, row sets of size 2 at dim 0 and 3 at dim 2
			// give rowStride[2]=1 and rowStride[0]=3, so rows run 0..5. A dimension of the other
			// kind keeps stride 0 in that array and adds nothing.
			for(int d=lastDim; d>=0; d--) {
				if ( isRowSet.get(d) ) {
					this.rowStride[d] = (prevRowDim == -1) ? 1 : this.setSize[prevRowDim] * this.rowStride[prevRowDim];
					prevRowDim = d;
				} else if ( isColSet.get(d) ) {
					this.columnStride[d] = (prevColumnDim == -1) ? 1 : this.setSize[prevColumnDim] * this.columnStride[prevColumnDim];
					prevColumnDim = d;
				}
			}
		}

		/*
		 * @see com.ec.frmw.bs.xls.engine.ITableLayout#getColumnCount()
		 */	
		@Override
		public int getColumnCount() {
			return this.columnCount;
		}

		/*
		 * @see com.ec.frmw.bs.xls.engine.ITableLayout#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return this.rowCount;
		}

		/**
		 * Expand appropriate sets for current table layout. Number of rows is
		 * the product of all row set sizes. Number of columns is the product 
		 * of all column set sizes.
		 * 
		 * @return the expanded key values
		 */
		@Override
		public List<ITableEntry> expand() throws WorkbookException {
			
			List<ITableEntry> list = new ArrayList<ITableEntry>();

			int last = this.dimCount - 1;
			int cellCount = this.rowCount * this.columnCount;
			
			// Each cell index is read as a mixed-radix number with the last dimension varying
			// fastest. For example, with a row set of 2 at dim 0 and a column set of 3 at dim 1,
			// i=4 gives column 4%3=1 and then row (4/3)%2=1. Dimensions of size 1 always pick
			// element 0. When cellCount is 0 the loop never runs, so % and / never see a zero
			// size.
			for(int i=0; i<cellCount; i++) {
				TableEntry entry = new TableEntry(this.dimCount);
			    
				int pos = i;
				for(int d=last; d>=0; d--)  {
   					int ix = pos % this.setSize[d];
					entry.colIx += this.columnStride[d] * ix; 
					entry.rowIx += this.rowStride[d] * ix;
					entry.keys[d] = this.sets.get(d).get(ix);
					pos /= this.setSize[d];
				}
				list.add(entry);
			}
			return list;				
		}
	
	}

	/**
	 * Contains row and column offset and key values for atomic table element.
	 */
	class TableEntry implements ITableEntry  {
		private String[] keys = null;
		private int rowIx = 0;
		private int colIx = 0;
		
		/**
		 * Create new instance.
		 * @param ndims number of keys in mapping key
		 */
		public TableEntry(int ndims) {
			this.keys = new String[ndims];
		}
		/*
		 * @see com.ec.frmw.bs.xls.engine.ITableEntry#getColumnIndex()
		 */
		@Override
		public int getColumnIndex() {
			return this.colIx;
		}

		/*
		 * @see com.ec.frmw.bs.xls.engine.ITableEntry#getRowIndex()
		 */
		@Override
		public int getRowIndex() {
			return this.rowIx;
		}

		/*
		 * @see com.ec.frmw.bs.xls.engine.ITableEntry#getKeys()
		 */
		@Override
		public String[] getKeys() {
			return this.keys;
		}
	}


}
