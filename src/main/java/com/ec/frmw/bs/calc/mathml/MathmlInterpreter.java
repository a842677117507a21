/*
 * Turns MathML elements into trees of calculation nodes and runs them. The public compile methods
 * check the XML shape and hand each part to buildCalculationTree. That method dispatches
 * recursively on element names to the operator, csymbol-function, interval and assignment
 * builders. Iterations, condition and assignment are then wrapped in an IterationsCalcNode.
 * compileCalcRule also compiles equation blocks and set definitions, sorts the blocks and computes
 * transitive set dependencies before executeCalcRule can run them against a fresh
 * InterpreterContext. The isNewEngine flag and the versioning backwards compatibility parameter
 * together decide whether element-of iterations group versions into objects.
 */
package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.CalcParameters;
import com.ec.frmw.bs.calc.common.CalculationDaytimeHelper;
import com.ec.frmw.bs.calc.common.ObjectCache;
import com.ec.frmw.bs.calc.common.VariableCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.RealValue;
import com.ec.frmw.bs.calc.common.calcvalue.ScalarValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.calcnode.AbsCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AddDaysCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AddMonthsCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AddSubDaysCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AdditionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AndCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ArbitraryIntersectCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ArbitraryUnionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ArcusTanCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ArgMinMaxCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ArgsCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AssignResponseParamCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AssignSetCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.AssignVariableCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNode;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNodeBase;
import com.ec.frmw.bs.calc.mathml.calcnode.CardinalityCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.CompareCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ConstantCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.DateCastCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.DateTruncCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.DaysMonthsYearsCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.DivisionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ElementAtCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ElementOfCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.EngineParameterCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ExpandCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ExternalFunctionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.FloorCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.FunctionCalcNodeBase;
import com.ec.frmw.bs.calc.mathml.calcnode.IntersectCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.IntervalCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.IsValidCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.IsZeroCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.IterationsCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.LogarithmCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.LookupCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.MinMaxCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ModCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.MultiplicationCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.NotCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ObjectCountCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.OrCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.PowerCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveAttributeCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveIteratorCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveSetCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveVariableCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.RoundCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SetCompareCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SetFilterCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SetSubtractionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SnapshotCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SortCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SpecialIdentifierCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SubtractionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.SumCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.UnionCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.UserLogMsgCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.VersionCountCalcNode;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;
import com.ec.frmw.bs.calc.mathml.exception.XMLFormatException;
import com.ec.frmw.bs.calc.mathml.logger.CalcObjectLogger;
import com.ec.frmw.bs.calc.mathml.logger.SetEquationLogger;
import com.ec.frmw.scheduler.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Compiles MathML calculation rules, equations and set equations into trees of <em>CalculationNode</em>s
 * wrapped in <em>CompiledMathml</em>, and executes them.
 * After a rule set has been compiled, the dependencies between its sets are calculated
 * (see {@link #calculateSetDependencies(CompiledMathml.CompiledCalcRule) calculateSetDependencies()}).
 **/
public class MathmlInterpreter
{
	/**
	 * Named after the runtime class. Debug messages are wrapped in isDebugEnabled checks so their
	 * string concatenation is skipped when debug logging is off.
	 */
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Stays false for instances made with the implicit public constructor. It is handed to every
	 * IterationsCalcNode and decides how element-of nodes choose between versions and objects in
	 * buildApplyOperatorCalcTree.
	 */
	private boolean isNewEngine = false; // set by createInterpreterForNewEngine()

	/**
	 * Creates an instance in new engine mode.
	 */
	public static MathmlInterpreter createInterpreterForNewEngine()
	{
		MathmlInterpreter interpreter = new MathmlInterpreter();
		// The flag is assigned only here and never reset, so every later compile call on this
		// instance uses the new-engine iteration rules.
		interpreter.isNewEngine = true;
		return interpreter;
	}

	/** Compile an iterations document, a condition document and an assignment document into an equation.
	 * In new engine mode a backwards compatibility rule may switch iterations from versions to objects,
	 * see {@link #doVersionToObjectKeyConversionBackComp(Element, CalculationNode)}.
	 * @param id Id to be put in logging messages.
	 * @param iterationsDoc A MathML document, may be null.
	 * @param conditionDoc A MathML document, may be null.
	 * @param assignmentDoc A MathML document.
	 * @return A compiled equation.
	 **/
	public CompiledMathml compileSingleEquation(String id, Document iterationsDoc, Document conditionDoc, Document assignmentDoc) throws CalculationException
	{
		if (log.isDebugEnabled())	log.debug("Starting compilation of calc_equation id='" + id + "'.");

		// The parts are compiled in the order assignment, iterations, condition. The iterations
		// compiler receives the compiled assignment so the backwards compatibility rule can
		// inspect its left-hand side and right-hand side.
		CalculationNode[] iterations = null;
		CalculationNode condition = null;
		CalculationNode assignment = null;

		// The assignment is mandatory. The iterations and condition documents are optional and
		// become an empty array or null.
		if (assignmentDoc == null)
			throw new CompilationException("Failed to compile assignment for calc_equation id='" + id + "'. Document is null.");
		// Filled by compileAssignmentMathML with the left-hand variable name, or with "<unknown>"
		// when the name can't be read, and used as the equation's identifier.
		StringBuffer lhsIdentifier = new StringBuffer();
		// Any failure, including a root element of the wrong shape, is rethrown as a
		// CompilationException carrying the equation id.
		try		{assignment = compileAssignmentMathML(assignmentDoc.getRootElement(), lhsIdentifier);}
		catch (Exception ex) {throw new CompilationException("Failed to compile assignment for calc_equation id='" + id + "'.", ex);}

		try
		{
			// A missing document yields a zero-length array rather than null, so
			// IterationsCalcNode always receives an array.
			if (iterationsDoc == null)
				iterations = new CalculationNode[0];
			else
				iterations = compileIterationsMathML(iterationsDoc.getRootElement(), assignment);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile iterations for calc_equation id='" + id + "'.", ex);}

		try
		{
			// Without a document the condition stays null, which IterationsCalcNode receives as
			// is.
			if (conditionDoc != null) condition = compileConditionMathML(conditionDoc.getRootElement());
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile condition for calc_equation id='" + id + "'.", ex);}

		// The isNewEngine flag is forwarded unchanged, so equations compiled by one instance all
		// share the same engine mode.
		IterationsCalcNode iterationsCalcNode = new IterationsCalcNode(iterations, condition, assignment, isNewEngine);
		// The same id is used for the CompiledMathml wrapper and for the CompiledEquation inside
		// it.
		return new CompiledMathml(id, new CompiledMathml.CompiledEquation(id, lhsIdentifier.toString(), iterationsCalcNode));
	}

	/** Compile an iterations document, a condition document and an assignment document into a set equation.
	 * If the assignment's left-hand side is a <code>&lt;ci type="set"&gt;</code>, it is compiled with
	 * {@link #compileSetAssignmentMathML(Element, StringBuffer) compileSetAssignmentMathML()}, otherwise with
	 * {@link #compileAssignmentMathML(Element, StringBuffer) compileAssignmentMathML()}.
	 * @param id Id to be put in logging messages.
	 * @param iterationsDoc A MathML document, may be null.
	 * @param conditionDoc A MathML document, may be null.
	 * @param assignmentDoc A MathML document.
	 * @return A compiled set equation.
	 **/
	public CompiledMathml compileSingleSetEquation(String id, Document iterationsDoc, Document conditionDoc, Document assignmentDoc) throws CalculationException
	{
		// Follows the same sequence as compileSingleEquation; only the choice of assignment
		// compiler differs.
		if (log.isDebugEnabled())	log.debug("Starting compilation of calc_set_equation id='" + id + "'.");

		CalculationNode[] iterations = null;
		CalculationNode condition = null;
		CalculationNode assignment = null;

		if (assignmentDoc == null)
			throw new CompilationException("Failed to compile assignment for calc_set_equation id='" + id + "'. Document is null.");
		// Receives the set name or the variable name, depending on which compiler handles the
		// assignment.
		StringBuffer lhsIdentifier = new StringBuffer();
		try
		{
			// A set assignment is recognised only when the math root has one apply child with
			// exactly three children, an eq first and a <ci type="set"> second. Anything else, for
			// example a <ci type="variable"> left-hand side, falls back to the variable assignment
			// compiler. isSetAssignmentMathElement throws when the math element has one child that
			// is not an apply.
			if (isSetAssignmentMathElement(assignmentDoc.getRootElement()))
				assignment = compileSetAssignmentMathML(assignmentDoc.getRootElement(), lhsIdentifier);
			else
				assignment = compileAssignmentMathML(assignmentDoc.getRootElement(), lhsIdentifier);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile assignment for calc_set_equation id='" + id + "'.", ex);}

		try
		{
			// The compiled assignment is passed on, so the backwards compatibility rule can still
			// look at it. That rule returns false for any node that is not an
			// AssignVariableCalcNode.
			if (iterationsDoc == null)
				iterations = new CalculationNode[0];
			else
				iterations = compileIterationsMathML(iterationsDoc.getRootElement(), assignment);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile iterations for calc_set_equation id='" + id + "'.", ex);}

		try
		{
			if (conditionDoc != null) condition = compileConditionMathML(conditionDoc.getRootElement());
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile condition for calc_set_equation id='" + id + "'.", ex);}

		// The result has the same wrapper structure as an ordinary equation, so executeStatement
		// runs both kinds alike.
		IterationsCalcNode iterationsCalcNode = new IterationsCalcNode(iterations, condition, assignment, isNewEngine);
		return new CompiledMathml(id, new CompiledMathml.CompiledEquation(id, lhsIdentifier.toString(), iterationsCalcNode));
	}

	/** Compile a rule set from raw MathML.
	 * The equation blocks (with their equations) and the set definitions of the rules element are compiled
	 * into a CompiledCalcRule. The equation blocks are sorted and the set dependencies are calculated.
	 */
	public CompiledMathml compileCalcRule(Element rules) throws CalculationException
	{
		/* compileCalcRule processes the whole rules XML.
		 * compileEquationBlock processes a single equation-block XML-branch
		 * compileEquation processes a single equation XML-branch
		 */	

		String code = "<unknown>";
		// The code and name only label log and exception messages; compilation does not depend on
		// them.
		String name = "<unknown>";
		// Every exception inside, whether from XML shape, equations, sets or dependency checks,
		// ends up in one CompilationException naming the rule's code and name.
		try
		{
			// Extracting code and name does not throw an exception, it simply uses default values.
			try	{code = getSingleChildElement(rules, "code").getTextTrim();	}		catch (Exception e) {}
			// getTextTrim returns trimmed text, so a whitespace-only <code> also falls back to
			// "<unknown>". A missing or duplicated <code> element makes getSingleChildElement
			// throw, which is swallowed just above.
			if (code == null || code.length() == 0) code = "<unknown>";
			try	{name = getSingleChildElement(rules, "name").getTextTrim();	}		catch (Exception e) {}
			if (name == null || name.length() == 0) name = "<unknown>";
			if (log.isDebugEnabled()) log.debug("Starting compilation of calculation rules with code '" + code + "', name '" + name + "'.");

			// Both maps use the same synthetic block id as key, so the equations can be reattached
			// after the blocks are sorted.
			HashMap compiledBlocks = new HashMap(); // <blockId(String), CompiledEquationBlock>
			HashMap compiledEqnByBlocks = new HashMap(); // <blockId(String), ArrayList<CompiledEquation>>
			// Block ids are "EqBlockNumber0", "EqBlockNumber1", and so on in document order.
			// Because they don't use the name attribute, two blocks with the same name still stay
			// apart.
			String blockcounter = "EqBlockNumber";
			int blockIndex = 0;
			// The first pass over the children handles only equation-block elements. Sets and
			// unknown elements are dealt with in the second pass.
			for (Iterator it = rules.elementIterator(); it.hasNext();)
			{
				Element elm = (Element) it.next();
				if (elm.getName().equals("equation-block"))
				{
					// Reads the block's name and order attributes and compiles its optional
					// condition. The equations are compiled below, one child element at a time.
					CompiledMathml.CompiledEquationBlock eb = compileEquationBlock(elm);
					eb.blockId = blockcounter + blockIndex;
					compiledBlocks.put(blockcounter + blockIndex, eb);
					// Starts an empty list, so a block without equations ends up with a
					// zero-length equations array rather than null.
					compiledEqnByBlocks.put(blockcounter + blockIndex, new ArrayList());
					for (Iterator subIt = elm.elementIterator(); subIt.hasNext();)
					{
						Element subElm = (Element) subIt.next();
						if (subElm.getName().equals("equation"))
						{
							// Children other than <equation>, such as the block's <condition>, are
							// skipped by the name test above.
							ArrayList eqnsForBlock = (ArrayList) compiledEqnByBlocks.get(blockcounter + blockIndex);
							// Id is "Block <name>, eqn #<num>", followed by the variable name.
							String blockName = eb.name;
							// eqnsForBlock.size() + 1 is the 1-based position among the equations
							// already collected. The third equation of block "Main" gets "Block
							// Main, eqn #3", and ", eqn #3 (x)" once its variable name x is known.
							String id = "Block " + blockName + ", eqn #" + (eqnsForBlock.size() + 1);
							try
							{
								// Compile the equation.
								CompiledMathml.CompiledEquation eq = compileEquation(subElm);
								// The variable name comes from the equation's left-hand side.
								// compileEquation sets it to "<unknown>" when the name can't be
								// read.
								if (eq.varName != null) id += " (" + eq.varName + ")";
								eq.id = id;
								// Equations keep their document order within a block.
								eqnsForBlock.add(eq);
							}
							catch (Exception ex) {throw new CompilationException("Failed to compile equation '" + id + "'.", ex);}
						}
					}
					// Incremented only after all equations of the block, so they all use the same
					// key.
					blockIndex++;
				}
			}

			// The second pass compiles set definitions in document order. Known element names are
			// accepted silently, and any other name only logs a warning.
			ArrayList compiledSets = new ArrayList();
			for (Iterator it = rules.elementIterator(); it.hasNext();)
			{
				Element elm = (Element) it.next();
				// A <set> is compiled by compileSetDefinition, which rejects reserved set names.
				String type = elm.getName();
				if (type.equals("set"))
					compiledSets.add(compileSetDefinition(elm));
				else if (type.equals("equation-block") || type.equals("code") || type.equals("name"))
					;
				else
					log.warn("Unknown XML element '" + type + "'.");
			}

			// The rule object is filled in this order: sets, then blocks, then equations.
			// calculateSetDependencies needs all three.
			CompiledMathml.CompiledCalcRule compiledCalcRule = new CompiledMathml.CompiledCalcRule();
			compiledCalcRule.sets = new CompiledMathml.CompiledSetDefinition[compiledSets.size()];
			compiledSets.toArray(compiledCalcRule.sets);
			compiledCalcRule.equationBlocks = new CompiledMathml.CompiledEquationBlock[compiledBlocks.values().size()];
			// HashMap values come in no defined order. The following Arrays.sort therefore decides
			// the execution order through the blocks' own Comparable ordering, which is built from
			// the compiled order attribute.
			compiledBlocks.values().toArray(compiledCalcRule.equationBlocks);
			Arrays.sort(compiledCalcRule.equationBlocks);
			for (int i = 0;i < compiledCalcRule.equationBlocks.length;i++)
			{
				// The sorted array no longer matches insertion order, so each block's equations
				// are looked up again by its blockId.
				ArrayList eqns = (ArrayList)compiledEqnByBlocks.get(compiledCalcRule.equationBlocks[i].blockId);
				compiledCalcRule.equationBlocks[i].equations = new CompiledMathml.CompiledEquation[eqns.size()];
				eqns.toArray(compiledCalcRule.equationBlocks[i].equations);
			}
			compiledCalcRule.code = code;
			compiledCalcRule.name = name;
			// Resolves every set's transitive references and stores per-block set usage. It throws
			// for references to undefined sets or for cyclic set definitions, which fails the
			// whole compilation.
			calculateSetDependencies(compiledCalcRule);
			log.info("Finished compilation of calculation rules with code '" + code + "', name '" + name + "'.");
			// The finished rule is returned through the CompiledMathml wrapper that
			// executeCalcRule reads its calcRule from.
			return new CompiledMathml(compiledCalcRule);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile execution rules with code '" + code + "', name '" + name + "'.", ex);}
	}

	/** Executes compiled calculation rules.
	 * Sets up the InterpreterContext with the pre-defined sets (objects, this, *, global, system, empty)
	 * and the definitions of the rule's sets, then executes the equation blocks in order.
	 */	
	public void executeCalcRule(CompiledMathml mathml, ObjectCache objects, VariableCache variables, ScalarValue thisKey, ScalarValue globalKey, ScalarValue systemKey, Map engineParameters, CalcObjectLogger logger, CalculationDaytimeHelper daytimeHelper) throws CalculationException
	{
		// Reads the rule compiled by compileCalcRule. Its code and name also label the messages
		// below.
		CompiledMathml.CompiledCalcRule rules = mathml.calcRule;
		try
		{
			if (log.isDebugEnabled()) log.debug("Starting execution of calculation rules with code '" + rules.code + "', name '" + rules.name + "'.");

			// A new context is built for every run, so set and iterator caches don't carry values
			// between executions. The object cache, variable cache, logger and engine parameters
			// come from the caller.
			InterpreterContext ctx = new InterpreterContext();
			ctx.variableCache = variables;
			ctx.daytimeHelper = daytimeHelper;
			ctx.setCache = new SetCacheImpl();
			ctx.objectCache = objects;
			ctx.iteratorCache = new IteratorCacheImpl();
			ctx.calcObjectLogger = logger;
			ctx.engineParameters = engineParameters;
			ctx.calcRuleMathml = mathml;
			// Set up the default sets.
			SetValue objectsSet = ctx.objectCache.getObjectsSet();
			ctx.setCache.addSetDefinition("objects", "");
			ctx.setCache.setSet("objects", objectsSet);
			// "this", "global" and "system" are each one-element sets holding the key passed in.
			// Their declared object type is the type of that key.
			SetValueImpl thisSet = new SetValueImpl();
			thisSet.addValue(thisKey);
			ctx.setCache.addSetDefinition("this", thisKey.getObjectType());
			ctx.setCache.setSet("this", thisSet);
			// Each predefined set is also written to the set equation logger when one is present.
			// Its name and object type are set as attributes before the values are logged.
			if (logger != null)
			{
				SetEquationLogger sl = logger.getSetEquationLogger();
				if (sl != null)
				{
					sl.setAttribute("name", "this");
					sl.setAttribute("object-type", thisKey.getObjectType());
					sl.logSet(thisSet);
				}
			}
			// The "*" set starts empty and is declared with a null object type.
			SetValueImpl starSet = new SetValueImpl();
			ctx.setCache.addSetDefinition("*", null);
			ctx.setCache.setSet("*", starSet);
			SetValueImpl globalSet = new SetValueImpl();
			globalSet.addValue(globalKey);
			ctx.setCache.addSetDefinition("global", globalKey.getObjectType());
			ctx.setCache.setSet("global", globalSet);
			if (logger != null)
			{
				SetEquationLogger sl = logger.getSetEquationLogger();
				if (sl != null)
				{
					sl.setAttribute("name", "global");
					sl.setAttribute("object-type", globalKey.getObjectType());
					sl.logSet(globalSet);
				}
			}
			SetValueImpl systemSet = new SetValueImpl();
			systemSet.addValue(systemKey);
			ctx.setCache.addSetDefinition("system", systemKey.getObjectType());
			ctx.setCache.setSet("system", systemSet);
			if (logger != null)
			{
				SetEquationLogger sl = logger.getSetEquationLogger();
				if (sl != null)
				{
					sl.setAttribute("name", "system");
					sl.setAttribute("object-type", systemKey.getObjectType());
					sl.logSet(systemSet);
				}
			}

			{
				// Create an empty set with object type "STRING".
				ScalarValue emptySetKey = CalculationValueHelper.getCalculationValue("empty", "STRING", null).toScalarValue();
				// The scalar built from "empty" only supplies the object type for the definition.
				// It is never added, so the set stays without values.
				SetValueImpl emptySet = new SetValueImpl();	
				ctx.setCache.addSetDefinition("empty", emptySetKey.getObjectType());
				ctx.setCache.setSet("empty", emptySet);
				if (logger != null)
				{
					SetEquationLogger sl = logger.getSetEquationLogger();
					if (sl != null)
					{
						sl.setAttribute("name", "empty");
						sl.setAttribute("object-type", emptySetKey.getObjectType());
						sl.logSet(emptySet);
					}
				}
			}

			// Register the definitions of all sets of the rule.
			for (int s = 0;s < rules.sets.length;s++)
				ctx.setCache.addSetDefinition(rules.sets[s].setName, rules.sets[s].setObjectType);

			// Collect the sets used by the block conditions (only logged).
			HashSet setNames = new HashSet();
			// Condition set names are gathered over all blocks before any block runs. They are
			// only printed in the debug message below.
			for (int i = 0;i < rules.equationBlocks.length;i++)
				setNames.addAll(rules.equationBlocks[i].getSetNamesUsedByCondition());

			if (log.isDebugEnabled())
			{
				// Names are joined with a trailing ", ". For sets A and B this gives "Sets
				// required for conditions: A, B, ".
				String msg = "Sets required for conditions: ";
				for (Iterator it = setNames.iterator();it.hasNext();)
					msg += ((String)it.next()) + ", ";
				log.debug(msg);
			}

			// Blocks run strictly in the order sorted at compile time, so a later block sees
			// variables and sets produced by earlier ones through the shared context.
			for (int i = 0;i < rules.equationBlocks.length;i++)
			{
				// If the block's condition holds, log the sets needed by its equations.
				if (rules.equationBlocks[i].executeCondition(ctx))
				{
					// The set names are copied into a new HashSet, so the debug loop never
					// iterates the block's own collection.
					HashSet setNames2 = new HashSet(rules.equationBlocks[i].getSetNamesUsedByEquations());

					if (log.isDebugEnabled())
					{
						String msg = "Sets required for equations: ";
						for (Iterator it = setNames2.iterator();it.hasNext();)
							msg += ((String)it.next()) + ", ";
						log.debug(msg);
					}
				}

				// Called for every block whatever executeCondition returned above. The condition
				// result only chooses whether the debug message is written.
				rules.equationBlocks[i].execute(ctx);
			}
			if (log.isDebugEnabled()) log.debug("Finished execution of calculation rules with code '" + rules.code + "', name '" + rules.name + "'.");
		}
		catch (Exception ex) {throw new EvaluationException("Failed to execute calculation rules with code '" + rules.code + "', name '" + rules.name + "'.", ex);}
	}

	/** Execute the single statement of a compiled equation.
	 **/
	public void executeStatement(CompiledMathml mathml, InterpreterContext ctx) throws CalculationException
	{
		if (log.isDebugEnabled())
			log.debug("Start execution of statement with id '" + mathml.getId() + "'.");
		// Only a CompiledMathml made by the single-equation compile methods carries a statement. A
		// missing one is reported as an EvaluationException instead of a NullPointerException.
		CompiledMathml.CompiledEquation statement = mathml.statement;
		if (statement == null) throw new EvaluationException("Failed to execute compiled mathml with id '" + mathml.getId() + "': statements=<null>.");
		// The caller's context must already hold the caches the statement reads. Unlike
		// executeCalcRule, nothing is set up here.
		statement.execute(ctx);
		if (log.isDebugEnabled())
			log.debug("Finished execution of statement with id '" + mathml.getId() + "'.");
	}

	/**
	 * VERSION and OBJECT force the level for the element-of nodes built beneath. DEFAULT leaves
	 * the choice to the compatibility parameter. An explicit keytype attribute on the 'in' element
	 * always takes precedence over all three.
	 */
	private static enum IterationLevel {VERSION, OBJECT, DEFAULT}; // Overrides whether element-of iterations run over versions or objects
	/**
	 * Expects math > apply > (forall, condition > (and, apply...)). equation may be null, as it is
	 * from extractAndCompileIterations, and then the backwards compatibility rule never applies.
	 */
	private CalculationNode[] compileIterationsMathML(Element elm, CalculationNode equation) throws CalculationException
	{
		// Returned unchanged for an empty <math> element or a lone <ci type="empty"/>.
		CalculationNode[] iterations = new CalculationNode[0]; // default val

		String errorMsg = "An iteration element must be empty or contain a single element with xpath ";
		// Returns the number of child elements, which must be 0 or 1; more than one throws.
		int childCount = validateChildElementCount(elm, 0, 1, errorMsg + "'mathml/math/apply'.");
		if (childCount > 0)
		{
			// From here on elm points to the single apply, or to the <ci> marking no iterations.
			elm = (Element) elm.elements().get(0);
			boolean isEmpty = false; // default value
			if (elm.getName().equals("ci"))
			{
				// A <ci type="empty"/> with no children means that there are no iterations.
				String type = elm.attributeValue("type");
				if (type!=null && type.equals("empty") && elm.elements().size() == 0)
					isEmpty = true;
			}

			if (!isEmpty)
			{
				// Expect <forall/> followed by <condition>.
				List children = elm.selectNodes("*");
				// selectNodes("*") returns only child elements, so whitespace text and comments
				// don't count toward the two required children.
				if (children.size() != 2) throw new XMLFormatException("An <iterations> element with xpath 'mathml/math/apply' must contain exactly two children.");
				if (!((Element) children.get(0)).getName().equals("forall")) throw new XMLFormatException("An <iterations> element with xpath 'mathml/math/apply' must have a 'forall' element as its first child.");
				if (!((Element) children.get(1)).getName().equals("condition")) throw new XMLFormatException("An <iterations> element with xpath 'mathml/math/apply' must have a 'condition' element as its second child.");

				// Get all children (i.e. iterations).
				elm = (Element)children.get(1);
				// The condition must hold the "and" marker followed by at least one iteration. For
				// (and, apply(in i S), apply(in j T)) this gives two iteration nodes.
				children = elm.selectNodes("*");
				if (children.size() < 2) throw new XMLFormatException("An <iterations> element with xpath 'mathml/math/apply/condition' must contain exactly two or more children.");
				if (!((Element) children.get(0)).getName().equals("and")) throw new XMLFormatException("An <iterations> element with xpath 'mathml/math/apply/condition' must have an 'and' element as its first child.");

				List iterationElements = new ArrayList();
				// Starts at 1 to skip the leading "and" element.
				for (int i = 1;i < children.size();i++)
				{
					// A <ci type="empty"/> child is skipped only while no apply has been collected
					// yet. After an apply it, like any other non-apply element, raises an
					// XMLFormatException.
					elm = (Element) children.get(i);
					if (elm.getName().equals("apply"))
					{
						IterationLevel iterationLevelOverride = IterationLevel.DEFAULT; // default value
						// The rule is tried only when an equation is available, the instance is in
						// new engine mode and backwards compatibility is enabled. In any other
						// case the iteration keeps the DEFAULT level.
						if (equation != null && isNewEngine && CalcParameters.isVersioningBackwardsCompatibilityEnabled())
							if (doVersionToObjectKeyConversionBackComp(elm, equation)) // backwards compatibility rule
								iterationLevelOverride = IterationLevel.OBJECT; // set row-level override property
						// The apply holds an 'in' operator, so buildApplyOperatorCalcTree turns it
						// into an element-of node and applies the override there.
						CalculationNode iteration = buildCalculationTree(elm, false, false, iterationLevelOverride);
						if (log.isDebugEnabled()) log.debug("Found iteration:\r\n" + iteration.printTree());
						iterationElements.add(iteration);
					}
					else if (elm.getName().equals("ci") && elm.attributeValue("type").equals("empty") && iterationElements.size() == 0)
					{
						// Empty iteration.
						;
					}
					else
						throw new XMLFormatException("Found non-empty iterations child named '" + elm.getName() + "' where 'apply' element was expected.");
				}

				// Iterations keep their document order, which is the order IterationsCalcNode
				// receives them in.
				iterations = (CalculationNode[]) iterationElements.toArray(new CalculationNode[0]);
			}
		}

		return iterations; // empty if no iterations are needed
	}

	/** Backwards compatibility rule: decides whether an iteration of a variable assignment runs over objects
	 * instead of versions.
	 * An explicit keytype attribute on the 'in' element decides. Otherwise objects are used when the iterator
	 * is referenced by the left-hand side subscripts and is used in a date aggregation on the right-hand side.
	 */
	@Deprecated
	private boolean doVersionToObjectKeyConversionBackComp(Element iterationElm, CalculationNode equation)
	{
		// Only variable assignments carry the left-hand subscripts the rule inspects. Any other
		// node keeps versions.
		if (!(equation instanceof AssignVariableCalcNode))
			return false;
		
		try
		{
			// Expects the iteration apply to hold the 'in' operator first and the iterator <ci>
			// second. A shorter element throws, and the catch below turns that into false.
			Element inElm = (Element) iterationElm.elements().get(0); // The 'in' operator element.
			Element iteratorElm = (Element) iterationElm.elements().get(1);
			// An explicit keytype attribute decides alone. Any other value, or no attribute, falls
			// through to the structural test.
			String keytype = inElm.attributeValue("keytype");
			if ("objects".equals(keytype))
				return true;
			if ("versions".equals(keytype))
				return false;
			// Without an iterator name there is nothing to match, so versions are kept.
			String iteratorName = iteratorElm.getTextTrim();
			if (iteratorName == null || iteratorName.length() == 0)
				return false;
			
			AssignVariableCalcNode assignment = (AssignVariableCalcNode)equation;
			
			// get the undeclared iterators used in the LHS subscripts
			HashSet<String> iteratorsReferencedByLHS = new HashSet<String>();
			// getSubscripts may return null, for example for an unsubscripted left-hand side,
			// which leaves the set empty.
			CalculationNode[] lhsSubscripts = assignment.getSubscripts();
			if (lhsSubscripts != null)
			{
				for (CalculationNode subscript : lhsSubscripts)
					findUndeclaredIteratorNamesBackComp(subscript, iteratorsReferencedByLHS);
			}
			
			// Both tests must hold. For x[o] = sum over d of y[d, o], where y's first dimension is
			// a day-level date type, o appears in the left-hand subscripts and in y's subscripts
			// next to the sum iterator d, so o iterates over objects.
			boolean useObjects = iteratorsReferencedByLHS.contains(iteratorName) && isIteratorUsedInDateAggregationBackComp(iteratorName, assignment.getRHS());
			if (log.isDebugEnabled())
				log.debug("Applied iteration keytype backwards compatibility rule: " + iteratorName + " = " + useObjects + "\r\n" + equation.printTree());
			return useObjects;
			
		}
		catch (Exception ex)
		{
			// Any failure while inspecting the tree is logged as a warning and treated as "keep
			// versions" instead of failing compilation.
			log.warn("Failed to apply backwards compatible rules for iteration keytype.", ex);
			return false;
		}

	}

	/** Collects the names of iterators resolved in a tree, not descending into element-of nodes.
	 */
	@Deprecated
	private void findUndeclaredIteratorNamesBackComp(CalculationNode node, HashSet<String> names)
	{
		// Element-of nodes declare iterators, so the walk stops there and only iterators used
		// without a declaration are collected.
		if (node == null || node instanceof ElementOfCalcNode)
			return;

		// Iterator resolutions are leaves for this walk; their children are not visited.
		if (node instanceof ResolveIteratorCalcNode)
		{
			names.add(((ResolveIteratorCalcNode)node).getIteratorName());
		}
		else
		{
			// Any node with null children ends the walk on that branch.
			Collection children = node.getChildNodes();
			if (children != null)
				for (Iterator iter = children.iterator();iter.hasNext();)
					findUndeclaredIteratorNamesBackComp((CalculationNode)iter.next(), names);
		}
	}

	/**
	 * Checks whether the iterator is used inside a sum over another iterator, by a variable whose date dimension
	 * uses the sum's iterator and whose subscripts also use this iterator.
	 */
	@Deprecated
	private boolean isIteratorUsedInDateAggregationBackComp(String iteratorName, CalculationNode node)
	{
		// Only sums start the actual check. Every other node just passes the search on to its
		// children.
		if (node instanceof SumCalcNode)
		{
			SumCalcNode sumNode = (SumCalcNode)node;
			// Casts the sum's subscript to an element-of node. If it is some other node, the
			// ClassCastException reaches doVersionToObjectKeyConversionBackComp, which answers
			// false.
			String sumIteratorName = ((ElementOfCalcNode)sumNode.getSubscript()).getIteratorName(); // the sum's subscript is an element-of node
			// The sum aggregates over a different iterator. The test succeeds when its operand
			// holds at least one variable indexed by both the sum iterator in a date dimension and
			// the outer iterator.
			if (!iteratorName.equals(sumIteratorName))
			{
				// The sum aggregates over another iterator: look for variables using both iterators.
				List<CalculationNode> variables = new ArrayList<CalculationNode>();
				findVariablesUsingDateAndObjectIteratorBackComp(sumNode.getOperand(), sumIteratorName, iteratorName, variables);
				return variables.size() > 0;
			}
			else
			{
				// A sum over the same iterator name declares it anew, so only sums nested in its
				// operand can still count.
				return isIteratorUsedInDateAggregationBackComp(iteratorName, sumNode.getOperand());
			}
		}
		else if (node != null)
		{
			// Stops at the first child branch that qualifies.
			Collection children = node.getChildNodes();
			if (children != null)
			{
				for (Iterator iter = children.iterator();iter.hasNext();)
				{
					if (isIteratorUsedInDateAggregationBackComp(iteratorName, (CalculationNode)iter.next()))
						return true;
				}
			}
		}

		// Reached for null nodes, leaf nodes and branches with no qualifying sum.
		return false;
	}

	/**
	 * Collects the <code>ResolveVariableCalcNode</code>s in a tree that use the date iterator in a (non sub-day) date
	 * dimension and also use the object iterator in any of their subscripts.
	 */
	@Deprecated
	private void findVariablesUsingDateAndObjectIteratorBackComp(CalculationNode node, String dateIterator, String objectIterator, List<CalculationNode> variables)
	{
		// Only variable resolutions are tested; the search descends through every other node.
		if (node instanceof ResolveVariableCalcNode)
		{
			ResolveVariableCalcNode variableCalcNode = (ResolveVariableCalcNode)node;
			// The children are taken as the subscripts in order, so the subscript at index d
			// belongs to the dimension type at index d.
			ArrayList<CalculationNode> variableSubscripts = new ArrayList(variableCalcNode.getChildNodes());
			
			// The dimension object types are listed in brackets in the variable name.
			String signature = variableCalcNode.getVariableName();
			int pos1 = signature.indexOf('[');
			int pos2 = signature.indexOf(']');
			String[] dimObjectTypes = new String[0];
			if (pos1 > -1 && pos2 > -1)
				dimObjectTypes = signature.substring(pos1 + 1, pos2).split(",");

			boolean usesDateIterator = false;
			boolean usesObjectIterator = false;
			// compute if there is a dependence on date iterator
			for (int d = 0;d < dimObjectTypes.length;d++)
			{
				// Only date dimensions that are not sub-day types count as date dimensions for
				// this rule.
				if (CalculationValueHelper.isDateObjectType(dimObjectTypes[d]) && !CalculationValueHelper.isSubDayObjectType(dimObjectTypes[d]))
				{
					HashSet<String> iteratorNames = new HashSet<String>();
					findUndeclaredIteratorNamesBackComp(variableSubscripts.get(d), iteratorNames);
					// Set when the date iterator appears anywhere in that dimension's subscript,
					// outside element-of nodes.
					usesDateIterator |= iteratorNames.contains(dateIterator);
				}
			}
			// compute if there is a dependence on object iterator
			if (usesDateIterator)
			{
				for (int d = 0;d < dimObjectTypes.length;d++)
				{
					HashSet<String> iteratorNames = new HashSet<String>();
					findUndeclaredIteratorNamesBackComp(variableSubscripts.get(d), iteratorNames);
					usesObjectIterator |= iteratorNames.contains(objectIterator);
				}			
			}
			// Both conditions must hold for the same variable.
			if (usesObjectIterator && usesDateIterator)
				variables.add(variableCalcNode);
		}
		else if (node != null)
		{
			Collection children = node.getChildNodes();
			if (children != null)
			{
				for (Iterator iter = children.iterator();iter.hasNext();)
					findVariablesUsingDateAndObjectIteratorBackComp((CalculationNode)iter.next(), dateIterator, objectIterator, variables);
			}
		}
	}

	/**
	 * Returns null for an empty <math> element or a lone <ci type="empty"/>, meaning the equation
	 * has no condition.
	 */
	private CalculationNode compileConditionMathML(Element mathElm) throws CalculationException
	{
		CalculationNode condition = null; // default value

		// The <math> element is either empty or has a single child.
		int childCount = validateChildElementCount(mathElm, 0, 1, "A condition's <math> element must be empty or have exactly one child element.");
		if (childCount > 0) // condition is present!
		{
			Element condEqnElm = (Element) mathElm.elements().get(0);
			boolean isEmpty = false; // default value
			if (condEqnElm.getName().equals("ci"))
			{
				// A <ci type="empty"/> with no children means that there is no condition.
				String type = condEqnElm.attributeValue("type");
				// Only a childless <ci> with type "empty" counts as no condition. A <ci> of any
				// other type is compiled as the condition itself.
				if (type!=null && type.equals("empty") && condEqnElm.elements().size() == 0)
					isEmpty = true;
			}

			if (!isEmpty)
			{
				// Flags are false, so an eq in the condition becomes a comparison, never an
				// assignment.
				condition = buildCalculationTree(condEqnElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				if (log.isDebugEnabled()) log.debug("Found condition:\r\n" + condition.printTree());
			}
		}

		return condition;
	}

	/**
	 * Expects math > apply(eq, lhs, rhs). The name written to lhsIdentifier is only a label;
	 * buildCalculationTree validates the real structure.
	 */
	private CalculationNode compileAssignmentMathML(Element math, StringBuffer lhsIdentifier) throws CalculationException
	{
		CalculationNode equation = null;

		validateChildElementCount(math, 1,1,"An equations's <math> element must have exactly one child element.");
		Element apply = getSingleChildElement(math, "apply");
		validateChildElementCount(apply, 3,3,"An equation's top <apply> element must have exactly three child elements.");
		List eqChildElements = apply.elements();
		validateElementName((Element)eqChildElements.get(0),"eq","An equation's top <apply> element must be an assignment.");
		// Extracting the name is best effort. Any failure, such as an element with fewer than two
		// children, is swallowed and leaves "<unknown>".
		String varName = "<unknown>";
		try
		{
			Element varElm = (Element)eqChildElements.get(1);
			// A bare <ci> left-hand side carries the name as its text.
			if (varElm.getName().equals("ci"))
			{
				varName = varElm.getTextTrim();
			}
			else
			{
				// Otherwise the variable name is the second child of the LHS.
				varElm = (Element) varElm.elements().get(1);
				if (varElm.getName().equals("ci"))
					varName = varElm.getTextTrim();
			}
		}
		catch (Exception e) {}
		// Appended before compilation, so the buffer holds the name even when building the tree
		// fails below.
		lhsIdentifier.append(varName);
		if (log.isDebugEnabled()) log.debug("Found equation for " + varName + ", xml is:\r\n" + apply.asXML());
		// assignVar=true makes the top eq a variable assignment through
		// buildVariableAssignmentTree. That method rejects any left-hand type other than variable,
		// logstmt or special-identifier, including set.
		try	{equation = buildCalculationTree(apply, false, true, IterationLevel.DEFAULT);}
		catch (Exception ex) {throw new CompilationException("Failed to compile equation (main part), variable name is '" + varName + "'.", ex);}
		if (log.isDebugEnabled()) log.debug("Built equation calculation tree:\r\n" + equation.printTree());

		return equation;
	}

	private CalculationNode compileSetAssignmentMathML(Element math, StringBuffer lhsIdentifier) throws CalculationException
	{
		String name = "<unknown>";

		try
		{
			// Expects math > apply(eq, ci, rhs), with an eq element that has no children.
			validateChildElementCount(math, 1, 1, "A set definition's <math> element must have exactly one child element.");
			Element eq = getSingleChildElement(math, "apply");
			validateChildElementCount(eq, 3, 3,           	"A set definition must start with an assigment with two arguments.");
			Element operatorElm = (Element) eq.elements().get(0);           validateElementName(operatorElm, "eq", "A set definition must start with an assignment with two arguments.");
			validateChildElementCount(operatorElm, 0, 0,  	"A set definition must start with an assigment with two arguments.");
			// The set name is the trimmed text of a childless <ci>; its type attribute is not
			// checked here.
			name = validateAndGetSimpleIdentifier((Element) eq.elements().get(1), "A set assigment's left-hand side must be a <ci> element with no children.");
			// These six names are the sets executeCalcRule predefines. Redefining one would clash
			// with its registration in the set cache.
			if (name.equals("this") || name.equals("global") || name.equals("objects") || name.equals("system") || name.equals("empty") || name.equals("*"))
				throw new CompilationException("The identifier name '" + name + "' is a reserved name that can't be used for new sets.");
			if (log.isDebugEnabled()) log.debug("Found definition of set '" + name + "', xml is:\r\n" + eq.asXML());

			// assignSet=true makes the top eq a set assignment through buildSetAssignmentTree.
			CalculationNode node = buildCalculationTree(eq, true, false, IterationLevel.DEFAULT);
			if (log.isDebugEnabled()) log.debug("Built calculation tree:\r\n" + node.printTree());

			if (log.isDebugEnabled()) log.debug("Compiled set '" + name + "'");
			// Appended only after a successful build, unlike compileAssignmentMathML.
			lhsIdentifier.append(name);
			return node;
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile set " + (name == null ? "<unknown>" : "'" + name + "'") + ".", ex);}
	}

	protected CompiledMathml.CompiledEquationBlock compileEquationBlock(Element elm) throws CalculationException
	{
		// The name is mandatory and appears in equation ids and error messages.
		String name = elm.attributeValue("name");
		if (name == null || name.length() == 0) throw new XMLFormatException("Found an equation block with no name.");

		// Get the order of the block.
		String strOrder = elm.attributeValue("order");
		int order = 0;
		try	{order = Integer.parseInt(strOrder);}
		catch (Exception ex) {throw new CompilationException("Found an equation block with name '" + name + "' with invalid execution order '" + strOrder + "'.");}

		try
		{
			// The condition is optional; null means none. Equations are attached later by
			// compileCalcRule.
			CalculationNode condition = extractAndCompileCondition(elm);

			return new CompiledMathml.CompiledEquationBlock(name, order, condition);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile equation block with name '" + name + "'.", ex);}
	}

	protected CompiledMathml.CompiledSetDefinition compileSetDefinition(Element elmSet) throws CalculationException
	{
		String name = "<unknown>";
		try
		{
			// Expects set > mathml > math, with exactly one element child under <mathml>.
			Element mathml = getSingleChildElement(elmSet, "mathml");

			validateChildElementCount(mathml, 1, 1, "A set definition's <mathml> element must have exactly one child element.");
			Element math = getSingleChildElement(mathml, "math");
			// The type attribute is passed on unchanged and may be null. executeCalcRule registers
			// it as the set's object type.
			String type = elmSet.attributeValue("type");

			StringBuffer nameBuffer = new StringBuffer();
			// The buffer receives the set name only once compilation succeeds, so errors before
			// that report "<unknown>".
			CalculationNode node = compileSetAssignmentMathML(math, nameBuffer);
			name = nameBuffer.toString();
			return new CompiledMathml.CompiledSetDefinition(name, type, node);
		}
		catch (Exception ex) {throw new CompilationException("Failed to compile set " + (name == null ? "<unknown>" : "'" + name + "'") + ".", ex);}
	}

	protected CompiledMathml.CompiledEquation compileEquation(Element elmEqn) throws CalculationException
	{
		CalculationNode[] iterations = null;
		CalculationNode equation = null;
		CalculationNode condition = null;
		CalculationNode statement = null;

		StringBuffer identifierName = new StringBuffer();

		// Compiled in the order equation, condition, iterations. The iterations path passes a null
		// equation, so the versioning compatibility rule never applies to equations of a rule set.
		equation = extractAndCompileEquation(elmEqn, identifierName);
		condition = extractAndCompileCondition(elmEqn);
		iterations = extractAndCompileIterations(elmEqn);

		// Combined exactly like the single-equation compile paths, with the same engine mode flag.
		IterationsCalcNode iterationsCalcNode = new IterationsCalcNode(iterations, condition, equation, isNewEngine);
		statement = iterationsCalcNode;
		CompiledMathml.CompiledEquation res = new CompiledMathml.CompiledEquation(statement);
		// "<unknown>" is the fallback when no left-hand name could be read.
		res.varName = "<unknown>";
		if (identifierName.length() > 0)
			res.varName = identifierName.toString();
		return res;
	}

	/** Finds, for every set, all other sets it refers to (directly or indirectly), and for every equation block
	 * the sets used by its condition (<em>setsUsedByCondition</em>) and by the whole block (<em>setsUsedByEquations</em>).
	 */
	void calculateSetDependencies(CompiledMathml.CompiledCalcRule cm) throws CalculationException
	{
		// Build the set lookups.
		HashMap setsByName = new HashMap(); // <String, CompiledSetDefinition>
		// Set names are map keys, so when two sets share a name the later definition wins.
		for (int i = 0;i < cm.sets.length;i++)
			setsByName.put(cm.sets[i].setName, cm.sets[i]);

		// See which other sets each set uses.
		HashMap refsByName = new HashMap(); // <String, Collection<String>>
		// Fills refsByName with each set's transitive references. Sets already resolved during an
		// earlier recursion are skipped there.
		for (int i = 0;i < cm.sets.length;i++)
		{
			// After this call the set's entry is a non-null collection, which the debug loop
			// relies on.
			calculateSetDependenciesRec(refsByName, setsByName, cm.sets[i]);
			if (log.isDebugEnabled())
			{
				String msg = "Set dependencies for " + cm.code + "." + cm.sets[i].setName + ": ";
				Collection refs = (Collection)refsByName.get(cm.sets[i].setName);
				for (Iterator it = refs.iterator();it.hasNext();)
					msg += ((String)it.next()) + ", ";
				log.debug(msg);
			}
		}

		// For all the equation blocks, calculate which sets they use.
		for (int i = 0;i < cm.equationBlocks.length;i++)
		{
			// allRefs collects what the whole block needs, equations and condition. conditionRefs
			// collects only what the condition needs.
			HashSet allRefs = new HashSet();
			HashSet conditionRefs = new HashSet();
			for (int eqNo = 0;eqNo < cm.equationBlocks[i].equations.length;eqNo++)
			{
				HashSet eqRefs = new HashSet();
				CompiledMathml.CompiledEquation eqn = cm.equationBlocks[i].equations[eqNo];
				// Collects the sets resolved directly in this equation's tree. Indirect ones are
				// added from refsByName below.
				findReferencedSets(eqn.equation, eqRefs);

				// Direct references, including predefined set names, are kept in the block's
				// usage.
				allRefs.addAll(eqRefs);

				/* For each used set, add the sets used by it. */
				for (Iterator it = eqRefs.iterator();it.hasNext();)
				{
					// Predefined names are skipped because they have no entry in refsByName.
					String refName = (String)it.next();
					// Pre-defined sets have no definitions.
					if (refName.equals("objects") || refName.equals("global") || refName.equals("this") || refName.equals("system") || refName.equals("*") || refName.equals("empty")) continue;

					// A name missing from refsByName belongs to no <set> of this rule, so the
					// equation can't be executed.
					HashSet indirectRefs = (HashSet)refsByName.get(refName);
					if (indirectRefs == null)
						throw new CompilationException("Equation " + (eqNo + 1) + " in block '" + cm.equationBlocks[i].name + "' references non-existent set '" + refName + "'.");

					/* Add all the referenced set's referenced sets to ourselves. */
					allRefs.addAll(indirectRefs);
				}
			}

			// Blocks without a condition keep an empty conditionRefs set.
			if (cm.equationBlocks[i].condition != null)
			{
				HashSet eqRefs = new HashSet();
				// Resolved the same way as the equations: direct references, then each one's
				// transitive references.
				findReferencedSets(cm.equationBlocks[i].condition, eqRefs);
				conditionRefs.addAll(eqRefs);

				/* For each used set, add the sets used by it. */
				for (Iterator it = eqRefs.iterator();it.hasNext();)
				{
					String refName = (String)it.next();
					// Pre-defined sets have no definitions.
					if (refName.equals("objects") || refName.equals("global") || refName.equals("this") || refName.equals("system") || refName.equals("*") || refName.equals("empty")) continue;

					HashSet indirectRefs = (HashSet)refsByName.get(refName);
					if (indirectRefs == null)
						throw new CompilationException("Condition in block '" + cm.equationBlocks[i].name + "' references non-existent set '" + refName + "'.");

					/* Add all the referenced set's referenced sets to ourselves. */
					conditionRefs.addAll(indirectRefs);
				}
				// Condition sets are merged into the block total only after the transitive ones
				// have been added.
				allRefs.addAll(conditionRefs);
			}
			// A condition using A, where A is defined from B, together with an equation using C,
			// gives setsUsedByCondition {A, B} and setsUsedByEquations {A, B, C}.
			cm.equationBlocks[i].setsUsedByCondition = conditionRefs;
			cm.equationBlocks[i].setsUsedByEquations = allRefs;
			if (log.isDebugEnabled())
			{
				String msg = "Set dependencies for eqn block " + cm.code + "." + cm.equationBlocks[i].name + ": ";
				for (Iterator it = allRefs.iterator();it.hasNext();)
					msg += ((String)it.next()) + ", ";
				log.debug(msg);

				msg = "Set dependencies for eqn block " + cm.code + "." + cm.equationBlocks[i].name + " (condition only): ";
				for (Iterator it = conditionRefs.iterator();it.hasNext();)
					msg += ((String)it.next()) + ", ";
				log.debug(msg);
			}
		}
	}

	/**
	 * Depth-first resolution. A null entry marks a set whose processing is under way, and a
	 * non-null entry holds its finished transitive reference set.
	 */
	void calculateSetDependenciesRec(HashMap refsByName, HashMap setsByName, CompiledMathml.CompiledSetDefinition set) throws CalculationException
	{
		/* Check that the set doesn't already have been processed. If so our
		 * referenced sets have already been collected.
		 */
		if (refsByName.containsKey(set.setName)) return;

		/* Put ourselves in the refs list. But with no dependencies. */
		refsByName.put(set.setName, null);
		// allMyRefs also keeps predefined set names, because the direct references are copied in
		// before they are filtered.
		HashSet allMyRefs = new HashSet();
		HashSet myDirectRefs = new HashSet();

		// Reads the set's compiled equation to find its direct references.
		findReferencedSets(set.setEquation, myDirectRefs);
		allMyRefs.addAll(myDirectRefs);

		for (Iterator it = myDirectRefs.iterator();it.hasNext();)
		{
			/* Find the referenced set definition and check it. */
			String depName = (String)it.next();

			// Ignore pre-defined sets.
			if (depName.equals("objects") || depName.equals("global") || depName.equals("this") || depName.equals("system") || depName.equals("*") || depName.equals("empty")) continue;

			// Checked before recursion, so a reference to an undefined set fails with the name of
			// the set that uses it.
			if (!setsByName.containsKey(depName)) throw new CompilationException("Set '" + set.setName + "' references the non-existing set '" + depName + "'.");
			// Only defined sets reach this point; predefined names were skipped above.
			CompiledMathml.CompiledSetDefinition refedSet = (CompiledMathml.CompiledSetDefinition)setsByName.get(depName);

			// Reaching a set still marked null means a cycle. For A from B and B from A,
			// processing A marks A, recurses into B, and B finds A marked and throws "Set 'B'
			// references itself.".
			if (refsByName.containsKey(depName) && refsByName.get(depName) == null)
				throw new CompilationException("Set '" + set.setName + "' references itself.");

			/* Process the referenced set first, so that its dependencies are known.
			 * Sets already processed are skipped by the check at the top.
			 */
			calculateSetDependenciesRec(refsByName, setsByName, refedSet);

			/* The set gets the referenced set's dependencies. */
			allMyRefs.addAll((Collection)refsByName.get(depName));
		}

		/* We have all dependencies now. */
		refsByName.put(set.setName, allMyRefs);
	}

	/** Collects the names of all sets resolved within a tree.
	 **/
	void findReferencedSets(CalculationNode tree, HashSet dest) 
	{
		// Recurses depth-first through getChildNodes and records each ResolveSetCalcNode's set
		// name. The HashSet merges repeated references.
		if (tree == null || tree.getChildNodes() == null) return;
		Iterator it = tree.getChildNodes().iterator();
		while (it.hasNext())
		{
			CalculationNode child = (CalculationNode) it.next();
			if (child instanceof ResolveSetCalcNode)
				dest.add(((ResolveSetCalcNode)child).getSetName());
			// Recursion continues below set resolutions too, so nested references are found as
			// well.
			findReferencedSets(child, dest);
		}
	}

	/** Expects the parent element to contain a <mathml> element with a <math> child.
	 */
	CalculationNode extractAndCompileEquation(Element parentElm, StringBuffer lhsIdentifier) throws CalculationException
	{
		CalculationNode equation = null;

		// getSingleChildElement throws when <mathml> is missing or repeated, so an equation
		// without one fails.
		Element mathml = getSingleChildElement(parentElm, "mathml");
		validateChildElementCount(mathml, 1, 1, "An equation's <mathml> element must have exactly one child element.");
		Element math = getSingleChildElement(mathml, "math");
		// Adds the left-hand identifier to the caller's buffer as a side effect.
		equation = compileAssignmentMathML(math, lhsIdentifier);

		return equation;
	}

	CalculationNode extractAndCompileCondition(Element parentElm) throws CalculationException
	{
		CalculationNode condition = null;

		Element conditionElm = null;
		// element() tests for presence first, so a missing <condition> yields null instead of an
		// exception. Two <condition> elements still throw.
		if (parentElm.element("condition") != null) conditionElm = getSingleChildElement(parentElm, "condition");
		if (conditionElm != null)
		{
			// Empty <condition> and empty <mathml> both mean no condition. Only a full condition >
			// mathml > math path is compiled.
			int childCount = validateChildElementCount(conditionElm, 0, 1, "A <condition> element must be empty or contain a single <mathml> element.");
			if (childCount > 0)
			{
				Element condMathmlElm = getSingleChildElement(conditionElm, "mathml");

				childCount = validateChildElementCount(condMathmlElm, 0, 1, "A condition's <mathml> element must be empty or have exactly one child element.");
				if (childCount > 0) // condition present!
					condition = compileConditionMathML(getSingleChildElement(condMathmlElm, "math"));
			}
		}
		return condition;
	}

	CalculationNode[] extractAndCompileIterations(Element parentElm) throws CalculationException
	{
		// Returned as is when <iterations> is missing or empty at any level.
		CalculationNode[] iterations = new CalculationNode[0];

		Element elm = null;
		// Checked with element() first, as for conditions, so only a duplicated <iterations>
		// raises an error.
		if (parentElm.element("iterations") != null) elm = getSingleChildElement(parentElm, "iterations");
		if (elm != null)
		{
			String errorMsg = "An <iterations> element must be empty or contain a single element with xpath ";
			// Each level, iterations and then mathml, may be empty, which ends the search with no
			// iterations.
			int childCount = validateChildElementCount(elm, 0, 1, errorMsg + "'mathml'.");
			if (childCount > 0)
			{
				elm = getSingleChildElement(elm, "mathml");
				childCount = validateChildElementCount(elm, 0, 1, errorMsg + "'mathml/math'.");
				if (childCount > 0)
				{
					elm = getSingleChildElement(elm, "math");
					// No equation is passed, so the backwards compatibility rule is skipped for
					// these iterations.
					iterations = compileIterationsMathML(elm, null);
				}
			}
		}
		return iterations;
	}

	protected Element getSingleChildElement(Element parent, String name) throws CalculationException
	{
		Element res = null;
		// All children are scanned rather than stopping at the first match, so duplicates are
		// detected.
		Iterator it = parent.elementIterator();
		while (it.hasNext())
		{
			Element elm = (Element) it.next();
			if (elm.getName().equals(name))
			{
				// Exactly one match is required, and both zero and several matches throw. Callers
				// that swallow the exception for an optional child handle duplicate elements as
				// if absent.
				if (res != null) throw new XMLFormatException("Found several child elements named '" + name + "' where only one was expected.");
				res = elm;
			}
		}
		// Reached when no child has the requested name.
		if (res == null) throw new XMLFormatException("No child element named '" + name + "' where found where one was expected.");
		return res;
	}

	/** Builds a calculation tree from a <ci>, <cn>, <exponentiale>, <set>, <apply> or <interval> element.
	 **/
	protected CalculationNode buildCalculationTree(Element mathml, boolean assignSet, boolean assignVar, IterationLevel iterationLevelOverride) throws CalculationException
	{
		// assignSet and assignVar matter only for a top-level eq. Every recursive call below
		// passes false for both, so nested eq elements become comparisons.
		CalculationNode node = null;
		String elmName = mathml.getName();
		List childNodes = mathml.elements();
		// Dispatch is on the element name. Any name not handled leaves node null, and the
		// XMLFormatException at the end reports it.
		if (elmName.equals("ci"))
		{
			// <ci type="variable"> for variables.
			// <ci type="constant"> for constants.
			// <ci type="set"> for sets.
			// <ci type="iterator"> for iterators.
			String name = mathml.getTextTrim();
			// The type attribute is required. A <ci> without it, or with any type other than the
			// four listed, is rejected.
			String type = mathml.attributeValue("type");
			// Constants use the untrimmed text as a STRING value, while the other <ci> types use
			// the trimmed name.
			if (type != null && type.equals("constant"))
				node = new ConstantCalcNode(CalculationValueHelper.getCalculationValue(mathml.getText(), "STRING", null));
			else if (type != null && type.equals("set"))
				node = new ResolveSetCalcNode(name);
			else if (type != null && type.equals("iterator"))
				node = new ResolveIteratorCalcNode(name);
			else if (type != null && type.equals("variable"))
				node = new ResolveVariableCalcNode(name);
			else
			{
				throw new XMLFormatException("Invalid <ci> type, found '" + type + "' where expecting 'constant', 'set', 'iterator' or 'variable'.");
			}
		}
		else if (elmName.equals("cn"))
			node = new ConstantCalcNode(CalculationValueHelper.getCalculationValue(mathml.getTextTrim(), "NUMBER", null));
		else if (elmName.equals("exponentiale"))
			node = new ConstantCalcNode(RealValue.E);
		else if (elmName.equals("set"))
		{
			// The <set> element has two children. The first is a <condition> wrapping the operand,
			// and the second is the iteration that supplies the elements.
			validateChildElementCount(mathml, 2, 2, "The <set> element requires two arguments.");
			Element conditionElm = (Element) childNodes.get(0);
			validateElementName(conditionElm, "condition", "The <set> element's first argument must be a <condition> element.");
			validateChildElementCount(conditionElm, 1, 1, "The <set> element's first argument must be a <condition> element with exactly one child.");
			Element operandElm = (Element) conditionElm.elements().get(0);	    // Extract operand MathML.
			Element iterationElm = (Element) childNodes.get(1);
			IterationLevel subscriptIterLevelOverride = IterationLevel.DEFAULT; // default rule in backwards compatibility mode
			// With backwards compatibility off, the iteration feeding a set filter always runs
			// over versions, unless its 'in' element carries an explicit keytype.
			if (!CalcParameters.isVersioningBackwardsCompatibilityEnabled())
				subscriptIterLevelOverride = IterationLevel.VERSION; // switch to pure version iterations
			// Only the iteration receives the override. The operand is built with DEFAULT.
			CalculationNode iteration = buildCalculationTree(iterationElm, false, false, subscriptIterLevelOverride);
			CalculationNode operand = buildCalculationTree(operandElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
			node = new SetFilterCalcNode(iteration, operand);
		}
		else if (elmName.equals("apply"))
		{
			// An apply must name an operator or hold a single wrapped expression.
			if (childNodes.size() == 0)
				throw new XMLFormatException("Found an empty <apply> element");
			// A single-child apply is unwrapped. The override is kept, but the assignment flags
			// are reset to false.
			if (childNodes.size() == 1)
				return buildCalculationTree((Element) childNodes.get(0), false, false, iterationLevelOverride);

			Element firstElm = (Element) childNodes.get(0);
			String fname = firstElm.getName();
			// Only the five set comparison names go to the operator builder. Every other csymbol
			// names a function handled by buildCSymbolFunctionCalcTree.
			if (fname.equals("csymbol") && !isCSymbolOperator(firstElm))
			{
				// A <csymbol> that is not a set comparison operator names a special function.
				node = buildCSymbolFunctionCalcTree(mathml, childNodes);
			}
			else
			{
				// Receives the flags unchanged, so a top-level eq can become a set or variable
				// assignment there.
				node = buildApplyOperatorCalcTree(mathml, childNodes, assignSet, assignVar, iterationLevelOverride);
			}		
		}
		else if (elmName.equals("interval"))
		{
			// An interval needs exactly two children. Outside a selector it has no subscripts,
			// which the null argument below reflects.
			if (childNodes.size() != 2)
				throw new XMLFormatException("Found an <interval> element with " + childNodes.size() + " children.");
			node = buildIntervalOperatorCalcTree(mathml, childNodes, null);
		}

		// Also reached for <apply> operators that fail earlier? No: they throw themselves, so this
		// covers only unknown element names at this level.
		if (node == null)
			throw new XMLFormatException("Unknown MathML element <" + elmName + ">");

		return node;
	}

	private boolean isCSymbolOperator(Element elem)
	{
		// The same names are built into SetCompareCalcNode by the csymbol branch of
		// buildApplyOperatorCalcTree.
		String operator = elem.getTextTrim();
		return "fulleq".equals(operator) || "classeq".equals(operator) || "prsuperset".equals(operator) || "superset".equals(operator) || "overlap".equals(operator);
	}

	protected CalculationNode buildCSymbolFunctionCalcTree(Element mathml, List childNodes) throws CalculationException
	{
		// Each recognised name creates a node after checking argument and subscript counts.
		// Arguments and subscripts are then compiled and added, and the node validates itself
		// last.
		FunctionCalcNodeBase node = null;

		// The function name is the trimmed text of the leading <csymbol>.
		String fname = ((Element) childNodes.get(0)).getTextTrim();
		try // try for catch of "Couldn't build execution tree..."
		{
			// The first child is the <csymbol> naming the function. An optional <condition> as second
			// child holds the subscripts; the remaining children are the arguments.

			int firstArgumentElement = 1; // Use second child as first argument...
			// For apply(csymbol argmax, condition(s1), a, b) a condition is present, so arguments
			// start at child 2 and there are 2 arguments and 1 subscript.
			int numArguments = childNodes.size() - 1; // All children except the <csymbol>.
			int numSubscripts = 0;
			List<Element> subscriptElements = null;
			if (childNodes.size() > 1 && ((Element)childNodes.get(1)).getName().equals("condition"))
			{
				++firstArgumentElement;
				--numArguments;
				subscriptElements = ((Element)childNodes.get(1)).elements();
				numSubscripts = subscriptElements.size();
			}

			if (fname.equals("round"))
			{
				// round accepts one to three arguments and no subscripts.
				if (numArguments < 1 || numArguments > 3) throw new XMLFormatException("The '" + fname + "' function must have at least one and at most three arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new RoundCalcNode();
			}
			else if (fname.equals("argmin") || fname.equals("argmax"))
			{
				// argmin and argmax need exactly two arguments and at least one subscript, and the
				// name is passed to the node.
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts < 1) throw new XMLFormatException("The '" + fname + "' function must have at least one subscript, found " + numSubscripts + ".");
				node = new ArgMinMaxCalcNode(fname);
			}
			else if (fname.equals("midnight") || fname.equals("firstOfMonth") || fname.equals("firstOfYear") || fname.equals("firstOfQuarter"))
			{
				// The four date truncations share one node class, which receives the function
				// name.
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts != 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new DateTruncCalcNode(fname);
			}
			else if (fname.equals("toSubDay") || fname.equals("toDay") || fname.equals("toMonth") || fname.equals("toYear"))
			{
				// The four date casts share DateCastCalcNode, which receives the target name.
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts != 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new DateCastCalcNode(fname);
			}
			else if (fname.equals("lookup"))
			{
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new LookupCalcNode();
			}
			else if (fname.equals("isValid"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new IsValidCalcNode();
			}
			else if (fname.equals("isZero"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new IsZeroCalcNode();
			}
			else if (fname.equals("days") || fname.equals("months") || fname.equals("years"))
			{
				// days, months and years take two arguments. The node receives the unit name.
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new DaysMonthsYearsCalcNode(fname);
			}
			else if (fname.equals("addDays"))
			{
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new AddDaysCalcNode();
			}
			else if (fname.equals("addSubDays"))
			{
				// addSubDays is checked for three arguments.
				if (numArguments != 3) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new AddSubDaysCalcNode();
			}
			else if (fname.equals("addMonths"))
			{
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new AddMonthsCalcNode();
			}
			else if (fname.equals("elementAt"))
			{
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new ElementAtCalcNode();
			}
			else if (fname.equals("sortAsc") || fname.equals("sortDesc"))
			{
				// sortAsc and sortDesc take one argument and exactly one subscript.
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts != 1) throw new XMLFormatException("The '" + fname + "' function must have one subscript, found " + numSubscripts + ".");
				node = new SortCalcNode(fname);
			}
			else if (fname.equals("args"))
			{
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function must have no subscripts, found " + numSubscripts + ".");
				node = new ArgsCalcNode();
			}
			else if (fname.equals("engineParameter"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new EngineParameterCalcNode();
			}
			else if (fname.equals("extfn"))
			{
				// extfn takes two arguments and no subscripts.
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new ExternalFunctionCalcNode();
			}
			else if (fname.equals("versionCount"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new VersionCountCalcNode();
			}
			else if (fname.equals("objectCount"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new ObjectCountCalcNode();
			}
			else if (fname.equals("snapshot"))
			{
				// snapshot takes two arguments and no subscripts.
				if (numArguments != 2) throw new XMLFormatException("The '" + fname + "' function must have exactly two arguments, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new SnapshotCalcNode();
			}
			else if (fname.equals("expand"))
			{
				if (numArguments != 1) throw new XMLFormatException("The '" + fname + "' function must have exactly one argument, found " + numArguments + ".");
				if (numSubscripts > 0) throw new XMLFormatException("The '" + fname + "' function can't have subscripts, found " + numSubscripts + ".");
				node = new ExpandCalcNode();
			}

			// Reached only for a csymbol name matched by none of the branches above.
			if (node == null)
				throw new XMLFormatException("Unknown MathML csymbol construct '" + fname + "' as first child to an <apply> construct.");

			// Arguments are added in document order. The first failing one is reported with its
			// 1-based position, such as "argument 2 of 3".
			for (int argIndex = 0;argIndex < numArguments;argIndex++)
			{
				try
				{
					// add args
					Element argElm = (Element) childNodes.get(argIndex + firstArgumentElement);
					// Arguments never receive the caller's override.
					CalculationNode arg = buildCalculationTree(argElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					node.addArgument(arg);
				}
				catch (Exception ex) {throw new CompilationException("Compilation failed for argument " + (argIndex+1) + " of " + numArguments + ".", ex);}
			}

			for (int s = 0;s < numSubscripts;s++)
			{
				try
				{
					// add subscripts
					Element subElm = subscriptElements.get(s);
					
					// Only sort subscripts are forced to versions, and only when backwards
					// compatibility is off. All other function subscripts use DEFAULT.
					IterationLevel subscriptIterLevelOverride = IterationLevel.DEFAULT; // default row-level iteration rule
					if (node instanceof SortCalcNode && !CalcParameters.isVersioningBackwardsCompatibilityEnabled())
						subscriptIterLevelOverride = IterationLevel.VERSION; // switch to pure version iterations
					
					CalculationNode sub = buildCalculationTree(subElm, false, false, subscriptIterLevelOverride);
					node.addSubscript(sub);
					
				}
				catch (Exception ex)
				{
					throw new CompilationException("Compilation failed for subscript " + (s+1) + " of " + numSubscripts + ".", ex);
				}
			}

			// Let the node validate its arguments and subscripts.
			node.validate();
		}
		catch (Exception ex)
		{
			// Every failure, from count checks, child compilation or the node's own validate, is
			// wrapped with the function name.
			throw new CompilationException("Couldn't build calculation tree for csymbol function '" + fname + "'.", ex);
		}

		return node;
	}

	/**
	 * @param childNodes children of parsed 'apply' node.
	 */
	protected CalculationNode buildApplyOperatorCalcTree(Element mathml, List childNodes, boolean assignSet, boolean assignVar, IterationLevel iterationLevelOverride) throws CalculationException
	{
		// Builds the node for a standard operator. Children from firstGenericParam onward are then
		// compiled and added as generic parameters.
		CalculationNode node = null;
		// Branches that consume their children themselves set this to Integer.MAX_VALUE, so the
		// final loop adds nothing. arctan sets it to 2 because it has already consumed child 1.
		int firstGenericParam = 1; // index of the first child added as a generic parameter
		Element firstElm = (Element) childNodes.get(0);
		String fname = firstElm.getName();

		try // try for catch of "Couldn't build execution tree..."
		{
			if (fname.equals("plus"))
			{
				// Counts include the operator element, so 3 means at least two operands;
				// apply(plus, a, b) has three children.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<plus/> requires at least two arguments.");
				node = new AdditionCalcNode();
			}
			else if (fname.equals("minus"))
			{
				// minus accepts a single operand as well as several.
				validateChildElementCount(mathml, 2, Integer.MAX_VALUE, "<minus/> requires at least one argument.");
				node = new SubtractionCalcNode();
			}
			else if (fname.equals("times"))
			{
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<times/> requires at least two arguments.");
				node = new MultiplicationCalcNode();
			} 
			else if (fname.equals("arctan"))
			{
				// The first operand goes to the constructor. Any further children are added as
				// generic parameters.
				validateChildElementCount(mathml, 1, Integer.MAX_VALUE, "<arctan/> requires at least one argument.");
				Element baseElm = (Element) childNodes.get(1);
				CalculationNode tangentValue = buildCalculationTree(baseElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				node = new ArcusTanCalcNode(tangentValue);
				firstGenericParam = 2; // The first argument is already passed to the constructor.
			} 
			else if (fname.equals("divide"))	
			{
				// Extract the dividend and the divisor.
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				Element dividendElm = (Element) childNodes.get(1);
				CalculationNode dividend = buildCalculationTree(dividendElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				Element divisorElm = (Element) childNodes.get(2);
				CalculationNode divisor = buildCalculationTree(divisorElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				node = new DivisionCalcNode(dividend, divisor);

				// No generic parameters.
				firstGenericParam = Integer.MAX_VALUE;
			}
			else if (fname.equals("min") || fname.equals("max"))
			{
				// min and max take two or more operands, and the node receives the operator name.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				node = new MinMaxCalcNode(fname);
			}
			else if (fname.equals("card"))
			{
				// card takes exactly one operand.
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires exactly one argument.");
				node = new CardinalityCalcNode();
			}
			else if (fname.equals("selector"))
			{
				// A selector's first argument is either an <interval> or a named <ci>. The
				// remaining children are subscripts, an owner or a date, depending on the form.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "A <selector/> must have at least two arguments.");
				Element nameElm = (Element) childNodes.get(1);
				
				// With an interval, the children after it are subscripts. Three to five children
				// means one to three subscripts; apply(selector, interval(a, b), s1, s2) has four
				// children and two subscripts.
				if ("interval".equalsIgnoreCase(nameElm.getName()))
				{
					if (childNodes.size() < 3 || childNodes.size() > 5)
						throw new XMLFormatException("Found an <interval> element with " + (childNodes.size() - 2) + " subscripts."); // -2 = -firstElm -intervalElm
					
					// The interval must hold exactly two elements, which become its parameters.
					List intervalChildNodes = nameElm.elements();
					if (intervalChildNodes.size() != 2)
						throw new XMLFormatException("Found an <interval> element with " + intervalChildNodes.size() + " children.");
					
					List<Element> subscriptElements = new ArrayList<Element>();
					for (int i = 2; i < childNodes.size(); i++)
						subscriptElements.add((Element)childNodes.get(i));
					
					node = buildIntervalOperatorCalcTree(nameElm, intervalChildNodes, subscriptElements);
				}
				else
				{
					// The identifier must be a childless <ci>, and its type attribute picks the
					// node.
					String name = validateAndGetSimpleIdentifier(nameElm, "The first argument to a <selector/> must be a <ci> element with no children.");
					String type = nameElm.attributeValue("type");

					if (type != null && type.equals("attribute"))
					{
						// An attribute lookup takes a name and an owner, plus an optional date, so
						// three or four children.
						validateChildElementCount(mathml, 3, 4, "An attribute lookup must have a <selector/> with at least two arguments."); // optional date argument
						Element ownerElm = (Element) childNodes.get(2);
						CalculationNode owner = buildCalculationTree(ownerElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
						CalculationNode date = null;
						// A fourth child is the date. Without it the node receives a null date.
						if (childNodes.size() > 3)
						{
							Element dateElm = (Element)childNodes.get(3);
							date = buildCalculationTree(dateElm, false, false, IterationLevel.DEFAULT);
						}
						node = new ResolveAttributeCalcNode(name, owner, date);
						firstGenericParam = Integer.MAX_VALUE; // No generic parameters.
					}
					else if (type != null && type.equals("variable"))
					{
						node = new ResolveVariableCalcNode(name);
						// Children from index 2 on are the variable's subscripts, added through
						// the generic loop below.
						firstGenericParam = 2; // Skip the selector and name elements; the rest are the subscripts.
					}
					else
					{
						throw new XMLFormatException("Invalid <ci> type, found '" + type + "' where expecting 'attribute' or 'variable'.");
					}
				}
			}
			else if (fname.equals("in"))
			{
				validateChildElementCount(mathml, 3, 3, "A <elementOf/> must have exactly two arguments.");
				Element inElm = (Element)childNodes.get(0);
				Element nameElm = (Element)childNodes.get(1);
				String name = validateAndGetSimpleIdentifier(nameElm, "The first argument to a <elementOf/> must be a <ci> element with no children.");
				if (name.equals("this") || name.equals("global") || name.equals("objects") || name.equals("empty") && !name.equals("*"))
					throw new CompilationException("The identifier name '" + name + "' is a reserved name that can't be used for new iterators.");
				// Child 2 is the set expression iterated over. It is built with DEFAULT; the
				// override applies to this element-of node only.
				CalculationNode set = buildCalculationTree((Element) childNodes.get(2), false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				
				boolean groupVersions;
				
				// Precedence: an explicit keytype first, then the override, then the compatibility
				// parameter. With no keytype and a DEFAULT override, versions are grouped into
				// objects only when backwards compatibility is disabled.
				if (isNewEngine) // Rules for the new engine.
				{
					String keytype = inElm.attributeValue("keytype");
					if ("objects".equals(keytype))
						groupVersions = true;
					else if ("versions".equals(keytype))
						groupVersions = false;
					else if (iterationLevelOverride == IterationLevel.OBJECT) // override by the backwards compatibility rule
						groupVersions = true;
					else if (iterationLevelOverride == IterationLevel.VERSION)
						groupVersions = false;
					else // group versions unless backwards compatibility mode is enabled
						groupVersions = !CalcParameters.isVersioningBackwardsCompatibilityEnabled();
				}
				else // Otherwise always iterate over versions.
				{
					// Outside new engine mode keytype attributes and overrides are ignored.
					groupVersions = false;
				}
				if (log.isDebugEnabled())
					log.debug("Created ElementOfCalcNode with groupVersions = " + groupVersions);

				// The iterator name and set are held by the node itself, so no generic parameters
				// follow.
				node = new ElementOfCalcNode(name, set, groupVersions);
				firstGenericParam = Integer.MAX_VALUE;
			}
			else if (fname.equals("sum"))
			{
				// The sum's condition wraps a single subscript, typically an element-of iteration,
				// and the third child is the summed operand.
				validateChildElementCount(mathml, 3, 3, "The <sum/> function requires two arguments.");
				Element conditionElm = (Element) childNodes.get(1);
				validateElementName(conditionElm, "condition", "The <sum/> function's first argument must be a <condition> element.");
				validateChildElementCount(conditionElm, 1, 1, "The <sum/> function's first argument must be a <condition> element with exactly one child.");
				Element subscriptElm = (Element) conditionElm.elements().get(0);	    // Extract subscript MathML.
				CalculationNode subscript = buildCalculationTree(subscriptElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				Element operandElm = (Element) childNodes.get(2);
				CalculationNode operand = buildCalculationTree(operandElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				node = new SumCalcNode(subscript, operand);
				// No generic parameters.
				firstGenericParam = Integer.MAX_VALUE;
			}
			else if (fname.equals("union"))
			{
				// Two forms share this name. With a leading <condition> it is an arbitrary union
				// over an iteration; otherwise it is a union of two or more set operands.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				// With a condition as the first argument, this is an arbitrary union.
				Element conditionElm = (Element) childNodes.get(1);
				// The arbitrary form allows only the condition and one operand, so exactly three
				// children.
				if (conditionElm != null && "condition".equals(conditionElm.getName()))
				{
					validateChildElementCount(mathml, 3, 3, "The arbitrary <union/> function requires two arguments.");
					validateChildElementCount(conditionElm, 1, 1, "The arbitrary <union/> function's first argument must be a <condition> element with exactly one child.");
					Element subscriptElm = (Element) conditionElm.elements().get(0);	    // Extract subscript MathML.
					CalculationNode subscript = buildCalculationTree(subscriptElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					Element operandElm = (Element) childNodes.get(2);
					CalculationNode operand = buildCalculationTree(operandElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					node = new ArbitraryUnionCalcNode(subscript, operand);
					// No generic parameters.
					firstGenericParam = Integer.MAX_VALUE;
				}
				else
				{
					// Else it's a simple union of the arguments.
					node = new UnionCalcNode();
				}
			}
			else if (fname.equals("intersect"))
			{
				// Mirrors the union branch: a leading <condition> selects the arbitrary form,
				// otherwise the operands are intersected.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				Element conditionElm = (Element) childNodes.get(1);
				if (conditionElm != null && "condition".equals(conditionElm.getName()))
				{
					validateChildElementCount(mathml, 3, 3, "The arbitrary <intersect/> function requires two arguments.");
					validateChildElementCount(conditionElm, 1, 1, "The arbitrary <intersect/> function's first argument must be a <condition> element with exactly one child.");
					Element subscriptElm = (Element) conditionElm.elements().get(0);	    // Extract subscript MathML.
					CalculationNode subscript = buildCalculationTree(subscriptElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					Element operandElm = (Element) childNodes.get(2);
					CalculationNode operand = buildCalculationTree(operandElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					node = new ArbitraryIntersectCalcNode(subscript, operand);
					// No generic parameters.
					firstGenericParam = Integer.MAX_VALUE;
				}
				else
				{
					// Else it's a simple intersection of the arguments.
					node = new IntersectCalcNode();
				}
			}
			else if (fname.equals("setdiff"))
			{
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				// setdiff takes two or more operands, added as generic parameters.
				node = new SetSubtractionCalcNode();
			}
			else if (fname.equals("eq"))
			{
				// Set assignment, variable assignment or comparison, depending on the context.
				if (assignSet)
				{
					// The assignment builders validate and compile all children themselves, so
					// this returns without the generic parameter loop.
					return buildSetAssignmentTree(mathml);
				}
				else if (assignVar)
				{
					return buildVariableAssignmentTree(mathml);
				}
				else
				{
					validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
					// A nested eq is a comparison, like neq and the ordering operators below, each
					// with exactly two operands.
					node = new CompareCalcNode(fname);
				}
			}
			else if (fname.equals("neq"))
			{
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				node = new CompareCalcNode(fname);
			}
			else if (fname.equals("lt") || fname.equals("leq") || fname.equals("gt") || fname.equals("geq"))
			{
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				node = new CompareCalcNode(fname);
			}
			else if (fname.equals("and"))
			{
				// and and or take two or more operands.
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				node = new AndCalcNode();
			}
			else if (fname.equals("or"))
			{
				validateChildElementCount(mathml, 3, Integer.MAX_VALUE, "<" + fname + "/> requires at least two arguments.");
				node = new OrCalcNode();
			}
			else if (fname.equals("not"))
			{
				// not takes exactly one operand, so two children.
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires at least two arguments.");
				node = new NotCalcNode();
			}
			else if (fname.equals("power"))
			{
				// Base and exponent are passed to the constructor, in that order.
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				Element baseElm = (Element) childNodes.get(1);
				CalculationNode base = buildCalculationTree(baseElm, false, false, IterationLevel.DEFAULT);	// default row-level iteration rule
				Element expElm = (Element) childNodes.get(2);
				CalculationNode exp = buildCalculationTree(expElm, false, false, IterationLevel.DEFAULT);	// default row-level iteration rule
				node = new PowerCalcNode(base, exp);
				// No generic parameters.
				firstGenericParam = Integer.MAX_VALUE; 
			} 
			else if (fname.equals("abs"))
			{
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires one argument.");
				node = new AbsCalcNode();
			}
			else if (fname.equals("log"))
			{
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires one argument.");
				// log and ln share LogarithmCalcNode and differ only in the name passed.
				node = new LogarithmCalcNode("log");
			}
			else if (fname.equals("ln"))
			{
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires one argument.");
				node = new LogarithmCalcNode("ln");
			} 
			else if (fname.equals("rem"))
			{
				// rem becomes ModCalcNode with dividend and divisor in document order.
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				Element dividendElm = (Element) childNodes.get(1);
				CalculationNode dividend = buildCalculationTree(dividendElm, false, false, IterationLevel.DEFAULT);	// default row-level iteration rule
				Element divisorElm = (Element) childNodes.get(2);
				CalculationNode divisor = buildCalculationTree(divisorElm, false, false, IterationLevel.DEFAULT);	// default row-level iteration rule
				node = new ModCalcNode(dividend, divisor);
				// No generic parameters.
				firstGenericParam = Integer.MAX_VALUE; 
			}
			else if (fname.equals("floor"))
			{
				validateChildElementCount(mathml, 2, 2, "<" + fname + "/> requires one argument.");
				node = new FloorCalcNode();
			}

			else if ("csymbol".equals(fname))
			{
				// A csymbol reaching here has already been accepted by isCSymbolOperator. Any
				// other text would leave node null and fail below.
				String operator = firstElm.getTextTrim();
				if ("fulleq".equals(operator) || "classeq".equals(operator) || "prsuperset".equals(operator) || "superset".equals(operator) || "overlap".equals(operator))
				{
					validateChildElementCount(mathml, 3, 3, "<csymbol>" + operator + "</csymbol> requires exactly two arguments.");
					node = new SetCompareCalcNode(operator);
				}
			}
			else if ("prsubset".equals(fname))
			{
				// prsubset and subset use their MathML element names, while the superset and
				// overlap tests come from csymbol text.
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				node = new SetCompareCalcNode(fname);
			}
			else if ("subset".equals(fname))
			{
				validateChildElementCount(mathml, 3, 3, "<" + fname + "/> requires exactly two arguments.");
				node = new SetCompareCalcNode(fname);
			}
		}
		catch (Exception ex)
		{
			// The message lists the child element names. For apply(divide, ci) it reads "{divide,
			// ci}".
			String msg = "Couldn't build execution tree for <apply>-construct with the subelements {";
			for (int i = 0;i < childNodes.size();i++)
			{
				if (i > 0) msg += ", ";
				msg += ((Element) childNodes.get(i)).getName();
			}
			msg += "}.";
			throw new CompilationException(msg, ex);
		}

		// Reached when fname matched no branch, for example an unsupported MathML operator.
		if (node == null)
			throw new XMLFormatException("Unknown MathML function or operator '" + fname + "' as first child to an <apply> construct.");

		// Process remaining generic parameters.
		for (int pnum = firstGenericParam;pnum < childNodes.size();pnum++)
		{
			try
			{
				// Generic parameters always use DEFAULT, so an override does not reach operands of
				// plain operators.
				CalculationNode subTree = buildCalculationTree((Element) childNodes.get(pnum), false, false, IterationLevel.DEFAULT);	// default row-level iteration rule
				((CalculationNodeBase)node).addParameter(subTree);
			}
			catch (Exception ex)
			{
				// Parameter numbers are 1-based and counted from the first generic child. For
				// apply(plus, a, b) a failure in b reads "parameter number 2 of 2".
				throw new CompilationException("Compilation failed for " + fname + " parameter number " + (pnum + 1 - firstGenericParam) + " of " + (childNodes.size() - firstGenericParam) + ".", ex);
			}
		}
		return node;
	}

	/** Extracts the left-hand side and right-hand side of a set assignment.
	 * IMPORTANT! This ASSUMES that it is actually an set assignment.
	 * @param mathml The apply element representing the eq node.
	 **/
	protected CalculationNode buildSetAssignmentTree(Element mathml) throws CalculationException
	{
		// Checks the structure again because the method can be called directly, independent of the
		// dispatch in buildApplyOperatorCalcTree.
		validateChildElementCount(mathml, 3, 3, "A set assignment must have exactly three child elements.");
		List childElements = mathml.elements();
		validateElementName((Element) childElements.get(0), "eq", "A set assignment's first element must be an assignment.");
		Element lhs = (Element) childElements.get(1);
		Element rhs = (Element) childElements.get(2);

		// Only the form of the left-hand side is checked: a childless <ci>. Its type attribute and
		// reserved names are not checked here.
		String setName = validateAndGetSimpleIdentifier(lhs, "A set assignment must have a simple identifier as the left-hand side.");

		// The right-hand side may be any expression; an eq inside it becomes a comparison.
		CalculationNode eqn = buildCalculationTree(rhs, false, false, IterationLevel.DEFAULT);
		return new AssignSetCalcNode(setName, eqn);
	}

	/** Extracts the left-hand side and right-hand side of a variable assignment.
	 * IMPORTANT! This ASSUMES that it is actually a variable assignment.
	 * @param mathml The apply element representing the eq node.
	 **/
	protected CalculationNode buildVariableAssignmentTree(Element mathml) throws CalculationException
	{
		// Expects apply(eq, lhs, rhs). The left-hand side is a bare <ci> or an apply(selector, ci,
		// subscripts...).
		validateChildElementCount(mathml, 3, 3, "A variable assignment must have exactly three child elements.");
		List childElements = mathml.elements();
		validateElementName((Element) childElements.get(0), "eq", "A variable assignment's first element must be an assignment.");
		Element lhs = (Element) childElements.get(1);
		Element rhs = (Element) childElements.get(2);
		String lhsErrorMsg;
		String varName;
		String type;
		CalculationNode[] subscripts;
		CalculationNode eqn = null;
		lhsErrorMsg = "The left-hand side of a variable assignment must be a single <ci> element or an <apply> element with a <selector/> child.";
		List lhs_elements = lhs.elements();
		// A left-hand side without child elements must be a childless <ci>, and it has no
		// subscripts.
		if (lhs_elements.size() == 0)
		{
			validateElementName(lhs, "ci", lhsErrorMsg);
			validateChildElementCount(lhs, 0, 0, lhsErrorMsg);

			varName = lhs.getTextTrim();
			type = lhs.attributeValue("type");
			subscripts = new CalculationNode[0];  // No subscripts.
		}
		else
		{
			validateElementName(lhs, "apply", lhsErrorMsg);
			// At least three children, so the selector form always has one or more subscripts.
			validateChildElementCount(lhs, 3, Integer.MAX_VALUE, lhsErrorMsg);
			Element selectorElm = (Element) lhs_elements.get(0);
			validateElementName(selectorElm, "selector", lhsErrorMsg);
			validateChildElementCount(selectorElm, 0, 0, lhsErrorMsg);

			Element nameElm = (Element) lhs_elements.get(1);
			varName = validateAndGetSimpleIdentifier(nameElm, lhsErrorMsg);
			type = nameElm.attributeValue("type");
			if (log.isDebugEnabled())
				log.debug("Building assignment node for variable '" + varName + "'");

			// Extract all subscripts.
			int numSubscripts = lhs_elements.size() - 2;  // Skip the first two children (selector and name).
			subscripts = new CalculationNode[numSubscripts];
			for (int sn = 0;sn < numSubscripts;sn++)
			{
				Element subscriptElm = (Element)lhs_elements.get(sn + 2);  // Skip the first two children (selector and name).
				subscripts[sn] = buildCalculationTree(subscriptElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
			}
		}

		// The type comes from the <ci> holding the name. Only these three kinds are assignments;
		// anything else, including "set", is rejected.
		if (type == null || (!type.equals("variable") && !type.equals("logstmt") && !type.equals("special-identifier")))
			throw new XMLFormatException("Left-hand side operand has missing or invalid type '" + type + "'.");

		// For a logstmt named REMARK the right-hand side stays null and is never compiled. Every
		// other assignment compiles it.
		if (!type.equals("logstmt") || !"REMARK".equals(varName)) // the RHS of a REMARK is not compiled
			eqn = buildCalculationTree(rhs, false, false, IterationLevel.DEFAULT); // default row-level iteration rule

		//	Hand it over to the correct handler.
		if (type.equals("variable"))
		{
			// Plain variable assignments are the only kind the versioning compatibility rule
			// inspects.
			return new AssignVariableCalcNode(varName, subscripts, eqn);
		}
		else if (type.equals("special-identifier"))
		{
			return new SpecialIdentifierCalcNode(varName, subscripts, eqn);
		}
		else
		{
			// Special check for logstmt types.
			if (type.equals("logstmt") && "RESPONSE".equals(varName))
			{
				if (subscripts.length != 1)
					throw new XMLFormatException("Left-hand side RESPONSE has " + subscripts.length + " subscripts when exactly 1 was expected.");
				if (eqn == null)
					throw new XMLFormatException("Right-hand side of RESPONSE assignment is <null>.");
				return new AssignResponseParamCalcNode(subscripts[0], eqn);
			}

			// Every other logstmt, including REMARK with its null right-hand side, becomes a user
			// log message node.
			return new UserLogMsgCalcNode(varName, subscripts, eqn);
		}
	}

	/**
	 * The subscripts are compiled first and passed to the constructor. The two interval children
	 * are then added as parameters in document order.
	 */
	protected CalculationNode buildIntervalOperatorCalcTree(Element mathml, List<CalculationNode> childNodes, List<Element> subscripts) throws CalculationException
	{
		CalculationNode node = null;
		String fname = mathml.getName();

		// Stays empty when subscripts is null, as for an interval outside a selector.
		List<CalculationNode> sub = new ArrayList<CalculationNode>();
		if (subscripts != null)
		{
			for (int s = 0;s < subscripts.size();s++)
			{
				try
				{
					// add subscripts
					Element subElm = subscripts.get(s);
					CalculationNode subNode = buildCalculationTree(subElm, false, false, IterationLevel.DEFAULT); // default row-level iteration rule
					sub.add(subNode);
				}
				catch (Exception ex) {throw new CompilationException("Compilation failed for subscript " + (s+1) + " of " + subscripts.size() + ".", ex);}
			}
		}
		
		try // try for catch of "Couldn't build execution tree..."
		{
			// Counts the interval element's own children, which must be exactly two.
			validateChildElementCount(mathml, 2, 2, "<interval> requires two arguments.");
			node = new IntervalCalcNode(sub);
		}
		catch (Exception ex)
		{
			String msg = "Couldn't build execution tree for <interval>-construct with the subelements {";
			for (int i=0;i<childNodes.size();i++)
			{
				if (i>0) msg += ", ";
				msg += ((Element) childNodes.get(i)).getName();
			}
			msg += "}.";
			throw new CompilationException(msg, ex);
		}

		if (node == null)
			throw new XMLFormatException("Unknown MathML function or operator '" + fname + "'");

		// Process the interval bounds.
		for (int pnum = 0;pnum < childNodes.size();pnum++)
		{
			try
			{
				CalculationNode subTree = buildCalculationTree((Element) childNodes.get(pnum), false, false, IterationLevel.DEFAULT); // default row-level iteration rule
				((CalculationNodeBase)node).addParameter(subTree);
			}
			catch (Exception ex)
			{
				// Parameter numbers are 1-based, so a failure in the second interval child reads
				// "parameter number 2 of 2".
				throw new CompilationException("Compilation failed for " + fname + " parameter number " + (pnum + 1) + " of " + (childNodes.size()) + ".", ex);
			}
		}
		return node;
	}


	// ---- Helper methods -------------------------------------------------------------------------

	/** Checks if the number of child element nodes of an element node is within a given range.
	 */
	protected int validateChildElementCount(Element elm, int mincount, int maxcount, String msg) throws CalculationException
	{
		// A null element fails with the caller's message, like an out-of-range count.
		if (elm != null)
		{
			int cnt = elm.elements().size();
			// Both bounds are inclusive and count only element children. Callers pass
			// Integer.MAX_VALUE for "no upper limit".
			if (cnt >= mincount && cnt <= maxcount)
				return cnt;
		}
		throw new XMLFormatException(msg);
	}

	/** Checks the name of an element node.
	 */
	protected void validateElementName(Element elm, String name, String msg) throws CalculationException
	{
		// A null element fails with the caller's message instead of a NullPointerException.
		if (elm != null && elm.getName().equals(name))
			return; // OK
		throw new XMLFormatException(msg);
	}

	/** Get the element's simple identifier name. The element must be a <ci> with no child elements.
	 */
	protected String validateAndGetSimpleIdentifier(Element elm, String msg) throws CalculationException
	{
		validateElementName(elm, "ci", msg);
		validateChildElementCount(elm, 0, 0, msg);
		// Returns the trimmed text. Attributes such as type are left for the caller to check.
		return elm.getTextTrim();
	}

	/**
	 * checks whether the mathml-Parameter contains a set-assignment-mathml piece. A set assignment looks like this:
	 * <pre>
	 * &lt;math&gt;
	 *   &lt;apply&gt;
	 *     &lt;eq/&gt;
	 *     &lt;ci type="set"&gt;[MySetName]&lt;/ci&gt;
	 *     &lt;apply&gt;
	 *        ... 
	 *     &lt;/apply&gt;
	 *   &lt;/apply&gt;
	 * &lt;/math&gt;
	 * </pre>
	 * @param mathElement the &lt;math&gt; element to check
	 */
	private boolean isSetAssignmentMathElement(final Element mathElement) throws CompilationException
	{
		if (mathElement == null)
			return false;

		// The root must have exactly one element child. Anything else is reported as not a set
		// assignment rather than as an error.
		if (mathElement.elements().size() != 1)
			return false;

		if (!"math".equals(mathElement.getName()))
			return false;

		// A <math> with one child that is not an apply throws here, so compileSingleSetEquation
		// fails instead of trying the variable path.
		final Element applyElement = mathElement.element("apply");
		if (applyElement == null)
			throw new CompilationException("Missing <apply> tag - are you missing an assignment?");

		// An apply with other than three children is treated as not a set assignment and left to
		// the variable assignment compiler.
		if (applyElement.elements().size() != 3)
			return false;

		final Element eqElement = (Element) applyElement.elements().get(0);
		if (!"eq".equals(eqElement.getName()))
			return false;

		final Element lhsElement = (Element) applyElement.elements().get(1);
		if (!"ci".equals(lhsElement.getName()))
			return false;

		final Attribute typeAttribute = lhsElement.attribute("type");
		// Only a "set" type on the left-hand <ci> selects the set path; a missing attribute counts
		// as not set.
		if (typeAttribute != null && "set".equals(typeAttribute.getValue()))
			return true;

		return false;
	}
}
