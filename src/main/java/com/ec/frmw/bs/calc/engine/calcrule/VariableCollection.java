/*
 * Keeps the variables of one calculation over a fixed timespan as a VariableCache: global
 * variables enter through addVariable, local ones through mergeLocalVariable, and values sit in
 * nested HashMaps with one level per dimension. lookupVariableValue checks and casts the indexes,
 * then loads data lazily through the DataAccessHandler, either the whole timespan once or a single
 * index set dated outside it. It returns the unsampled value, or else the sample valid at the
 * index daytime. setSampleVariableValue stores samples without their date dimensions, under the
 * sample daytime. keySet lists next-dimension keys, and dataClassVariables maps data class names
 * to variable names.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.Timespan;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.DateValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.NullValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.StringValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;
import com.ec.frmw.bs.calc.engine.calcrule.dataaccess.DataAccessHandler;
import com.ec.frmw.bs.calc.engine.calcrule.dataaccess.DataClass;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;
import com.ec.frmw.bs.calc.mathml.exception.ValueNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VariableCollection implements VariableCache
{
	/**
	 * Key is the variable name (the signature for local variables).
	 */
	private HashMap variables = new HashMap();
	
	/**
	 * Keys of out-of-period index sets already fetched in lookupVariableValue, built as the
	 * variable name followed by its indexes up to the daytime dimension; membership stops the same
	 * set from being fetched again.
	 */
	private HashSet fetchedOutOfPeriodKeys = new HashSet();
	
	/**
	 * Built from the constructor's from and to dates; it decides whether an index date is in
	 * period and gives the range passed to every full readData call.
	 */
	private Timespan timespan;
	private DataAccessHandler dataAccessHandler;
	
	//Key is className, values are List of variableNames
	private HashMap dataClassVariables = new HashMap();

	
	private Logger log = Logger.getLogger(getClass());
	
	/**
	 * Used only when an index is cast to a SUB_DAY dimension in lookupVariableValue and keySet.
	 */
	private CalculationDaytimeHelper daytimeHelper = null; 
	
	// The calculation period of day or week or month ...
	private String calculationPeriod;
    /**
     * Every value returned by lookupVariableValue is touched here, and its validate mode decides
     * whether a NullValue is handed out as MISSING.
     */
    private RecordCache recordCache = null;
	
	/**
	 * Only stores its arguments; no data is read until a variable is first looked up or its keys
	 * are listed.
	 */
	public VariableCollection(DataAccessHandler dataAccessHandler, String fromDate, String toDate, String calculationPeriod, RecordCache recordCache, CalculationDaytimeHelper daytimeHelper)
	{
		this.timespan = new Timespan(fromDate, toDate);
		this.dataAccessHandler = dataAccessHandler;
		this.daytimeHelper = daytimeHelper;
		this.calculationPeriod =  calculationPeriod;
	    this.recordCache = recordCache;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Methods implemented below this line from the VariableCache interface
	//////////////////////////////////////////////////////////////////////////////////
	
	public String[] getDimensionObjectTypes(String name) throws CalculationException
    {
		// The name must be registered: the result of the map lookup is used without a null check.
		CalculationVariable t = (CalculationVariable) variables.get(name);
		return t.getDimensionObjectTypes();
    }
	
	
	/**
	 * Same lookup as lookupVariableValue, but a null result becomes a ValueNotFoundException whose
	 * message lists the scalar forms of the indexes.
	 */
	public CalculationValue getVariableValue(String name, CalculationValue[] indexes) throws CalculationException
	{
		CalculationValue value = lookupVariableValue(name, indexes);
		// A null comes back when the entry found is itself null, such as an unset variable without
		// dimensions; index combinations with nothing stored give MISSING or a sample instead, so
		// they do not reach this exception.
		if (value == null)
		{
			String message = "Access to invalid variable value "+name+"[";
			for (int d = 0; d < indexes.length; d++)
				message += (d > 0 ? ", " : "") + indexes[d].toScalarValue();
			message += "]=<null>.";
			throw new ValueNotFoundException(message);
		} 
		else return value;
	}

	/**
	 * Every failure inside, including an unknown name, a wrong index count or a failed cast, is
	 * caught at the end and rethrown as a ValueNotFoundException with the original as cause, so
	 * callers see only that type.
	 */
	public CalculationValue lookupVariableValue(String name, CalculationValue[] indexes) throws CalculationException
	{
	    // Retrieves the value for the given indexes from the unsampled or sampled values.
	    // Unlike getVariableValue, a null value is returned instead of causing an exception.
		try
		{
			CalculationVariableImpl vd = (CalculationVariableImpl) variables.get(name);
			if (vd == null) throw new IdentifierNotFoundException("Can't get value of unknown variable '" + name + "'.");
			
			// For the count check a null array counts as zero indexes; the number must equal the
			// declared dimension count exactly.
			int numIndexes = (indexes == null ? 0 : indexes.length);
			int numVarIndexes = (vd.getDimensionObjectTypes() == null ? 0 : vd.getDimensionObjectTypes().length);
			if (numIndexes != numVarIndexes)
			{
				throw new IdentifierNotFoundException("Can't find variable named '" + vd.getName() + "' with " + numIndexes + " subscripts.");
			}
			else
			{
				ScalarValue scalarIndexes[] = new ScalarValue[indexes.length];
				for (int dim = 0; dim < indexes.length; dim++)
				{
					scalarIndexes[dim] = indexes[dim].toScalarValue();
					
					// LITERAL( dimensions are keyed by a STRING value of the index text, the same
					// conversion setVariableValue applies when storing, so the map lookup below
					// can match.
					if (vd.getDimensionObjectTypes()[dim].startsWith("LITERAL("))
					scalarIndexes[dim] = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(scalarIndexes[dim]), "STRING", null).toScalarValue();
					
					String objType = scalarIndexes[dim].getObjectType();
					String varObjType = vd.getDimensionObjectTypes()[dim];
					
					// An index without object type matches only an empty declared type; otherwise
					// it falls to the checks below.
					if (objType == null) objType = "";
					
					if (!varObjType.startsWith("LITERAL(") && !objType.equals(varObjType))
					{
						// Two different date object types are accepted if the index can be cast;
						// the cast result is not assigned, so only a failure has an effect here.
						if (CalculationValueHelper.isDateObjectType(varObjType) && CalculationValueHelper.isDateObjectType(objType))
						{
						    try
							{
						        // SUB_DAY casts go through toSubDate with the daytime helper, all
						        // other date types through toDate with the target type.
						        if ("SUB_DAY".equalsIgnoreCase(varObjType))
								    CalculationValueHelper.toSubDate(scalarIndexes[dim], this.daytimeHelper);
						        else
								    CalculationValueHelper.toDate(scalarIndexes[dim], varObjType);
							}
							catch (Exception ex)
							{
								throw new ValueCastException(	"Failed to auto-cast index for dimension "
																	+ dim 
																	+ " with value " 
																	+ scalarIndexes[dim] 
																	+ " to object type "
																	+ varObjType 
																	+ ".",
																ex);
							}
						}
						else
						{
							// A mismatch involving a non-date type is never cast; the lookup
							// fails.
							throw new ValueCastException(	"Wrong object type for variable '"
															+ vd.getName()
															+ " dimension "
															+ dim
															+ ", found '"
															+ objType
															+ "' where expecting '"
															+ varObjType
															+ "'.");
						}
					}
				}
				boolean outOfPeriod = false;
				// DimensionResolver picks which index holds the date to test against the timespan,
				// given whether the variable's class and the calculation are subdaily; null means
				// no date is tested and the access counts as in period.
				Integer activeDateDimension = DimensionResolver.getDatedimension(scalarIndexes, vd.isSubDailyClass(), dataAccessHandler.isSubDailyCalculation());
				if(activeDateDimension != null){
					for (int i = 0; i < scalarIndexes.length; i++) {
						// Local variables are never out of period. Only the index at the active
						// date dimension is tested, so outOfPeriod reflects that single date.
						if (!vd.localVar) {
							// Call isInside() to see if this value is under ValidTime constraint
							if(i <= activeDateDimension.intValue())
								if (i == activeDateDimension.intValue())
									outOfPeriod = !timespan.isInside(CalculationValueHelper.toString(scalarIndexes[i]));
						}
					}
				}	
			
				// Read data if appropriate
				if (!vd.isDataRead() && vd.isReadable() && !outOfPeriod)
				{
				    // First in-period access to a readable variable not yet read loads it for the
				    // whole timespan; the handler receives this collection, so it can store what
				    // it reads.
				    dataAccessHandler.readData(this, timespan.getStart(), timespan.getEnd(), name);
				}
				else if (outOfPeriod)
				{
					// An index date outside the timespan fetches just this index set, whatever the
					// readable and read flags say. The key is the name plus the indexes through
					// daytimeDim: dims [OBJ, DAY, X] with daytimeDim 1 give name+obj+day, so all
					// values of X share one fetch. A subdaily variable leaves out its production
					// day, and daytimeDim -1 leaves the name alone.
					String outOfPeriodKey;
					outOfPeriodKey = vd.getName();
					for(int i = 0; i <= vd.daytimeDim; i++)
					{
					    // The production day dimension of a subdaily variable is not part of the key
					    if (vd.isSubDaily && i == vd.productionDayDim) 
					        continue;
						outOfPeriodKey+=scalarIndexes[i];
					}
					// Each key is fetched at most once per collection; the set is never cleared.
					if(!fetchedOutOfPeriodKeys.contains(outOfPeriodKey)){
						dataAccessHandler.readDataValues(vd.getName(), scalarIndexes, this);
						fetchedOutOfPeriodKeys.add(outOfPeriodKey);
					}
				}
				
				// Stays MISSING when the combination is absent and the variable is neither local
				// nor sampled.
				CalculationValue retValue = MissingValue.MISSING;
				int dim = 0;
				Object value = vd.getUnsampledValues();		
				// Descends one HashMap level per index. A missing key stops the walk early,
				// leaving dim below the index count; for a variable without dimensions the loop
				// does not run and value is the stored value itself.
				for (dim = 0; dim < scalarIndexes.length && value != null; dim++)
				{
					CalculationValue ix = scalarIndexes[dim];
					
					if (vd.dimensionObjectTypes[dim].startsWith("LITERAL("))
					{
						ix = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(ix), "STRING", null).toScalarValue();
					}
					
					if (!((HashMap) value).containsKey(ix))
					{
						break;
					}
					value = ((HashMap) value).get(ix);
				}
				// True when every index matched a key, or when there are no indexes at all.
				boolean indexCombinationExists = (dim == scalarIndexes.length); 
				
				// A local variable whose storage or stored entry is null yields MISSING rather
				// than null.
				if (vd.localVar && value == null)
				{
					retValue = MissingValue.MISSING;
				}
				else if (indexCombinationExists)
				{
					// With no indexes this is the whole unsampledValues object, which can be null.
					retValue = (CalculationValue) value;

				}
				else if (vd.isSampled())
				{
					// No unsampled entry: a sampled variable falls back to the sample valid at the
					// index daytime.
					retValue = retrieveSampleValue(scalarIndexes,vd.getSampledValues(), vd.isSubDailyClass());
				}

				// Touched before the validate-mode conversion, so the cache sees the value as
				// found, NullValue included.
				recordCache.touch(retValue, RecordCache.VARIABLE);
    			
				//Convert the retValue to MISSING if it is a NUllValue in validate mode.
		        if (retValue!=null && retValue instanceof NullValue && recordCache.isInValidateMode())
		        {
			        // In validate mode callers get MISSING instead of a NullValue.
			        retValue = MissingValue.MISSING;
		        }        				
		        				
				
				return retValue;
			}
		}
		catch (Exception ex)
		{
			// The message uses the raw indexes' string forms, not their scalar forms as
			// getVariableValue does.
			String msg = "Failed to retrieve a value for variable " + name+ "[";
			if (indexes != null)
			{
				for (int i = 0; i < indexes.length; i++)
				{
					if (i > 0) msg += ", ";
					msg += ""+indexes[i];
				}
			}
			msg += "].";
			throw new ValueNotFoundException(msg, ex);
		}
	}	
	
	/*
	 * Retrieve the sample value for the indexes and valueMap parameters. 
	 */
	private CalculationValue retrieveSampleValue(CalculationValue[] indexes, Object valueMap, boolean isSubDaily) throws CalculationException
	{
		// Splits the indexes into the object keys that form the sampled map path and one daytime
		// string, walks the path, then picks the sample key at or just before that daytime and
		// accepts it only if its validity range covers the daytime. Indexes arrive already
		// converted by lookupVariableValue.
		String daytime = null;
		List objectKeys = new Vector();
		CalculationValue valueRetrieved = MissingValue.MISSING;

		// Identify the sampled daytime index 
		// and put the remaining indexes in the objectKeys list.
		for (int dim = 0; dim < indexes.length; dim++)
		{
			// If more than one date index qualifies, the later one overwrites daytime.
			ScalarValue indexValue = indexes[dim].toScalarValue();
			
			String objType = indexValue.getObjectType();
			
			// Non-date indexes keep their order and make up the path, matching how
			// setSampleVariableValue stores them.
			if (!CalculationValueHelper.isDateObjectType(objType))
			{
				objectKeys.add(indexes[dim]); 
			}
            else if (!isSubDaily || "SUB_DAY".equalsIgnoreCase(objType))
			{	
			    /**
			     *  We need to pick the daytime value from
			     * - a date dimension of a non-subdaily class
			     * - a SUB_DAY dimension of a subdaily class
			     */ 
			    daytime = ((DateValue)indexes[dim]).getUnderlyingValue();
			}
		}
	
		// Get the map where the sampled value is supposed to reside.
		HashMap currentMap = (HashMap)valueMap;
		// A missing level makes currentMap null, the remaining keys are skipped and the result
		// stays MISSING.
		for (int objectDim = 0; objectDim < objectKeys.size(); objectDim++)
		{
			if (currentMap != null)
			{
				CalculationValue currentIndex = (CalculationValue)objectKeys.get(objectDim);
				currentMap = (HashMap)currentMap.get(currentIndex);
			}
		}

		if (currentMap != null)
		{
			// The leaf map is keyed by sample daytime strings, so ordering is by string
			// comparison. headSet holds keys before daytime and tailSet keys at or after it; keys
			// A and C with daytime B give head {A} and tail {C}.
			SortedSet keys = new TreeSet(currentMap.keySet()); 
			SortedSet head = keys.headSet(daytime);
			SortedSet tail = keys.tailSet(daytime);
			String sampleDaytime = null;
			// Find the sample value - set the valueRetrieved if a sampled value is found.
			if ((!head.isEmpty()) || (!tail.isEmpty()))
			{
				// An exact key match wins, otherwise the latest earlier key. In the example C is
				// not B, so A is chosen; daytime C chooses C itself; a daytime before every key
				// chooses nothing.
				if (!head.isEmpty() && (tail.isEmpty() || !tail.first().equals(daytime)))
				{
					sampleDaytime = (String)head.last();
				}
				else if (!tail.isEmpty() && tail.first().equals(daytime))
				{
					sampleDaytime = (String)tail.first();
				}
			}
			if (sampleDaytime != null)
			{
				ValueHolder vh = (ValueHolder)currentMap.get(sampleDaytime);
				// The chosen sample counts only if validFrom <= daytime and validTo is null or
				// after it; the end is exclusive, so a sample valid from A to B does not cover
				// daytime B.
				if (vh != null 
					&& vh.validFrom.compareTo(daytime) <= 0 
					&& (vh.validTo == null || vh.validTo.compareTo(daytime) > 0))
				{
					valueRetrieved = vh.value;
				}
			}
		}
		return valueRetrieved;
	}
	
	
	/**
	 * Stores an unsampled value after the same count and object type checks as the lookup. Setting
	 * MISSING only overwrites an entry that already exists, while any other value creates the
	 * missing map levels on the way.
	 */
	public void setVariableValue(String name, CalculationValue[] indexes, CalculationValue newValue) throws CalculationException
	{
		CalculationVariableImpl vd = (CalculationVariableImpl) variables.get(name);
		if (vd == null) throw new IdentifierNotFoundException("Variable '" + name + "' not found");
		
		int numIndexes = (indexes == null ? 0 : indexes.length);
		int numVarIndexes = (vd.dimensionObjectTypes == null ? 0 : vd.dimensionObjectTypes.length);
		if (numIndexes != numVarIndexes)
		{
			throw new IdentifierNotFoundException("Can't find variable named '" + name + "' with " + numIndexes + " subscripts.");
		}
		else if (numIndexes == 0)
		{
			// Without dimensions the value replaces the whole unsampledValues object.
			vd.unsampledValues = newValue;
			return;
		}
		else
		{
			for (int dim = 0; dim < indexes.length; dim++)
			{
				ScalarValue indexValue = indexes[dim].toScalarValue();
				
				String objType = indexValue.getObjectType();
				String varObjType = vd.dimensionObjectTypes[dim];
				
				if (objType == null) objType = "";
				
				if (!varObjType.startsWith("LITERAL(") && !objType.equals(varObjType))
				{
					// Unlike the lookup, a declared date type accepts any index type that toDate
					// can cast, and SUB_DAY also goes through toDate here; as there, the cast
					// result is not assigned.
					if (CalculationValueHelper.isDateObjectType(varObjType))
					{
						try
						{
						    CalculationValueHelper.toDate(indexValue, varObjType);
						}
						catch (Exception ex)
						{
							throw new ValueCastException(	"Failed to auto-cast index for dimension "
																+ dim 
																+ " with value " 
																+ indexValue 
																+ " to object type "
																+ varObjType 
																+ ".",
															ex);
						}
					}
					else
					{
						throw new ValueCastException(	"Wrong object type for variable '"
														+ name
														+ "' dimension "
														+ dim
														+ ", found '"
														+ objType
														+ "' where expecting '"
														+ varObjType
														+ "'.");
					}
				}
			}
			
			// The root map is created even when the value is MISSING and nothing ends up stored.
			if (vd.unsampledValues == null) vd.unsampledValues = new HashMap();

			// MISSING walks only existing levels and stops at the first absent key, so it never
			// creates maps for a combination that has no value.
			if(newValue instanceof MissingValue)
			{	
				HashMap lastDim = (HashMap)vd.unsampledValues;
				for (int dim = 0; dim < indexes.length && lastDim != null; dim++)
				{
					ScalarValue indexValue = indexes[dim].toScalarValue();
					
					if (vd.dimensionObjectTypes[dim].startsWith("LITERAL("))
					{
						indexValue = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(indexValue), "STRING", null).toScalarValue();
					}
					if (dim < (indexes.length - 1))
					{
						lastDim = lastDim.containsKey(indexValue) ? (HashMap)lastDim.get(indexValue) : null;
					}
					else
					{
						// Only an existing leaf entry is marked MISSING; an absent one stays
						// absent, which the lookup also reads as MISSING unless a sample applies.
						if (lastDim.containsKey(indexValue))
						{
							lastDim.put(indexValue, newValue);
						}
					}
				}
			}
			else
			{
				HashMap lastDim = (HashMap)vd.unsampledValues;
				for (int dim = 0; dim < indexes.length; dim++)
				{
					ScalarValue indexValue = indexes[dim].toScalarValue();
					
					if (vd.dimensionObjectTypes[dim].startsWith("LITERAL("))
					{
						indexValue = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(indexValue), "STRING", null).toScalarValue();
					}			
					
					if (dim < (indexes.length - 1))
					{
						HashMap parentLevel = lastDim;
						// Each missing intermediate level is created and linked into its parent
						// before descending.
						lastDim = (HashMap)lastDim.get(indexValue);
						if (lastDim == null)
						{
							lastDim = new HashMap();
							parentLevel.put(indexValue, lastDim);
						}
	
					}
					else
					{
						// The last index keys the value itself, replacing any earlier one.
						lastDim.put(indexValue, newValue);
					}
				}
			}
		}
	}

	
	/**
	 * Returns the map's live values view, so later additions and removals of variables show
	 * through it.
	 */
	public Collection getVariables()
	{
		return variables.values();
	}

    /**
     * Unknown names give IdentifierNotFoundException and variables without a default give
     * EvaluationException; null is never returned.
     */
    public CalculationValue getDefaultNumberOfDecimals(String name) throws CalculationException
    {
		CalculationVariable vd = (CalculationVariable) variables.get(name);
		if (vd == null)
		{
		    throw new IdentifierNotFoundException("Variable '" + name + "' not found");
		}
		else if (vd.getDefaultNumberOfDecimals() == null)
		{
		    throw new EvaluationException("Variable '" + name + "' doesn't have a default number of decimals.");
		}
		else
		{
		    return vd.getDefaultNumberOfDecimals();
		}
    }
	
	/**
	 * Checks the exact key, so a local variable is found only by its signature, such as x[A,B].
	 */
	public boolean hasVariable(String name)
	{
		return variables.get(name) != null;
	}
	
	/**
	 * Add a local variable. If the local variable already exists but has another
	 * definition then it is overwritten.
	 * @param name
	 * @param dataType
	 * @param dimensionObjectTypes
	 * @throws CalculationException
	 */
	public void mergeLocalVariable(String name, String dataType, String[] dimensionObjectTypes)
		throws CalculationException
	{
		// The signature appends the dimension types in brackets: name x with types A and B gives
		// x[A,B], and no dimensions leave just x.
		String signature = name;
		for (int i = 0; i < dimensionObjectTypes.length; i++)
		{
			signature += (i == 0 ? "[" : ",") + dimensionObjectTypes[i] + (i + 1 == dimensionObjectTypes.length ? "]" : "");
		}
		
		CalculationVariableImpl v = (CalculationVariableImpl)variables.get(signature);
		if (v != null)
		{
			// A global variable under the same key blocks the local one.
			if (!v.localVar) throw new EngineException("Can't create local variable '" + signature + "' since there is already a global variable with that name.");
			
			// The same data type and the same dimension types leave the existing variable and its
			// values as they are.
			boolean identical = dataType.equals(v.dataType);
			identical = identical && dimensionObjectTypes.length == v.dimensionObjectTypes.length;
			for (int i = 0; identical && i < dimensionObjectTypes.length; i++)
			{
				identical = identical && dimensionObjectTypes[i].equals(v.dimensionObjectTypes[i]);
			}
			
			if (identical)
			{
				log.debug("Skipping local variable merge since variable '" + signature + "' already exists.");
				return;
			}
			else
			{
				log.debug("Delete local variable '" + signature + "' since it is redefined.");
				// A redefinition removes the old entry, and its stored values with it, before a
				// fresh one is created below.
				variables.remove(signature);
				v = null;
			}
		}
		
		if (v == null)
		{
			// Locals are created unsampled, unreadable and unwriteable with no values, so
			// lookupVariableValue never triggers a read for them.
			v = new CalculationVariableImpl(false);

			v.name = signature;
			v.dataType = dataType;
			v.dimensionObjectTypes = dimensionObjectTypes;
			v.localVar = true;
			v.objectType = "";
			v.readable = false;
			v.writeable = false;
			v.dataRead = false;
			
			variables.put(v.name, v);
		}
		
		log.debug("Added local variable '" + v.name + "'.");
	}
	
	
	/**
	 * Registers a global variable, or refreshes only the readable, writeable and dataRead flags of
	 * one already registered; the data type, dimensions and sampling of an existing variable are
	 * kept.
	 */
	public void addVariable(String name, String dataType, String objectType, String[] dimensionObjectTypes,
							String[] dimensionDataTypes, CalculationValue defaultNumberOfDecimals,
							boolean readable, boolean writeable, boolean dataRead, 
							boolean isSampleClass, String timeScope, boolean isSubDailyClass)
	{
		if (hasVariable(name)) 
		{
			CalculationVariableImpl vd = (CalculationVariableImpl)variables.get(name);
			vd.setReadable(readable);
			vd.setWriteable(writeable);
			vd.setDataRead(dataRead);
		}
		else 
		{
			CalculationVariableImpl vd = new CalculationVariableImpl(isSampleClass);
			vd.name = name;
			vd.dataType = dataType;
			vd.objectType = objectType == null ? "" : objectType;
			vd.dimensionObjectTypes = dimensionObjectTypes;	
			vd.dimensionDataTypes = dimensionDataTypes;
			vd.defaultNumberOfDecimals = defaultNumberOfDecimals;
			vd.readable = readable;
			vd.writeable = writeable;
			vd.dataRead = dataRead;
			vd.classTimeScope = timeScope;
			vd.isSubDaily = isSubDailyClass;
			
			// For subdaily classes the loop also indexes dimensionObjectTypes, which must then be
			// at least as long as dimensionDataTypes. The -1 tests keep the first match: a
			// subdaily variable with object types [OBJ, DAY, SUB_DAY] gets productionDayDim 1 and
			// daytimeDim 2, while an ordinary one gets daytimeDim at its first DATE data type.
			for (int i = 0; i < dimensionDataTypes.length; i++)
			{
				if (vd.isSubDaily)
				{
				    // The DAY dimension is used as the productionDay dimension for subdaily classes
					if (vd.dimensionObjectTypes[i].equals("DAY")
					    && vd.productionDayDim == -1)
					{
						vd.productionDayDim = i;
					}
					else if("SUB_DAY".equalsIgnoreCase(vd.dimensionObjectTypes[i]) 
					        && vd.daytimeDim == -1)
					{
						vd.daytimeDim = i;
					}
				}
				else
				{
				    if (vd.dimensionDataTypes[i].equals("DATE")
				        && vd.daytimeDim == -1)
				        vd.daytimeDim = i;
				}
			}

			variables.put(name, vd);
		}
	}
	
	/**
	 * Produces a text dump sorted by variable name: a header such as X[OBJ,DAY]: followed by one
	 * line per stored value like "   X[obj1, day1] = 5", first the unsampled values, then the
	 * sampled ones.
	 */
	public String printVariables()
	{
		StringBuffer sb = new StringBuffer();
		
        ArrayList names = new ArrayList(variables.keySet());
        Collections.sort(names);
        Iterator vit = names.iterator();
		while (vit.hasNext())
		{
            String name = (String)vit.next();
			CalculationVariableImpl vd = (CalculationVariableImpl)variables.get(name);
			sb.append(name);
			sb.append('[');
			for (int i = 0; i < vd.dimensionObjectTypes.length; i++)
			{
				if (i > 0) sb.append(',');
				sb.append(vd.dimensionObjectTypes[i]);			
			}
			sb.append("]:\r\n");
			dumpValuesRecursive(sb, "   "+name + "[", vd.unsampledValues, true);
			if (vd.isSampled())
			    dumpValuesRecursive(sb, "   "+name + "[", vd.sampledValues, true);
		}
		return sb.toString();
	}

	/**
	 * Recurses through nested maps in sorted key order, extending the prefix with each key, with a
	 * comma before all but the first, and writes a line at each non-map leaf; null leaves are
	 * skipped.
	 */
	private void dumpValuesRecursive(StringBuffer sb, String prefix, Object obj, boolean first)
	{
		if (obj instanceof HashMap)
		{
			HashMap map = ((HashMap)obj);
            ArrayList keys = new ArrayList(map.keySet());
            // Sorting needs mutually comparable keys, otherwise Collections.sort throws a
            // ClassCastException.
            Collections.sort(keys);
            Iterator vit = keys.iterator();
            while (vit.hasNext())
            {
				Object key = vit.next();
                Object val = map.get(key); 
				if (first)
				{
				    dumpValuesRecursive(sb, prefix + key, val, false);
				}
				else
				{
				    dumpValuesRecursive(sb, prefix + ", " + key, val, false);
				}
			}
		}
		else if (obj != null)
		{
		    sb.append(prefix);
		    sb.append("] = ");
		    sb.append(obj.toString());
		    sb.append("\r\n");
		}
	}
	
	/**
	 * Records the variable under the class name of the data class, creating the list on first use.
	 */
	public void setReadDependendencyVariable(DataClass dataClass, String variableName)
	{
		List variables = (List)dataClassVariables.get(dataClass.getClassName());
		if (variables == null)
		{
			variables = new Vector();
			dataClassVariables.put(dataClass.getClassName(), variables);
		}
		// Adding the same name twice keeps both entries.
		variables.add(variableName);
	}	
	
	/**
	 * Scans every class list; a name registered under no class gives an empty list.
	 */
	public List getDependencyClassNames(String variableName)
	{
		List dependencyClassNames = new Vector();
		
		Set classKeys = dataClassVariables.keySet();
		Iterator iter = classKeys.iterator();
		while (iter.hasNext())
		{
			String className = (String)iter.next();
			List variablesInDataClass = (List)dataClassVariables.get(className);
			if (variablesInDataClass.contains(variableName))
			{
				dependencyClassNames.add(className);
			}
		}
		
		return dependencyClassNames;
	}
	
	/**
	 * Returns null for a class never registered, and otherwise a list, possibly empty, of its
	 * variables that are readable but not yet read; names without a definition are skipped.
	 */
	public List getUnReadVariables(DataClass dataClass)
	{
		List classVariables = (List)dataClassVariables.get(dataClass.getClassName());
		List nonReadVariables = null;
		if (classVariables != null)
		{
			nonReadVariables = new Vector();
			Iterator iter = classVariables.iterator();
			while (iter.hasNext())
			{
				String variableName = (String)iter.next();
				CalculationVariableImpl vd = (CalculationVariableImpl)variables.get(variableName);
				if(vd != null && !vd.isDataRead() && vd.isReadable()) nonReadVariables.add(variableName);
			}			
		}
		return nonReadVariables;
	}
	
	/**
	 * Unknown names are ignored. Afterwards lookupVariableValue and keySet no longer call readData
	 * for the variable.
	 */
	public void setVariableRead(String name)
	{
	    CalculationVariableImpl vd = (CalculationVariableImpl)variables.get(name);
		
	    if(vd != null) vd.setDataRead(true);
	}
	
	/**
	 * Stores one sample of a sampled variable. Indexes whose supplied value has a date object type
	 * are left out of the path; the others, checked against their declared types, lead to a map
	 * keyed by sampleDayTime that holds a ValueHolder with the value, its validity range and
	 * production day.
	 */
	public void setSampleVariableValue(	String name, 
										CalculationValue[] indexes, 	// Indexes of the variable 
										CalculationValue calcValue, 	// The value to be set as the sampled value
										String sampleDayTime, 			// Sample day time
										String sampleEndDayTime, 		// End of the sample's validity
										String productionDay 
									  ) throws CalculationException
	{
		CalculationVariableImpl vd = (CalculationVariableImpl)variables.get(name);
		// Fetch the variable definition
		if (vd == null) throw new IdentifierNotFoundException("Variable '" + name + "' not found");
		
		// Unsampled variables fail here with an EngineException.
		if (!vd.isSampled()) throw new EngineException("Illegal operation/Programming error - call to setSampleVariableValue for an unsampled variable \""+name+"\".");
		
		int numIndexes = (indexes == null ? 0 : indexes.length);
		int numVarIndexes = (vd.dimensionObjectTypes == null ? 0 : vd.dimensionObjectTypes.length);
		if (numIndexes != numVarIndexes)
		{
			throw new IdentifierNotFoundException("Can't find variable named '" + name + "' with " + numIndexes + " subscripts.");
		}
		
		else if (numIndexes == 0)
		{
		    // There are no indexes. Set the value directly
			vd.sampledValues = calcValue;
			return;
		}
		
		else
		{
	        // We must have indexes, traverse these packing the non-date ones into objectKeys list.
	        // The sampleDayTime is then used as the key below the last object dimension,
	        // since this is a sampled class
			List objectKeys = new Vector();
			List objectKeyTypes = new Vector();
            for (int dim = 0; dim < indexes.length; dim++)
            {
                ScalarValue indexValue = indexes[dim].toScalarValue();
                
                String objType = indexValue.getObjectType();
                
                // The split goes by the supplied index's object type, not the declared one, so a
                // date-typed index never reaches the type check and is dropped from the path.
                if (!CalculationValueHelper.isDateObjectType(objType))
                {
                    String varObjType = vd.dimensionObjectTypes[dim];
    
                    if (objType == null) objType = "";
    
                    if (!varObjType.startsWith("LITERAL(") && !objType.equals(varObjType))
    				{
    					throw new ValueCastException(	"Wrong object type for variable '"
    													+ name
    													+ "' dimension "
    													+ dim
    													+ ", found '"
    													+ objType
    													+ "' where expecting '"
    													+ varObjType
    													+ "'.");
    				}
                    objectKeys.add(indexes[dim]); 
                    objectKeyTypes.add(varObjType);
                }
            }
			
			if (vd.sampledValues == null) vd.sampledValues = new HashMap();

			HashMap lastDim = (HashMap)vd.sampledValues;
			
			// Creates any missing level along the object keys, with the same LITERAL( string
			// conversion as the lookups so retrieveSampleValue and keySet can match the keys.
			for (int currentDim = 0; currentDim < objectKeys.size(); currentDim++)
			{
				CalculationValue index = (CalculationValue)objectKeys.get(currentDim);
				String objType = (String)objectKeyTypes.get(currentDim);
                ScalarValue indexValue = index.toScalarValue();
                if (objType.startsWith("LITERAL("))
				{
					indexValue = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(indexValue), "STRING", null).toScalarValue();
				}			
				if (currentDim <= objectKeys.size())
				{
					HashMap parentLevel = lastDim;
					lastDim = (HashMap)lastDim.get(indexValue);
					if (lastDim == null)
					{
						lastDim = new HashMap();
						parentLevel.put(indexValue, lastDim);
					}

				}
		    }

            // At this point lastDim equals the map associated with the contained indexes
			// Now pull out the valueHolder for this sampleDayTime
            ValueHolder vh = (ValueHolder)lastDim.get(sampleDayTime);
            // A new holder takes the given start, end and production day; an existing holder for
            // the same sampleDayTime keeps its original ones and only its value is replaced below.
            if (vh == null)
            {
                vh = new ValueHolder();
                vh.validFrom = sampleDayTime;
                vh.validTo = sampleEndDayTime;
                vh.productionDay = productionDay;
            }
            
            // Reset the value of this valueHolder
            vh.value = calcValue;
            
            // Needed for a new holder; for an existing one it stores the same object again.
            lastDim.put(sampleDayTime, vh);
		}
	}
    /**
     * One sample: validFrom equals the sampleDayTime it is keyed by, and the value counts as valid
     * from there up to, but not including, validTo.
     */
    class ValueHolder
    {
        String validFrom;
        /**
         * Null means the sample has no end.
         */
        String validTo;
        /**
         * Returned by keySet as the index when the production day dimension is listed.
         */
        String productionDay;
        CalculationValue value;
    }
    
    /**
     * Always throws; this cache does not support args.
     */
    public SetValue args(String name, CalculationValue[] indexSets, boolean[] isStarSet, int retDim) throws CalculationException {
        throw new EngineException("VariableCache.args not supported by old calculation engine");    
    }

	
	/*
	 * Returns the keys of the dimension that follows the given keys, from both the
	 * unsampled and the sampled values.
	 */
    public Set<CalculationValue> keySet(String name, List keys) throws CalculationException {
        // Lists the keys of the dimension right after the given prefix keys, merging keys of the
        // unsampled values with keys derived from samples. The prefix is checked and cast like the
        // lookup's indexes and must be shorter than the dimension count.
        Set result = new HashSet();
        CalculationVariableImpl vd = (CalculationVariableImpl) variables.get(name);
        if (vd == null) {
            throw new IdentifierNotFoundException("Can't get value of unknown variable '" + name + "'.");
        }

        int numIndexes = keys.size();
        int numVarIndexes = (vd.getDimensionObjectTypes() == null ? 0 : vd.getDimensionObjectTypes().length);
        // A prefix as long as the dimension count leaves no next dimension to list, so it fails.
        if (numIndexes >= numVarIndexes)
        {
            throw new IdentifierNotFoundException("Can't find index keys in dimension " + numIndexes + " for variable '" + vd.getName() + "'. It has " + numVarIndexes + " dimensions.");
        }

        ScalarValue scalarIndexes[] = new ScalarValue[keys.size()];
        for (int dim = 0; dim < keys.size(); dim++)
        {
            scalarIndexes[dim] = ((CalculationValue) keys.get(dim)).toScalarValue();
            if (vd.getDimensionObjectTypes()[dim].startsWith("LITERAL("))
                scalarIndexes[dim] = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(scalarIndexes[dim]), "STRING", null).toScalarValue();

            String objType = scalarIndexes[dim].getObjectType();
            String varObjType = vd.getDimensionObjectTypes()[dim];

            if (objType == null) objType = "";

            if (!varObjType.startsWith("LITERAL(") && !objType.equals(varObjType))
            {
                if (CalculationValueHelper.isDateObjectType(varObjType) && CalculationValueHelper.isDateObjectType(objType))
                {
                    try
                    {
                        if ("SUB_DAY".equalsIgnoreCase(varObjType))
                            CalculationValueHelper.toSubDate(scalarIndexes[dim], this.daytimeHelper);
                        else
                            CalculationValueHelper.toDate(scalarIndexes[dim], varObjType);
                    }
                    catch (Exception ex)
                    {
                        throw new ValueCastException("Failed to auto-cast index for dimension " + dim + " with value " + scalarIndexes[dim] + " to object type " + varObjType + ".", ex);
                    }
                }
                else
                {
                    throw new ValueCastException("Wrong object type for variable '" + vd.getName() + " dimension " + dim + ", found '" + objType + "' where expecting '" + varObjType + "'.");
                }
            }
        }

        // Read data if appropriate
        // Unlike lookupVariableValue, all data is read here if !vd.isDataRead();
        // no out-of-period subset is fetched
        if (!vd.isDataRead() && vd.isReadable())
        {
            // readData covers only the timespan, so keys from outside it appear only if an earlier
            // out-of-period lookup already stored them.
            dataAccessHandler.readData(this, timespan.getStart(), timespan.getEnd(), name);
        }
        
        // find the unsampled key set
        int dim = 0;
        // Same walk as the lookup; the keys of the map reached after the full prefix are returned
        // in scalar form.
        Object value = vd.getUnsampledValues();
        for (dim = 0; dim < scalarIndexes.length && value != null; dim++)
        {
            CalculationValue ix = scalarIndexes[dim];
            if (vd.dimensionObjectTypes[dim].startsWith("LITERAL("))
                ix = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(ix), "STRING", null).toScalarValue();

            if (!((HashMap) value).containsKey(ix))
            {
                break;
            }
            value = ((HashMap) value).get(ix);
        }
        
        // An empty prefix lists the top-level keys; a broken walk adds nothing from the unsampled
        // values.
        if (dim == scalarIndexes.length && value != null)
        {
            Set keySet = ((HashMap)value).keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext())
            {
                ScalarValue v = ((CalculationValue)it.next()).toScalarValue();
                result.add(v);
            }
        }

        
        // continue on with the sampled set
        if (vd.isSampled())
        {
            // The sampled maps have no levels for the daytime and production day dimensions, so
            // those prefix keys are skipped while walking; dim still advances past them.
            dim = 0;
            value = vd.getSampledValues();
            for (dim = 0; dim < scalarIndexes.length && value != null; dim++)
            {
                if (dim != vd.daytimeDim && dim != vd.productionDayDim)
                {
                    CalculationValue ix = scalarIndexes[dim];
                    if (vd.dimensionObjectTypes[dim].startsWith("LITERAL("))
                        ix = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(ix), "STRING", null).toScalarValue();
        
                    if (!((HashMap) value).containsKey(ix))
                    {
                        break;
                    }
                    value = ((HashMap) value).get(ix);
                }
            }
            
            // dim equals the prefix length only when the walk did not break, and it is then the
            // position of the dimension being listed.
            if (dim == scalarIndexes.length)
            {
                //add the sampled key and check daytime
                CalculationValue productionDayIx = null;
                CalculationValue daytimeIx = null;
                // Listing a date dimension itself takes the keys from the holders below. A
                // non-subdaily variable [DAY, OBJ] with daytimeDim 0 and an empty prefix returns
                // every sample's validFrom as a DATE value of type DAY.
                if (dim == vd.daytimeDim || dim == vd.productionDayDim)
                {
                    List samples = findSampleValueHolders(value);  // get list of all sample value holders
                    Iterator it = samples.iterator();
                    while (it.hasNext())
                    {
                        ValueHolder vh = (ValueHolder) it.next();
                        CalculationValue ix = null;
                        if (dim == vd.daytimeDim ) // value to put into the Set depends on which dimension we're checking
                            ix = CalculationValueHelper.getCalculationValue(vh.validFrom, "DATE", vd.getDimensionObjectTypes()[dim]);
                        else
                            ix = CalculationValueHelper.getCalculationValue(vh.productionDay, "DATE", vd.getDimensionObjectTypes()[dim]);
                        result.add(ix);
                    }
                }
                else if (dim >= vd.daytimeDim && dim >= vd.productionDayDim)
                {
                    // Listing a dimension after every date dimension keeps only keys with a sample
                    // valid at the prefix's daytime, or else its production day. With [DAY, OBJ]
                    // and prefix [d], each OBJ key is kept if some sample below it covers d.
                    Set keySet = ((HashMap) value).keySet();
                    // productionDayIx and daytimeIx are taken from the keys rather than
                    // from the converted indexes
                    if (vd.productionDayDim > -1 && dim > vd.productionDayDim)
                        productionDayIx = (CalculationValue)keys.get(vd.productionDayDim);
                    if (vd.daytimeDim > -1 && dim > vd.daytimeDim)
                        daytimeIx = (CalculationValue)keys.get(vd.daytimeDim);

                    Iterator it = keySet.iterator();
                    while (it.hasNext())
                    {
                        ScalarValue ix = ((CalculationValue)it.next()).toScalarValue();
                        if (hasValidSample(((HashMap)value).get(ix), productionDayIx, daytimeIx))
                            result.add(ix);
                    }
                }
                else
                {                    
                    // Listing a dimension before a date dimension returns all keys without a
                    // validity check.
                    result.addAll(((HashMap) value).keySet());
                }
            }
        }
        return result;
    }

    /**
     * Check the remaining map to see if it contains a valid sample (based on daytimeIx, or productionDayIx if daytimeIx is null)
     * @param valueObject
     * @param productionDayIx
     * @param daytimeIx
     */
    private boolean hasValidSample(Object valueObject, CalculationValue productionDayIx, CalculationValue daytimeIx)
    {
        // Prefers the daytime; the index used is cast to StringValue, so it must be one.
        if (daytimeIx != null)
            return hasValidSample(valueObject, ((StringValue)daytimeIx).getUnderlyingValue());
        else
            return hasValidSample(valueObject, ((StringValue)productionDayIx).getUnderlyingValue());
    }

    /**
     * Check the remaining map to see if it contains a valid sample for the given daytime
     * @param valueObject
     * @param daytime
     */
    private boolean hasValidSample(Object valueObject, String daytime)
    {
        // Recurses through nested maps and stops at the first holder whose range covers daytime,
        // meaning validFrom <= daytime and validTo null or after it. Every holder is tested, not
        // only the latest one at or before daytime as in retrieveSampleValue.
        boolean validSample = false;
        if (valueObject instanceof Map)
        {
            Map map = (Map) valueObject;
            Set keys = map.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext() && !validSample)
            {
                Object k = it.next();
                validSample |= hasValidSample(map.get(k), daytime);
            }
        }
        else
        {
            // Any non-map leaf is taken to be a ValueHolder.
            ValueHolder vh = (ValueHolder)valueObject;
            validSample = vh.validFrom.compareTo(daytime) <= 0 
            && (vh.validTo == null || vh.validTo.compareTo(daytime) > 0);
        }
        return validSample;
    }
    
    /**
     * Get a list of all ValueHolders in the remaining substructure
     * @param valueObject
     * @return the ValueHolders found
     */
    private List findSampleValueHolders(Object valueObject)
    {
        // Flattens all leaves under the given object into one list in map iteration order, which
        // HashMap leaves undefined.
        List samples = new ArrayList();
        if (valueObject instanceof Map)
        {
            Map map = (Map) valueObject;
            Set keys = map.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext())
            {
                Object k = it.next();
                samples.addAll(findSampleValueHolders(map.get(k)));
            }
        }
        else
        {
            samples.add(valueObject);
        }
        return samples;
    }
}
