package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.calcnode.AssignVariableCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.CalculationNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveSetCalcNode;
import com.ec.frmw.bs.calc.mathml.calcnode.ResolveVariableCalcNode;
import com.ec.frmw.bs.calc.mathml.logger.EquationBlockLogger;
import com.ec.frmw.scheduler.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The class holding the so-called compiled mathml.
 * 
 * You can construct an instance of this class directly for a single
 * block of mathml (presumably representing a single equation).
 * You can also construct one based on a complete calculation rule.
 * 
 */
public class CompiledMathml {
	
	/**
	 * A piece of compiled mathml that runs against an interpreter context and prints itself as an
	 * indented tree.
	 */
	static interface CompiledStatement {

		public void execute(InterpreterContext ctx) throws CalculationException;

		/**
		 * Returns a representation of this statement.
		 * @param indent the indentation for this statement
		 * @param indentAdd the indentation to add for the next levels
		 * @return a string representation of this statement.
		 */
		public String prettyPrint(String indent,String indentAdd);
		
	}
	
	/**
	 * Defines a named set. Execute registers the definition and then evaluates its equation once.
	 */
	static class CompiledSetDefinition implements CompiledStatement {
		
		private Logger log = Logger.getLogger(getClass());
		
		String setName;
		
		String setObjectType;
		
		CalculationNode setEquation;
		
		public CompiledSetDefinition(String setName,String setObjectType,CalculationNode setEquation) {
			this.setName = setName;
			this.setObjectType = setObjectType;
			this.setEquation = setEquation;
		}
		
		public void execute(InterpreterContext ctx) throws CalculationException {
			if (log.isDebugEnabled()) {
				log.debug("Starting to execute set definition for set '"+setName+"'.");
			}
			// The definition is registered before the equation runs, so the set cache already
			// knows the set name and object type while the equation is evaluated.
			ctx.setCache.addSetDefinition(setName,setObjectType);
			// The result is used only for the element count in the debug line. A value that cannot
			// be turned into a set value makes this throw.
			SetValue res = setEquation.eval(ctx).toSetValue();
			if (log.isDebugEnabled()) {
				log.debug("Done executing set definition for set '"+setName+"' (#elements is "+res.getNumberOfValues()+")");
			}
		}

		/**
		 * Returns a representation of this statement.
		 * @param indent the indentation for this statement
		 * @param indentAdd the indentation to add for the next levels
		 * @return a string representation of this statement.
		 */
		public String prettyPrint(String indent,String indentAdd) {
			return indent+"Set equation for set "+setName+"["+((setObjectType!=null)?setObjectType:"")+"]:\r\n"+this.setEquation.printTree(indent+indentAdd,indentAdd);
		}
	}

	/**
	 * Compiled equation.
	 */
	static class CompiledEquation implements CompiledStatement {

		private Logger log = Logger.getLogger(getClass());
		
		/** Equation definition. */
		CalculationNode equation;
		
		/** Equation identifier. */
		String id = "";
		
	    /** Variable name associated with this equation, may be null. */
	    String varName = null;
		
		/**
		 * id and varName are stored as given. The one-argument constructor leaves id as the empty
		 * string and varName null.
		 */
		public CompiledEquation(String id,String varName,CalculationNode node) {
			this.id = id;
			this.varName = varName;
			this.equation = node;
		}
		
		/**
		 * Use this constructor if you don't want naming.
		 * @param equation equation definition
		 */
		public CompiledEquation(CalculationNode equation) {
			this.equation = equation;
		}
		
		/**
		 * Returns the definition of this equation.
		 * @return the equation
		 */
		public CalculationNode getCalculationNode() {
			return equation;
		}
		
		/**
		 * Executes the equation. 
		 * @param ctx calculation context
		 * @throws CalculationException
		 */
		public void execute(InterpreterContext ctx) throws CalculationException {
			// Any failure, including a CalculationException from eval, is rethrown as an
			// EvaluationException naming the equation id, so nested errors gain one wrapper per
			// level.
			try {
				if (log.isDebugEnabled()) {
					log.debug("Starting to execute equation with ID '"+id+"'.");
				}
				equation.eval(ctx);
				if (log.isDebugEnabled()) {
					log.debug("Done executing equation with ID '"+id+"'.");
				}
			}
			catch (Exception ex) {
				throw new EvaluationException("Failed to execute equation with id '"+id+"'.",ex);
			}
		}

