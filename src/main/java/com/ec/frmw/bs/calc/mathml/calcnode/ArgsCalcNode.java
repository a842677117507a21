/*
 * Implements the args function: given a variable reference and one of its iterators, it collects
 * the key values of that iterator for which the variable has a non-missing value. validate checks
 * the shape and caches the variable node and iterator name, and eval depends on that having run
 * first. eval inspects the variable's subscripts to find the level bound to the iterator and which
 * levels use the '*' set, then inner_eval walks the key combinations depth-first on a stack,
 * looking each complete key up in ctx.variableCache and adding the searched component to a shared
 * result set.
 */
package com.ec.frmw.bs.calc.mathml.calcnode;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValueHelper;
import com.ec.frmw.bs.calc.common.calcvalue.IterationValue;
import com.ec.frmw.bs.calc.common.calcvalue.MissingValue;
import com.ec.frmw.bs.calc.common.calcvalue.MultiVersionKeyValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.InterpreterContext;
import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class ArgsCalcNode extends FunctionCalcNodeBase
{
	/**
	 * Assigned only in validate; eval dereferences argVar, so validate must be called before eval.
	 */
	private ResolveVariableCalcNode argVar;
	private ResolveIteratorCalcNode argIterator;
	private String iteratorName;
	/**
	 * resultSet, searchLevel, dimensions, argNodes and isStarSet are rebuilt at the start of each
	 * eval and shared by the recursion in inner_eval.
	 */
	private Set<CalculationValue> resultSet;
	private int searchLevel;
	private String[] dimensions;
	private CalculationNode[] argNodes;
	private boolean[] isStarSet;
	
	public ArgsCalcNode() throws CalculationException
	{
		super("args");
	}

	public void validate() throws CalculationException
	{
		if (getSubscriptCount() > 0)
			throw new CompilationException(fname + " can't have any iterations.");

		if (getArgumentCount() != 2)
			throw new CompilationException(fname + " must have exactly two arguments, found " + getArgumentCount() + ".");

		// The arguments are checked structurally rather than evaluated, because eval needs the
		// variable's subscript trees and the iterator name, not their values.
		CalculationNode cn1 = getArgumentTree(0);
		
		if (!(cn1 instanceof ResolveVariableCalcNode))
			throw new CompilationException("First argument to " + fname + " was not a variable.");

		CalculationNode cn2 = getArgumentTree(1);
		
		if (!(cn2 instanceof ResolveIteratorCalcNode))
			throw new CompilationException("Second argument to " + fname + " was not an iterator.");
		
		argVar = (ResolveVariableCalcNode)cn1;
		argIterator = (ResolveIteratorCalcNode)cn2;
		iteratorName = argIterator.getIteratorName();
	}

	public CalculationValue eval(InterpreterContext ctx) throws CalculationException
	{
		try
		{
			resultSet = new HashSet<CalculationValue>();
			// Marks that no subscript has been matched to the iterator yet.
			searchLevel = -1;
	
			dimensions = ctx.variableCache.getDimensionObjectTypes(argVar.getVariableName());
	
			// A variable with no dimensions has no keys to collect, so the result is an empty set.
			if (dimensions.length == 0)
			{
				return new SetValueImpl();
			}
			else
			{
				// initialise our variables
				int subscriptCnt = argVar.getParamCount();
				argNodes = new CalculationNode[subscriptCnt];
				isStarSet = new boolean[subscriptCnt];
	
				for (int i = 0 ; i < subscriptCnt ; i++)
				{
					argNodes[i] = argVar.getParamTree(i);
					isStarSet[i] = false;
	
					if (argNodes[i] instanceof ElementOfCalcNode)
					{
						// Marks the subscript bound to the requested iterator; if several match,
						// the last one wins.
						if (((ElementOfCalcNode)argNodes[i]).getIteratorName().equals(iteratorName))
							searchLevel = i;
	
						// get the set expression
						ArrayList<CalculationNode> children = (ArrayList<CalculationNode>)((ElementOfCalcNode)argNodes[i]).getChildNodes();
	
						// Only a set given by name is checked; a '*' set at a level means its keys
						// come from the variable's own stored keys instead of from evaluating the
						// subscript.
						if (children.get(0) instanceof ResolveSetCalcNode)
						{
							// check for '*' set
							isStarSet[i] = ((ResolveSetCalcNode)children.get(0)).name.equals("*");
						}
					}
				}
	
				inner_eval(ctx, new Stack<CalculationValue>());
				return new SetValueImpl(resultSet);
			}
		}
		catch (Exception ex)
		{
			throw new EvaluationException("Failed to evaluate function '"+fname+"'.", ex);
		}
	}

	protected void inner_eval(InterpreterContext ctx, Stack<CalculationValue> keys) throws CalculationException
	{
		// The stack depth is the subscript level being filled, with keys holding the values
		// already chosen for the levels before it.
		int level = keys.size();

		if (level < argVar.getParamCount())
		{
			Iterable<CalculationValue> values = null;
			
			if (isStarSet[level])
			{
				// For '*' levels the candidate values are the keys the cache holds under the
				// current prefix; for example, with keys [a1] on the stack at level 1, only the
				// second keys stored under a1 are returned.
				values = ctx.variableCache.keySet(argVar.getVariableName(), keys);
			}
			else
			{
				CalculationValue nodeValue = argNodes[level].eval(ctx);
				
				if (nodeValue instanceof IterationValue)
				{
					// A subscript that evaluates to an iteration supplies its values; anything
					// else must convert through a scalar into a set, with multi-version entries
					// grouped.
					values = nodeValue.toIterationValue().getIterationValues();
				}
				else
				{
					try
					{
						values = nodeValue.toScalarValue().toSetValue().asListWithGroupedVersions();
					}
					catch (Exception ex)
					{
						throw new EvaluationException("Subscript type not supported in function 'args': " + argVar.getParamTree(level).getClass());
					}
				}
			}
			
			for (CalculationValue value : values)
			{
				// casting if literal string
				boolean isLiteral = ctx.objectCache.isSimpleObjectType(dimensions[level]);
				
				// For simple object types the value is rebuilt from its string form and data type,
				// so it matches the form in which keys are stored.
				if (isLiteral)
					value = CalculationValueHelper.getCalculationValue(CalculationValueHelper.toString(value), CalculationValueHelper.getDataType(value), null).toScalarValue();
				
				// When the searched level itself is '*', the stored keys are the answer directly:
				// they are added without recursing or looking up a value.
				if (isStarSet[level] && level == searchLevel)
				{
					// get the values
					this.resultSet.add(value);
				}
				else
				{
					// Push and pop keep the stack equal to the current key prefix for the sibling
					// iterations that follow.
					keys.push(value);
					inner_eval(ctx, keys);
					keys.pop();
				}
			}
		}
		else
		{
			// A complete key has been built; only its component at the searched level goes into
			// the result.
			CalculationValue key = keys.get(searchLevel);

			// discard everything that we have already seen
			if (!resultSet.contains(key))
			{
				// we have a complete key as requested -> echo this key into the reference set
				CalculationValue[] indices = new CalculationValue[keys.size()];
				// Stack.toArray lists the elements bottom first, so indices are in subscript
				// order; for the stack [a1, b2] the lookup is the variable at (a1, b2).
				System.arraycopy(keys.toArray(), 0, indices, 0, indices.length);
				CalculationValue value = ctx.variableCache.lookupVariableValue(argVar.getVariableName(), indices);

				// Only combinations for which the variable actually holds a value contribute their
				// key.
				if (!(value instanceof MissingValue))
				{
					// we check for a MultiVersionKeyValue as we never want to store these in a set
					if (key instanceof MultiVersionKeyValue)
						resultSet.addAll(((MultiVersionKeyValue)key).asList());
					else
						resultSet.add(key);
				}

			}
		}
	}
}
