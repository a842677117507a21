/*
 * Resolves named sets of object keys for one calculation scope, computing each set on first use
 * and keeping the result. Each cache holds one LocalSet per set name that the set metadata lists
 * for the context's calculation id. Names that are not defined locally are looked up through the
 * chain of parent caches, nearest first. When a set is first read, its definition is evaluated
 * according to its set type: a fixed singleton or empty set, the object cache's objects, a
 * filtered or combined set built from other sets, an object-type query with attribute conditions,
 * or a list of MathML equation statements. Either init or the parent-taking constructor must run
 * before any lookup, because lookups throw while the cache is uninitialised.
 */
package com.ec.frmw.bs.calc.engine.calculation;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationObject;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.engine.common.StringHelper;
import com.ec.frmw.bs.calc.engine.exception.EngineException;
import com.ec.frmw.bs.calc.logger.config.ConfigException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.SetDefinitionCache;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNode;
import com.ec.frmw.scheduler.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SetCache implements com.ec.frmw.bs.calc.common.SetCache, SetDefinitionCache {

	/**
	 * Raised for an invalid sort order, an unsupported condition operand type or an unsupported
	 * comparison operator.
	 */
	private class SetCacheException extends CalculationException {
		private static final long serialVersionUID = 1L;
		public SetCacheException(String message) {
			super(message);
		}
		public SetCacheException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Codes for how operands or conditions are combined. UNION, INTERSECT and MINUS apply to
	 * combined sets; ALL and ONE apply to filtered and object-type sets.
	 */
	public static class CalcSetConditionOperator {
		public static final String UNION = "UNION";
		public static final String INTERSECT = "INTERSECT";
		public static final String MINUS = "MINUSUNION";
		
		public static final String ALL = "ALL";
		public static final String ONE = "ONE";
	}
	
	/**
	 * Comparison operators for set conditions, applied by evaluate to the result of a string
	 * compareTo.
	 */
	public static class CalcSetFilterOperator {
		public static final String EQ = "EQUALS";
		public static final String GT = "GREATER_THAN";
		public static final String GE = "GREATER_THAN_EQUALS";
		public static final String LT = "LESS_THAN";
		public static final String LE = "LESS_THAN_EQUALS";
		public static final String NE = "NOT_EQUALS";
	}

	/**
	 * Possible sources of the right operand of a condition in evaluate.
	 */
	public static class CalcSetFilterOperandType {
		public static final String CONSTANT = "CONSTANT";
		public static final String PARAMETER = "PARAMETER";
		public static final String SET = "SET";
		public static final String ITERATOR = "ITERATOR";
	}

	/**
	 * orderType values accepted by sort; ANY leaves the list in the order it was built.
	 */
	public static class CalcSetOrderType {
		public static final String ASC = "ASC";
		public static final String DESC = "DESC";
		public static final String ANY = "ANY";
	}

	/**
	 * Orders object keys by one attribute read from the object cache. A CalculationException is
	 * wrapped in a RuntimeException because Comparator.compare cannot declare checked exceptions.
	 */
	private static class CalculationObjectComparator implements Comparator<CalculationValue> {

        protected String attrName;
        protected ObjectCache objectCache;

        public CalculationObjectComparator(ObjectCache objectCache, String attrName) {
            this.attrName = attrName;
            this.objectCache = objectCache;
        }
        public int compare(CalculationValue key1, CalculationValue key2) {
            int cmp = -1;
            try {
                CalculationValue v1 = objectCache.getObjectAttribute(key1, attrName);
                CalculationValue v2 =   objectCache.getObjectAttribute(key2, attrName);
                cmp = CalculationValueHelper.compare(v1, v2);
            } catch (CalculationException e) {
                throw new RuntimeException("Error ocurred in object comparison. ", e);
            }
            return cmp;
        }
    }

	/**
	 * Node returned by getSetDefinition. Evaluating it resolves the set using the interpreter's
	 * context, then returns the set through getSet, which also records it with the context logger.
	 */
	private class SetDefinitionCalcNode extends CalculationNode {

        private LocalSet localSet = null;

        public SetDefinitionCalcNode(LocalSet localSet) {
        	this.localSet = localSet;
        }

        public CalculationValue eval(InterpreterContext ctx) throws CalculationException {
           evaluateSetDefinition(localSet, ctx);
           return SetCache.this.getSet(localSet.getName());
        }
        public Collection<?> getChildNodes() { return null; }
        public String printTree(String curIndent, String indentAdd) { return null; }
    }

	/**
	 * Per-set state: the definition fields copied from metadata, the resolved elements (null until
	 * setElements runs), and the guard against re-entrant evaluation.
	 */
	private static class LocalSet {

		private String name = null;
		private String dataType = null;	
		private String objectTypeCode = null;
		private String setType = null;
		private SetMeta.SetDefinition definition = null;
		private String baseSetName = null;
		private SetValueImpl elements = null;
		private boolean isCurrentlyBeingEvaluated = false;

		/**
		 * Loads the definition for the context's calculation id. When the definition has no data
		 * type, the type is taken from the object metadata for the object type code.
		 */
		public LocalSet(String name, ExecutionContext ctx) throws CalculationException {
			this.name = name;
			this.definition = ctx.getSetMeta().getSetDefinition(ctx.getCalculationId(), name);
			this.setType = this.definition.setType;
			this.baseSetName = this.definition.baseSetName;
			this.dataType = definition.dataType;
			this.objectTypeCode = definition.objectTypeCode;
			if (this.dataType == null) this.dataType = ctx.getObjectCache().getObjectMeta().getDataType(this.objectTypeCode);
		}

		public String getSetType() { return this.setType; }
		public String getName() { return name; }
		public String getBaseSetName() { return baseSetName; }
		public SetMeta.SetDefinition getDefinition() { return this.definition; }

		/**
		 * Replaces any earlier elements. Unversioned definitions require backwards compatibility
		 * to be enabled, and each element is reduced to its plain object key. When two elements
		 * give the same plain key p, p is kept once, at the position of the first.
		 */
		public void setElements(List<CalculationValue> elements) throws EvaluationException {
			if ((definition != null) && definition.unversioned) {

				if (!CalcParameters.isVersioningBackwardsCompatibilityEnabled()) {
					throw new EvaluationException("Unversioned sets are not supported when using the new object versioning rules.");
				} else {

					// Remove duplicate occurrences of the same plain key.

					this.elements = new SetValueImpl();
					HashSet<CalculationValue> helperSet = new HashSet<CalculationValue>();
					for (CalculationValue elm : elements) {
						CalculationValue plainKey;
						try {
							plainKey = CalculationValueHelper.getPlainObjectKey(elm.toScalarValue());
						} catch (Exception ex) {
							// Keep the element itself if no plain key can be derived from it.
							plainKey = elm;
						}
						if (!helperSet.contains(plainKey)) {
							this.elements.addValue(plainKey);
							helperSet.add(plainKey);
						}
					}
				}
			} else {
				this.elements = new SetValueImpl(elements);
			}
		}
		/**
		 * A set counts as resolved as soon as setElements has run, even with an empty list.
		 * evaluateSetDefinition returns early for resolved sets.
		 */
		public boolean isResolved() { return this.elements != null; }
		public SetValue getElements() { return this.elements; }
		/**
		 * Paired with endEvaluation in evaluateSetDefinition. A second begin before the end means
		 * the definition needs itself, for example filtered set A whose base is B, where B's base
		 * is A.
		 */
		public void beginEvaluation() throws CalculationException {
			if (isCurrentlyBeingEvaluated) throw new EvaluationException("Circular definition detected for set '" + name + "'.");	
			isCurrentlyBeingEvaluated = true;
		}
		public void endEvaluation() { isCurrentlyBeingEvaluated = false; }
	}

	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Sets defined for this scope's calculation id. A name defined here shadows the same name in
	 * any parent.
	 */
	protected Map<String, LocalSet> localSetBySetName = new HashMap<String, LocalSet>();
	/**
	 * Null for a root cache built by init.
	 */
	protected SetCache parentCache = null;
	/**
	 * Supplies the set metadata, object cache, parameters, iterator cache, logger and path used by
	 * every evaluation in this scope.
	 */
	protected ExecutionContext ctx = null;
	/**
	 * While false, getSetCacheRecursive throws IllegalStateException, so every lookup fails.
	 */
	protected boolean isInitialised = false;

	public SetCache() { 
	}

	/**
	 * Child scope: builds a LocalSet for each name the metadata lists for ctx's calculation id,
	 * and copies the parent's initialised flag. A child of an uninitialised parent therefore
	 * rejects lookups.
	 */
	public SetCache(SetCache parent, ExecutionContext ctx) throws CalculationException {
		this.ctx = ctx;
		this.parentCache = parent;

		for (String setName : ctx.getSetMeta().getSetNames(ctx.getCalculationId())) {
		 	localSetBySetName.put(setName, new LocalSet(setName, ctx));
		}
		this.isInitialised = parent.isInitialised;
	}

	/**
	 * Root setup. It returns at once if already initialised, so a second call with another context
	 * keeps the first context and its sets. It also drops any parent.
	 */
	public void init(ExecutionContext ctx) throws CalculationException {
		if (this.isInitialised) return;
		this.ctx = ctx;
		for (String setName : ctx.getSetMeta().getSetNames(ctx.getCalculationId())) {
		 	localSetBySetName.put(setName, new LocalSet(setName, ctx));
		}
		this.parentCache = null;
		this.isInitialised = true;
	}

	@Override
	public void addSetDefinition(String name, String objectType) throws CalculationException { 
		throw new EngineException("This method should not be called for the new calculation engine.");
	}

	/** Gets the content of the named set as a {@link SetValue}. */
	@Override
	public CalculationValue getSet(String name) throws CalculationException {
		// Resolves the set if needed, then records its name, object type and elements with the
		// context logger. The recording happens on every call, not only the first evaluation.
		SetValue set = this.getNamedSet(name);
		ctx.getLogger().addSet(name, this.getSetObjectType(name), set.asList());
		return set;
	}

	@Override
	public String getSetObjectType(String setName) throws CalculationException {
		SetCache setCache = getSetCacheRecursive(setName);
		LocalSet localSet = setCache.localSetBySetName.get(setName);
		return localSet.getDefinition().objectTypeCode;
	}

	/**
	 * Counts the parent links up to the root to get this scope's depth (root 0, its child 1, and
	 * so on). printSets uses the depth as the tab indent for each scope.
	 */
	public String printSets() {
		int level = 0;
		SetCache setCache = this;
		while (setCache.parentCache != null) {
			level++;
			setCache = setCache.parentCache;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("\nSets in scope '" + ctx.getPath() + "':");
		printSets(buf, level);
		return buf.toString();
	}

	/**
	 * Merges entries from the root downward, so a local name overwrites its parent's entry,
	 * matching the shadowing order of lookups.
	 */
	public Map<String, String> getDataTypeBySetName() {
		Map<String, String> dataTypeBySetName = new HashMap<String, String>();
		SetCache currentCache = this.parentCache;
		if (currentCache != null) {
			dataTypeBySetName.putAll(currentCache.getDataTypeBySetName());
		}
		for (String setName : localSetBySetName.keySet()) {
			LocalSet localSet = localSetBySetName.get(setName);
			dataTypeBySetName.put(setName, localSet.dataType);
		}
		return dataTypeBySetName;
	}

	/**
	 * Only reports the state of the owning cache's set; it does not trigger evaluation.
	 */
	public boolean isResolvedSet(String name) throws CalculationException {
		SetCache setCache = getSetCacheRecursive(name);
		LocalSet localSet = setCache.localSetBySetName.get(name);
		return localSet.isResolved();
	}
	
	/**
	 * Evaluation is deferred until the interpreter evaluates the returned node.
	 */
	public CalculationNode getSetDefinition(String name) throws CalculationException {
		SetCache setCache = getSetCacheRecursive(name);
		LocalSet localSet = setCache.localSetBySetName.get(name);
        return new SetDefinitionCalcNode(localSet);
	}

	/**
	 * Stores the elements in whichever cache owns the name, which may be a parent scope. The set
	 * then counts as resolved, so its definition is never evaluated afterwards.
	 */
	public void setSet(String setName, CalculationValue values) throws CalculationException {
		this.setNamedSet(setName, values.toSetValue().asList());
	}

	/**
	 * Checks this cache first, then each parent in turn. A name found nowhere raises
	 * EvaluationException.
	 */
	private SetCache getSetCacheRecursive(String setName) throws CalculationException {
		if (!isInitialised) throw new IllegalStateException("Method invoked on uninitialised object.");
		if (localSetBySetName.containsKey(setName)) return this;
		if (this.parentCache != null) return this.parentCache.getSetCacheRecursive(setName);
		throw new EvaluationException("Unknown set '" + setName + "'.");
	}

	private SetValue getNamedSet(String setName) throws CalculationException {
		SetCache setCache = getSetCacheRecursive(setName);
		LocalSet localSet = setCache.localSetBySetName.get(setName);
		// Evaluates on the owning cache so that its own ctx is used. The null interpreter context
		// routes equation sets through ctx.executeEquationMathml.
		setCache.evaluateSetDefinition(localSet, null);
		return localSet.getElements();
	}

	private void setNamedSet(String setName, List<CalculationValue> elements) throws CalculationException {
		SetCache setCache = getSetCacheRecursive(setName);
		LocalSet localSet = setCache.localSetBySetName.get(setName);
		localSet.setElements(elements);
	}

	/**
	 * Sorts in place only when both orderBy and orderType are non-blank. Collections.sort is
	 * stable, so ASC keeps the built order among equal attribute values. DESC reverses the
	 * ascending result, so ties end up in the opposite order.
	 */
	private void sort(List<CalculationValue> objects, SetMeta.SetDefinition setDefinition) throws CalculationException {
		if ((setDefinition.orderBy == null) || (setDefinition.orderBy.trim().length() == 0)) {
		 	return;
		}
		if ((setDefinition.orderType == null) || (setDefinition.orderType.trim().length() == 0)) {
		 	return;
		}
		if (CalcSetOrderType.ASC.equals(setDefinition.orderType)) {
	    	Collections.sort(objects, new CalculationObjectComparator(ctx.getObjectCache(), setDefinition.orderBy));
	    } else if (CalcSetOrderType.DESC.equals(setDefinition.orderType)) {
	    	Collections.sort(objects, new CalculationObjectComparator(ctx.getObjectCache(), setDefinition.orderBy));
	    	Collections.reverse(objects);
	    } else if (CalcSetOrderType.ANY.equals(setDefinition.orderType)) {
		 	return;
	    } else {
	    	throw new SetCacheException("Invalid sort order '" + setDefinition.orderType + "' encountered "
	    	+ "for set '" + setDefinition.setName + "' (valid values are '" + CalcSetOrderType.ASC + "' or '" + CalcSetOrderType.DESC + "').");
	    }
	}

	/**
	 * Dispatches on the set type. Every branch except EQUATIONS ends by storing its elements,
	 * which marks the set resolved.
	 */
	protected void evaluateSetDefinition(LocalSet localSet, InterpreterContext ictx) throws CalculationException {
		if (localSet.isResolved()) return;
		localSet.beginEvaluation();

		// Debug logging.
		if (log.isDebugEnabled()) {
			log.debug("Evaluating set '" + localSet.getName() + "'.");
		}

		// Set 'GLOBAL'.
		if ("GLOBAL".equals(localSet.getSetType())) {
			localSet.setElements(Arrays.asList(new CalculationValue[] { ctx.getObjectCache().global.getKey()}));
		}

		// Set 'EMPTY'.
		else if ("EMPTY".equals(localSet.getSetType())) {
			localSet.setElements(new ArrayList<CalculationValue>());
		}

		// Set 'SYSTEM'.
		else if ("SYSTEM".equals(localSet.getSetType())) {
			localSet.setElements(Arrays.asList(new CalculationValue[] { ctx.getObjectCache().system.getKey()}));
		}

		// Set 'OBJECTS'.
		else if ("OBJECTS".equals(localSet.getSetType())) {
			localSet.setElements(ctx.getObjectCache().getObjectsSet().asList());
		}

		// Set 'FILTERED_SET'.
		else if ("FILTERED_SET".equals(localSet.getSetType())) {

			// The base set is read through getSet, so it is evaluated and logged before filtering.
			List<CalculationValue> objects = new ArrayList<CalculationValue>();
			String baseSetName = localSet.getBaseSetName();
			if ((baseSetName == null) || (baseSetName.trim().length() == 0)) throw new ConfigException("Missing base set name for filtered set '" + localSet.getName() + "'.");

			List<SetMeta.SetCondition> setConditions = localSet.getDefinition().setConditions;
			String setOperator = localSet.getDefinition().setOperator;
			// An operator is required only when there are conditions.
			if (((setOperator == null) || (setOperator.trim().length() == 0)) && (setConditions.size() > 0))
				throw new ConfigException("Missing condition type for filtered set '" + localSet.getName() + "'. "
					+ "Valid values are 'all' and 'at least one'.");

			List<CalculationValue> baseSetObjects =  getSet(baseSetName).toSetValue().asList();
			for (CalculationValue object : baseSetObjects) {
				// The flag starts true for ALL, or when there are no conditions (every base object
				// is then kept), and false for ONE. Example with ONE: conditions giving false then
				// true yield false|false|true = true. Compound assignment always evaluates its
				// right side, so every condition is evaluated and an error in any of them
				// propagates. With conditions and an operator other than ALL or ONE, the flag
				// stays false and the result is empty.
				boolean includeFlag = ((CalcSetConditionOperator.ALL.equals(setOperator)) || (setConditions.size() == 0));
				for (SetMeta.SetCondition condition : setConditions) {
					if (CalcSetConditionOperator.ALL.equals(setOperator)) includeFlag &= evaluate(object, condition);
					else if (CalcSetConditionOperator.ONE.equals(setOperator)) includeFlag |= evaluate(object, condition);
				}
				if (includeFlag) objects.add(object);
			}
			sort(objects, localSet.getDefinition());
			localSet.setElements(objects);
		}

		// Set 'COMBINED_SET'.
		else if ("COMBINED_SET".equals(localSet.getSetType())) {

			String baseSetName = localSet.getBaseSetName();
			// The base set is required even without operands. With no operator and no operands,
			// the result is the base set unchanged.
			if ((baseSetName == null) || (baseSetName.trim().length() == 0)) throw new ConfigException("Missing base set name for combined set '" + localSet.getName() + "'.");

			List<SetMeta.SetOperand> setOperands = localSet.getDefinition().setOperands;
			String setOperator = localSet.getDefinition().setOperator;
			if ((setOperator == null) || (setOperator.trim().length() == 0)) {
				if (setOperands.size() > 0) {
					throw new ConfigException("Missing condition type for combined set '" + localSet.getName() + "'. Valid values are 'that are also in all', 'but not in any' and 'or in any'.");
				} else {
					// A blank operator with no operands is normalised to null, which selects the
					// unchanged base list below.
					setOperator = null;
				}
			}

			List<CalculationValue> combinedSetResult;
			List<CalculationValue> baseSetObjects =  getSet(baseSetName).toSetValue().asList();
			if (setOperator == null) {
				combinedSetResult = baseSetObjects;
			} else if (CalcSetConditionOperator.UNION.equals(setOperator)) {
				combinedSetResult = new ArrayList<CalculationValue>(baseSetObjects);
				HashSet<CalculationValue> helperSet = new HashSet<CalculationValue>(baseSetObjects);
				for (SetMeta.SetOperand setOperand : setOperands) {
					for (CalculationValue o : getSet(setOperand.operandSetName).toSetValue().asList()) {
						if (helperSet.contains(o)) continue;
						combinedSetResult.add(o);
						helperSet.add(o);
					}
				}
			} else if (CalcSetConditionOperator.INTERSECT.equals(setOperator)) {
				// Keeps the base order and narrows the list by each operand in turn. Example: base
				// [a,b,c] with operands [c,a] and [a,d] gives [a,c], then [a].
				combinedSetResult = new ArrayList<CalculationValue>(baseSetObjects);
				for (SetMeta.SetOperand setOperand : setOperands) {
					HashSet<CalculationValue> helperSet = new HashSet<CalculationValue>(getSet(setOperand.operandSetName).toSetValue().asList());
					List<CalculationValue> intersect = new ArrayList<CalculationValue>();
					for (CalculationValue o : combinedSetResult) {
						if (helperSet.contains(o)) intersect.add(o);
					}
					combinedSetResult = intersect;
				}
			} else if (CalcSetConditionOperator.MINUS.equals(setOperator)) {
				// Drops every base element found in any operand. Example: base [a,b,c] with
				// operands [b] and [c,d] gives [a].
				HashSet<CalculationValue> helperSet = new HashSet<CalculationValue>();
				for (SetMeta.SetOperand setOperand : setOperands) {
					helperSet.addAll(getSet(setOperand.operandSetName).toSetValue().asList());
				}
				combinedSetResult = new ArrayList<CalculationValue>();
				for (CalculationValue o : baseSetObjects) {
					if (!helperSet.contains(o)) combinedSetResult.add(o);
				}
			} else {
				throw new ConfigException("Invalid condition type '" + setOperator + "' for combined set '" + localSet.getName()
							+ "'. Valid values are 'that are also in all', 'but not in any' and 'or in any'.");
			}
			sort(combinedSetResult, localSet.getDefinition());
			localSet.setElements(combinedSetResult);
		}

		// Set 'DB_OBJECT_TYPE'.
		else if ("DB_OBJECT_TYPE".equals(localSet.getSetType())) {

			// The keys come in the iteration order of the returned Set, then sort applies any
			// configured order.
			Set<CalculationObject> calcObjects = ctx.getObjectCache().getObjectsByObjectType(localSet.getDefinition().objectTypeCode);

			List<CalculationValue> objects = new ArrayList<CalculationValue>();
			List<SetMeta.SetCondition> setConditions = localSet.getDefinition().setConditions;

			if (setConditions.size() == 0) {
				for (CalculationObject calcObject : calcObjects) {
					objects.add(calcObject.getKey());
				}
			} else {
				String setOperator = localSet.getDefinition().setOperator;
				if ((setOperator == null) || (setOperator.trim().length() == 0))
					throw new ConfigException("Missing condition type for DB object type '" + localSet.getName() + "'. "
						+ "Valid values are 'all' and 'at least one'.");

				for (CalculationObject calcObject : calcObjects) {
					CalculationValue object = calcObject.getKey();
					// Starts true for ALL and false for ONE; the case with no conditions is
					// handled above.
					boolean includeFlag = CalcSetConditionOperator.ALL.equals(setOperator);
					for (SetMeta.SetCondition condition : setConditions) {
						if (CalcSetConditionOperator.ALL.equals(localSet.getDefinition().setOperator)) includeFlag &= evaluate(object, condition);
						else if (CalcSetConditionOperator.ONE.equals(localSet.getDefinition().setOperator)) includeFlag |= evaluate(object, condition);
					}
					if (includeFlag) objects.add(object);
				}
			}
			sort(objects, localSet.getDefinition());
			localSet.setElements(objects);
		}

		// Set 'EQUATIONS'.
		else if ("EQUATIONS".equals(localSet.getSetType())) {

			// Runs each equation in list order. Nothing in this branch stores elements, so the set
			// becomes resolved only if a statement stores them, for example through setSet.
			if (localSet.getDefinition().setEquations.size() == 0) throw new ConfigException("No equations defined for equation set '" + localSet.getName() + "'.");
			for (int i=0; i<localSet.getDefinition().setEquations.size(); i++) {
				SetMeta.SetEquation eqn = localSet.getDefinition().setEquations.get(i);	

				// If there is no MathML available, this means the equation could not be compiled.
				if (eqn.setEquationMathml == null) {
					// Identifies the equation by set name and exec order, for example "S - Eq[3]".
					String id = eqn.setName + " - Eq[" + eqn.execOrder + "]";
					throw new EvaluationException("Failed to compile set equation " + id + ".", eqn.compileException);
				}
				
				// An interpreter context from SetDefinitionCalcNode runs the statement in that
				// interpreter's scope instead of through the execution context.
				if (ictx != null) ctx.getMathmlInterpreter().executeStatement(eqn.setEquationMathml, ictx);
				else ctx.executeEquationMathml(eqn.setEquationMathml, null);
			}
		}

		else {
			throw new ConfigException("Unknown or invalid set type " + StringHelper.quote(localSet.getSetType()) + " for set " + StringHelper.quote(localSet.getName()) + ".");
		}

		// Reached only when no branch threw. After an exception the set stays marked as being
		// evaluated, so a later evaluation of it reports a circular definition.
		localSet.endEvaluation();

		// Debug logging.
		if (log.isDebugEnabled()) {
			List<CalculationValue> keys = localSet.getElements().asList();
			log.debug("Set " + localSet.getName() + " has " + keys.size() + " elements: {" + StringHelper.concat(", ", keys) + "}.");
		}
	}

	/**
	 * Compares as strings. The left operand is the object's attribute value, the right comes from
	 * the operand type, and compareTo orders them by character. Numbers therefore compare by
	 * digits: "10" is less than "9" because '1' precedes '9'.
	 */
	private boolean evaluate(CalculationValue object, SetMeta.SetCondition setCondition) throws CalculationException {

		// Get the set condition left operand. 
		
		CalculationValue attrValue = ctx.getObjectCache().getObjectAttribute(object, setCondition.attrName);
		// A missing attribute becomes the empty string. EQUALS against a blank constant therefore
		// matches objects lacking the attribute, since a null constant also becomes "" below.
		String operand1 = "";
		if (!(attrValue instanceof MissingValue)) {
			operand1 = CalculationValueHelper.toString(attrValue);
		}

		// Get the set condition right operand.
		
		String operand2 = null;
		if (CalcSetFilterOperandType.CONSTANT.equals(setCondition.setCondOperandType)) {

			operand2 = setCondition.setCondOperandValue;
		} else if (CalcSetFilterOperandType.PARAMETER.equals(setCondition.setCondOperandType)) {

			String parameterName = setCondition.setCondOperandValue;
			if ((parameterName == null) || (parameterName.trim().length() == 0))
				throw new EvaluationException("Missing engine parameter name in set condition '" + setCondition.description + "'.");
			// Presence is checked in the raw parameter map first, so an unknown name fails instead
			// of being compared as a value.
			if (!ctx.getParameters().getParametersRaw().containsKey(parameterName))
				throw new EvaluationException("Unknown engine parameter name '" + parameterName + "' in set condition '" + setCondition.description + "'.");
			operand2 = ctx.getParameters().getValue(parameterName);
		} else if (CalcSetFilterOperandType.SET.equals(setCondition.setCondOperandType)) {

			String singleInstanceSetName = setCondition.setCondOperandValue;
			if ((singleInstanceSetName == null) || (singleInstanceSetName.trim().length() == 0))
				throw new EvaluationException("Missing set name in set condition '" + setCondition.description + "'.");	
			CalculationValue singleInstanceSet = null;
			try {
				// Any failure evaluating the referenced set, including a circular definition, is
				// rethrown with the condition's description.
				singleInstanceSet = getSet(singleInstanceSetName);
			} catch (Exception ex) {
				throw new EvaluationException("Could not evaluate set condition '" + setCondition.description + "'. "
						+ "Error occurred in evaluation of set '" + singleInstanceSetName + "'.", ex);
			}
			try {
				// The referenced set must reduce to one scalar; a failure here is reported as the
				// set not holding a single element.
				singleInstanceSet = singleInstanceSet.toScalarValue();
			} catch (Exception ex) {
				throw new EvaluationException("Could not evaluate set condition '" + setCondition.description + "'. "
						+ "Set '" + singleInstanceSetName + "' does not contain a single element. ", ex);
			}
			operand2 = CalculationValueHelper.toString(singleInstanceSet);
		} else if (CalcSetFilterOperandType.ITERATOR.equals(setCondition.setCondOperandType)) {

			String iteratorName = setCondition.setCondOperandValue;
			if ((iteratorName == null) || (iteratorName.trim().length() == 0))
				throw new EvaluationException("Missing iterator name in set condition '" + setCondition.description + "'.");	
			CalculationValue iteratorValue = null;
			try {
				iteratorValue = ctx.getIteratorCache().getIteratorValue(iteratorName);
			} catch (Exception ex) {
				throw new EvaluationException("Could not evaluate set condition '" + setCondition.description + "'.", ex);
			}
			try {
				operand2 = CalculationValueHelper.toString(iteratorValue);
			} catch (Exception ex) {
				throw new EvaluationException("Could not evaluate set condition '" + setCondition.description + "'.", ex);
			}

		} else {

			throw new SetCacheException("Unsupported calc_set_condition operand type '" + setCondition.setCondOperandType + "' in set condition \"" + setCondition.description + "\".");
		}
		// Nulls become "" so that compareTo always has two strings.
		if (operand1 == null) operand1 = "";
		if (operand2 == null) operand2 = "";
		int cmp = operand1.compareTo(operand2);

		// The operator is checked only after both operands are built, so operand errors are
		// reported before an unsupported operator.
		if (CalcSetFilterOperator.EQ.equals(setCondition.setCondOperator)) return cmp == 0;
		if (CalcSetFilterOperator.GT.equals(setCondition.setCondOperator)) return cmp > 0;
		if (CalcSetFilterOperator.LT.equals(setCondition.setCondOperator)) return cmp < 0;
		if (CalcSetFilterOperator.GE.equals(setCondition.setCondOperator)) return cmp >= 0;
		if (CalcSetFilterOperator.LE.equals(setCondition.setCondOperator)) return cmp <= 0;
		if (CalcSetFilterOperator.NE.equals(setCondition.setCondOperator)) return cmp != 0;
		throw new SetCacheException("Unsupported calc_set_condition operator '" + setCondition.setCondOperator + "' encountered. ");
	}

	/**
	 * Recurses into the parent first with level minus one, so ancestors print before this scope,
	 * each indented by its own depth. Each line shows the path of the cache that owns the set.
	 * Names within one scope follow HashMap iteration order, which is not fixed.
	 */
	private void printSets(StringBuffer buf, int level) {
	
		if (this.parentCache != null) this.parentCache.printSets(buf, level - 1);
		String path = ctx.getPath();	
		for (String setName : this.localSetBySetName.keySet()) {
			buf.append("\n");
			for (int l=0; l<level; l++) buf.append('\t');
			buf.append(path + ": " + setName);
		}
	}
}