		/**
		 * Returns a representation of this statement.
		 * @param indent the indentation for this statement
		 * @param indentAdd the indentation to add for the next levels
		 * @return a string representation of this statement.
		 */
		public String prettyPrint(String indent,String indentAdd) {
			return indent+"Equation with ID '"+id+"':\r\n"+equation.printTree(indent+indentAdd,indentAdd);
		}

		
	}
	
	/**
	 * Represents a compiled block of equations.
	 */
	static class CompiledEquationBlock implements CompiledStatement,Comparable {

		Logger log = Logger.getLogger(getClass());
		
		/** Equation block's identifier. */
		String blockId;
		
		/** Name of equation block. */
		String name;
		
		/** Some number representing the execution order. */
		Integer executionOrder;
		
		/** Condition of equation block. */
	    CalculationNode condition;
		
		/** Equations making up the equation block. */
		CompiledEquation[] equations = null;
		
		/** The set names used by this equation block's condition. */
		HashSet setsUsedByCondition = null;
		
		/**
		 * The set names used by this equation block's equations.
		 * Do not obtain this set of names until the condition has been evaluated.
		 */
		HashSet setsUsedByEquations = null;
		
		/**
		 * Creates a new CompiledEquationBlock.
		 * @param name equation block name
		 * @param order some number representing the execution order
		 * @param condition block condition, or null if none
		 */
		public CompiledEquationBlock(String name,int order,CalculationNode condition) {
			// The order is boxed so compareTo can delegate to Integer.compareTo, and blocks sort
			// ascending by it.
			this.name = name;
			this.executionOrder = new Integer(order);
			this.condition = condition;
		}

		public void execute(InterpreterContext ctx) throws CalculationException {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Starting execution of block with name '"+this.name+"'.");
				}
				// Without a calculation logger there is no block, condition or equation logging.
				// In that case ctx.equationLogger is set to null each time, so a logger left over
				// from earlier work is never written to.
				EquationBlockLogger blockLogger = null;
				if (ctx.calcObjectLogger!=null) {
					blockLogger = ctx.calcObjectLogger.getEquationBlockLogger();
					blockLogger.setAttribute("name",name);
				}
			
				boolean execute = true;
				
				// check condition
				
				if (this.condition != null) {
					if (log.isDebugEnabled()) {
						log.debug("We have a condition, evaluating it now...");
					}
					
					if (blockLogger!=null) {
						ctx.equationLogger = blockLogger.getConditionLogger();
					}
					else {
						ctx.equationLogger = null;
					}

					try {
						CalculationValue cval = this.condition.eval(ctx);
						// log result, if any
						if (ctx.equationLogger != null) {
							ctx.equationLogger.setResult(cval);
						}
						// CalculationValueHelper.toBoolean decides whether the equations run. A
						// condition that fails to evaluate aborts the block rather than skipping
						// it.
						execute = CalculationValueHelper.toBoolean(cval);
					}
					catch (Exception ex) {
						throw new EvaluationException("Failed to resolve equation block condition.",ex);
					}
					if (log.isDebugEnabled()) {
						log.debug("Equation block condition evaluated to "+execute+".");
					}
				}
				else {
					if (log.isDebugEnabled()) {
						log.debug("No equation block condition.");
					}
				}

				// close condition logger if need be

				if (ctx.equationLogger != null) {
					// The condition logger is finished before any equation starts, because
					// ctx.equationLogger is reassigned for each equation below.
					ctx.equationLogger.finish();
					ctx.equationLogger = null;
				}
			
				// if we should execute, run through the equations
				
				if (execute) {
					// currentEquationNum stays -1 until the first equation starts.
					ctx.currentEquationNum = -1;
					ctx.nextEquationNum = 0;
					// The loop rereads ctx.nextEquationNum on every pass, so an equation that
					// changes it during eval moves execution to another index. The default step is
					// +1. A value at or beyond equations.length ends the block. equations must be
					// assigned before execute is called.
					while (ctx.nextEquationNum < this.equations.length) {
						ctx.currentEquationNum = ctx.nextEquationNum; 
						ctx.nextEquationNum = ctx.currentEquationNum+1;
						CompiledEquation eq = this.equations[ctx.currentEquationNum];
						if (blockLogger != null) {
							ctx.equationLogger = blockLogger.getEquationLogger();
							// rule-ref is one-based: the equation at index 0 is logged as "1".
							ctx.equationLogger.setAttribute("rule-ref",""+(ctx.currentEquationNum+1));
						}
						else {
							ctx.equationLogger = null;
						}
						eq.execute(ctx);
						if (ctx.equationLogger != null) {
							ctx.equationLogger.finish();
							ctx.equationLogger = null;
						}
					}
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Done executing block with name '"+this.name+"'.");
				}
			}
			catch (Exception ex) {
				// Errors already wrapped per equation are wrapped again with the block name.
				throw new EvaluationException("Failed to execute block '"+this.name+"'.",ex);
			}
		}

		/**
		 * Returns the equations in this equation block.
		 * @return list of the equations
		 */
		public List getEquations() {
			// Returns a new Vector, so changing the list does not alter the block's equations.
			List equationList = new Vector();
			for (int i=0;i<this.equations.length;i++) {
				CompiledEquation equation = this.equations[i];
				equationList.add(equation);
			}
			return equationList;
		}
		
		/**
		 * Evaluates the condition for this equation block.
		 * @param ctx calculation context
		 * @return whether this block should be executed or not
		 * @throws CalculationException
		 */
		public boolean executeCondition(InterpreterContext ctx) throws CalculationException {
			// Unlike execute, this leaves ctx.equationLogger untouched, so the condition result is
			// not logged here.
			if (log.isDebugEnabled()) {
				log.debug("Evaluating condition for block with name '"+this.name+"'.");
			}			
			boolean execute = true;
			if (this.condition != null) {
				try {
					CalculationValue cval = this.condition.eval(ctx);
					execute = CalculationValueHelper.toBoolean(cval);
				}
				catch (Exception ex) {
					throw new EvaluationException("Failed to resolve equation block condition.",ex);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Done evaluating condition for block with name '"+this.name+"', result is '"+execute+"'.");
			}			
			return execute;
			
		}
		
		/**
		 * Returns the names of the sets used in this block's condition.
		 * @return the collection of names (not necessarily Strings in this implementation!)
		 * of sets used in the evaluation of this block's condition
		 */
		public Collection getSetNamesUsedByCondition() {
			// Returns the stored set itself, not a copy.
			return this.setsUsedByCondition;
		}

		/**
		 * Returns the names of the sets used in this block's equations.
		 * Call this method only after running executeCondition(), because
		 * we only know the set names upon an actual run.
		 * @return the collection of names (not necessarily Strings in this implementation!)
		 * of sets used in the evaluation of this block's equations
		 * @see #executeCondition(InterpreterContext)
		 */
		public Collection getSetNamesUsedByEquations() {
			return this.setsUsedByEquations;
		}

		/**
		 * Returns a representation of this statement.
		 * @param indent the indentation for this statement
		 * @param indentAdd the indentation to add for the next levels
		 * @return a string representation of this statement.
		 */
		public String prettyPrint(String indent,String indentAdd) {
			StringBuffer res = new StringBuffer();
			res.append(indent);
			res.append("Equation block with name '");
			res.append(this.name);
			res.append("':\r\n");
			for (int i=0;i<this.equations.length;i++) {
				res.append(this.equations[i].prettyPrint(indent+indentAdd,indentAdd));
			}
			return res.toString();
		}

		/**
		 * Compare with another equation block by execution order.
		 * @return a negative integer if the specified equation block should be executed
		 * later than this one, 0 if it has the same order number, otherwise a positive integer.
		 */
		public int compareTo(Object o) {
			// Sorts ascending by executionOrder. o must be a CompiledEquationBlock, or the cast
			// throws ClassCastException. Equal orders give 0, so the relative order of such blocks
			// depends on the sort used.
			Integer execOrder2 = ((CompiledEquationBlock)o).executionOrder;
			return this.executionOrder.compareTo(execOrder2);
		}
	}
	
	/**
	 * Compiled calculation rule.
	 */
	static class CompiledCalcRule implements CompiledStatement,Comparable {

		Logger log = Logger.getLogger(getClass());
		
		/** Calculation rule's code. */
		String code;
		
		/** Calculation rule's name. */
		String name;

		/** Set definitions. */
		CompiledSetDefinition[] sets;
		
		/** Equation blocks. */
		CompiledEquationBlock[] equationBlocks;
	
		/**
		 * Linear search in which the first definition with this name wins; later duplicates are
		 * never returned. Returns null when no definition has the name. Each stored setName must
		 * be non-null.
		 */
		public CalculationNode getSetDefinition(String name) {
			CalculationNode def = null;
			for (int i=0;(i<this.sets.length) && (def==null);i++) {
				if (this.sets[i].setName.equals(name)) {
					def = this.sets[i].setEquation;
				}
			}
			return def;
		}
		
		public String prettyPrint() {
			StringBuffer res = new StringBuffer();
			res.append("Rules with code '");
			res.append(this.code);
			res.append("' name '");
			res.append(this.name);
			res.append("':\r\n");
			// Sets are printed before blocks, each at one ".. " level, and nested levels add ".. "
			// again.
			for (int i=0;i<this.sets.length;i++) {
				CompiledStatement st = this.sets[i];
				res.append(st.prettyPrint(".. ",".. "));
			}
			for (int i=0;i<this.equationBlocks.length;i++) {
				CompiledStatement st = this.equationBlocks[i];
				res.append(st.prettyPrint(".. ",".. "));
			}
			return res.toString();
		}
		
		/**
		 * Collects the names of variables that are assigned or read anywhere in set equations,
		 * block conditions and equations. Because it is a HashSet, each name appears once.
		 */
		public HashSet getPrecompiledVariables() {
			HashSet usedVariables = new HashSet();
			for (int i=0;i<this.sets.length;i++) {
				CalculationNode calcNode = this.sets[i].setEquation;
				collectVariableNames(calcNode,usedVariables);
			}
			for (int i=0;i<this.equationBlocks.length;i++) {
				CompiledEquationBlock cEquationBlock = this.equationBlocks[i];
				if (cEquationBlock.condition != null){
					collectVariableNames(cEquationBlock.condition,usedVariables);
				}
				List equations = cEquationBlock.getEquations();
				Iterator iter = equations.iterator();
				while (iter.hasNext()){
					CompiledEquation equation = (CompiledEquation) iter.next();
					CalculationNode calcNode = equation.getCalculationNode();
					collectVariableNames(calcNode,usedVariables);
				}
			}
			return usedVariables;
		}
		
		/**
		 * node must be non-null. The caller filters out a missing block condition, but set and
		 * equation nodes are passed without a check.
		 */
		private void collectVariableNames(CalculationNode node,HashSet variablesUsed){
			if (node instanceof AssignVariableCalcNode){
				AssignVariableCalcNode acn = (AssignVariableCalcNode) node;
					variablesUsed.add(acn.getVarName());
			}
			if (node instanceof ResolveVariableCalcNode){
				ResolveVariableCalcNode variableCalcNode = (ResolveVariableCalcNode) node;
				variablesUsed.add(variableCalcNode.getVariableName());
			}
			Collection children = node.getChildNodes();
			if (children!=null) {
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					CalculationNode calcNode = (CalculationNode) iter.next();
					collectVariableNames(calcNode,variablesUsed);
				}
			}
		}

		public String prettyPrint(String indent,String indentAdd) {
			return prettyPrint();
		}
		
		/**
		 * Every rule compares equal to every other rule.
		 */
		public int compareTo(Object o) {
			return 0;
		}
		
		public void execute(InterpreterContext ctx) throws CalculationException {
			// All set definitions are registered before any block runs, so any block can refer to
			// any set of the rule, whatever the block order.
			for (int s=0;s<this.sets.length;s++) {
				ctx.setCache.addSetDefinition(this.sets[s].setName,this.sets[s].setObjectType);
			}
			// setNames and setNames2 only feed the debug output and do not change what runs.
			HashSet setNames = new HashSet();
			for (int i=0;i<this.equationBlocks.length;i++) {
				setNames.addAll(this.equationBlocks[i].getSetNamesUsedByCondition());
			}

			// DEBUG info
			if (log.isDebugEnabled()) {
				String msg = "Sets required for conditions: ";
				Iterator it = setNames.iterator();
				while (it.hasNext()) {
					msg = msg + (String)it.next()+", ";
				}
				log.debug(msg);
			}

			// end DEBUG info
			
			for (int i=0;i<this.equationBlocks.length;i++) {
				// The block is executed whatever this result is. execute evaluates the condition a
				// second time and skips the equations itself.
				if (this.equationBlocks[i].executeCondition(ctx)) {
					HashSet setNames2 = new HashSet(this.equationBlocks[i].getSetNamesUsedByEquations());
					
					// DEBUG info
					if (log.isDebugEnabled()) {
						String msg = "Sets required for equations: ";
						Iterator it = setNames2.iterator();
						while (it.hasNext()) {
							msg = msg + (String)it.next()+", ";
						}
						log.debug(msg);
					}
					
					// end DEBUG info
				}
				this.equationBlocks[i].execute(ctx);
			}
		}

	}
	
	/** Calculation rule. Might be null. */
	CompiledCalcRule calcRule = null;

	/** Statement. Only used if this CompiledMathml wasn't constructed from a calculation rule. */
	CompiledEquation statement = null;

	/** Identifying string for this compiled mathml. */
	String id = "<unknown>";

	/**
	 * Creates a new compiled mathml instance.
	 * @param calcRule calculation rule
	 */	
	public CompiledMathml(CompiledCalcRule calcRule) {
		// calcRule must be non-null. statement stays null, so the statement-only methods below
		// cannot be used on such an instance.
		this.calcRule = calcRule;
		id = "Calculation rule: code='"+calcRule.code+"', name='"+calcRule.name+"'";
	}

	/**
	 * Gets the variables used in the equations in this compiled mathml.
	 * @return set of names of used variables
	 */
	public Set getPrecompiledVariables(){
		// An instance built from a single statement reports no variables here.
		// getReferencedVariableNames covers that case.
		return (this.calcRule == null) ? new HashSet() : this.calcRule.getPrecompiledVariables();
	}

	/**
	 * Creates a new compiled mathml for a custom statement.
	 * @param id identifying string for the statement
	 * @param statement statement
	 */
	public CompiledMathml(String id,CompiledEquation statement) {
		this.calcRule = null;
		this.id = id;
		this.statement = statement;
	}
	
	/**
	 * Gets the set names used in the statement's equation.
	 * @return set of names of used sets
	 */
	public Set<String> getReferencedSetNames() {
		// Requires an instance built from a statement, because this.statement is null for a
		// calculation rule.
		Set<String> names = new HashSet<String>();
		this.getReferencedSetNames(this.statement.equation,names);
		return names;
	}

	/**
	 * Gets the variable names used in the statement's equation.
	 * @return set of names of used variables
	 */
	public Set<String> getReferencedVariableNames() {
		Set<String> names = new HashSet<String>();
		this.getReferencedVariableNames(this.statement.equation,names);
		return names;
	}

	/**
	 * Appends a representation of this mathml to the given buffer.
	 * @param indent the indentation for this mathml
	 * @param indentAdd the indentation to add for the next levels
	 * @param buf buffer receiving the representation
	 */
	public void prettyPrint(String indent,String indentAdd,StringBuffer buf) {
		buf.append(this.statement.prettyPrint(indent,indentAdd));
	}
	
	/**
	 * Depth-first walk that skips null nodes and null child lists. Duplicate set names collapse in
	 * the Set.
	 */
	private void getReferencedSetNames(CalculationNode node,Set<String> names) {
		if (node!=null) {
			if (node instanceof ResolveSetCalcNode) {
				names.add(((ResolveSetCalcNode)node).getSetName());
			}
			Collection<CalculationNode> children = node.getChildNodes();
			if (children!=null) {
				Iterator<CalculationNode> it = children.iterator();
				while (it.hasNext()) {
					CalculationNode child = it.next();
					this.getReferencedSetNames(child,names);
				}
			}
		}
	}

	private void getReferencedVariableNames(CalculationNode node,Set<String> names) {
		if (node!=null) {
			// Both read and assigned variables count. A node that matches the first test is not
			// checked against the second.
			if (node instanceof ResolveVariableCalcNode) {
				names.add(((ResolveVariableCalcNode)node).getVariableName());
			}
			else if (node instanceof AssignVariableCalcNode) {
				names.add(((AssignVariableCalcNode)node).getVarName());
			}
			Collection<CalculationNode> children = node.getChildNodes();
			if (children!=null) {
				Iterator<CalculationNode> it = children.iterator();
				while (it.hasNext()) {
					CalculationNode child = it.next();
					this.getReferencedVariableNames(child,names);
				}
			}
		}
	}
	
	/**
	 * Returns an identifying string for the statement represented by this
	 * CompiledMathml instance.
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

}
