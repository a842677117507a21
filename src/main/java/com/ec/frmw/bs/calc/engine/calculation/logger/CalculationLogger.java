/*
 * Writes one calculation element of an XML log through the shared LogMgr and collects what its
 * children report. start records the current output offset, then writes the opening tag and the
 * chain of enclosing calculation paths. Between start and finish, mergeChild folds each child's
 * messages, variable values and sets into this logger's helpers. finish then writes those
 * sections, each only if the LogProfile enables it, and closes the element, so it must follow
 * start.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.logger.LogProfile.LogParameter;
import com.ec.frmw.bs.calc.mathml.logger.CalcObjectLogger;
import com.ec.frmw.bs.calc.mathml.logger.EquationBlockLogger;
import com.ec.frmw.bs.calc.mathml.logger.SetEquationLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class CalculationLogger implements CalcObjectLogger
{
	LogMgr mgr;
	String name;
	String type;
	String execId;
	String sequence;
	CalculationPath path;
	/**
	 * Byte offset in the output taken when start ran; ProcessCalculationLogger.mergeChild copies
	 * it into the parent's sub-calculation offset attribute.
	 */
	long outputPosition;
	
	UserMsgHelper userMsgHelper = new UserMsgHelper();
	VariableValueHelper inputValuesHelper = new VariableValueHelper();
	VariableValueHelper outputValuesHelper = new VariableValueHelper();
	SetHelper setHelper = new SetHelper();
	LogProfile logProfile = null;
	
	public CalculationLogger(LogMgr mgr, String name, String type, String execId, String sequence, CalculationPath path,LogProfile logProfile)
	{
		this.mgr = mgr;
		this.name = name;
		this.type = type;
		this.execId = execId;
		this.sequence = sequence;
		this.path = path;
		this.logProfile = logProfile;
	}
	
	/**
	 * Folds an equation's messages and input and output values into this level; equations carry no
	 * sets, so setHelper is left alone.
	 */
	public void mergeChild(EquationLogger child)
	{
		userMsgHelper.mergeChildMsgs(child.userMsgHelper);
		inputValuesHelper.mergeChildValues(child.inputValuesHelper);
		outputValuesHelper.mergeChildValues(child.outputValuesHelper);
	}
	
	/**
	 * Same merge for a child calculation, which also passes its sets upward.
	 */
	public void mergeChild(CalculationLogger child)
	{
		userMsgHelper.mergeChildMsgs(child.userMsgHelper);
		inputValuesHelper.mergeChildValues(child.inputValuesHelper);
		outputValuesHelper.mergeChildValues(child.outputValuesHelper);
		setHelper.mergeChildValues(child.setHelper);
	}
	
	public void start() throws IOException
	{
		// Read before the first write, so the offset points at this element's opening tag.
		outputPosition = mgr.getOutputPosition();
		mgr.write("\t<calculation name=\"" + mgr.xmlEncode(name) + "\" type=\"" + mgr.xmlEncode(type) + "\" exec-id=\"" + execId + "\" sequence=\"" + sequence + "\">" + "\r\n");
		// true marks the innermost link, the only one whose own iterator values are written.
		writePath(path, true);
	}
	
	public void finish() throws IOException, CalculationException
	{
		// For a depth parameter this is true when this profile's depth, or an inherited depth
		// reduced by one per level, is above zero.
		if (logProfile.isEnabled(LogParameter.CALC_VAR_VALUES))
		{
			inputValuesHelper.writeToOutput(mgr, "\t\t", "input-variables");
			outputValuesHelper.writeToOutput(mgr, "\t\t", "output-variables");
		}
		
		if (logProfile.isEnabled(LogParameter.CALC_USER_MSGS))
		{
			userMsgHelper.writeToOutput(mgr, "\t\t");
		}
		
		if (logProfile.isEnabled(LogParameter.CALC_SETS))
		{
			setHelper.writeToOutput(mgr, "\t\t");
		}
			
		mgr.write("\t</calculation>" + "\r\n");
	}
	
	public String getName()
	{
		return name;
	}
	
	public long getOutputPosition()
	{
		return outputPosition;
	}
	
	public UserMsgHelper getUserMsgHelper()
	{
		return userMsgHelper;
	}

	public EquationBlockLogger getEquationBlockLogger() {
		throw new IllegalStateException("Tried to get EquationBlockLogger from the new calculation engine. ");
	}

	public SetEquationLogger getSetEquationLogger() {
		return null;
	}

	public void logSet(String name, String objectTypeCode, List<CalculationValue> elements) throws CalculationException {
		addSet(name, objectTypeCode, elements);
	}

	public void addSet(String name, String objectTypeCode, List<CalculationValue> elements)
		throws CalculationException
	{
		// Sets are kept when only an ancestor enables CALC_SETS, so they can reach that ancestor
		// through mergeChild even if this level never writes them.
		if (logProfile.isEnabled(LogParameter.CALC_SETS) || logProfile.isEnabledForAnyAncestor(LogParameter.CALC_SETS))
		{
			setHelper.addSet(name, objectTypeCode, elements);
		}
	}

	/**
	 * Recurses to the outermost link before writing, so path elements appear outermost first, each
	 * naming that link's parent calculation. Example: leaf P2 whose parentPath P1 has iterations
	 * and no parent. The recursion first writes a self-closing element for P1's parent. It then
	 * writes P2's parent element holding P1's iterations, and finally P2's own iterations at path
	 * indentation.
	 */
	private void writePath(CalculationPath path, boolean isLeafLevel)
		throws IOException
	{
		if (path != null)
		{
			writePath(path.parentPath, false);
			
			// The parent link's iterations are the iterator values its calculation ran under, so
			// they nest inside the element naming that calculation.
			if (path.parentPath != null && path.parentPath.iterations != null && path.parentPath.iterations.size() > 0)
			{
				mgr.write("\t\t<path name=\"" + mgr.xmlEncode(path.parentName) + "\" sequence=\"" + mgr.xmlEncode(path.parentSeq) + "\" exec-id=\"" + mgr.xmlEncode(path.parentExecId) + "\">" + "\r\n");
				
				for (Map.Entry<String, CalculationValue> it : path.parentPath.iterations.entrySet())
				{
					mgr.write("\t\t\t" + mgr.buildIteratorValue(it.getKey(), it.getValue()) + "\r\n");
				}
				
				mgr.write("\t\t</path>" + "\r\n");
			}
			else
			{
				mgr.write("\t\t<path name=\"" + mgr.xmlEncode(path.parentName) + "\" sequence=\"" + mgr.xmlEncode(path.parentSeq) + "\" exec-id=\"" + mgr.xmlEncode(path.parentExecId) + "\" />" + "\r\n");
			}				
			
			if (isLeafLevel && path.iterations != null)
			{
				for (Map.Entry<String, CalculationValue> it : path.iterations.entrySet())
				{
					mgr.write("\t\t" + mgr.buildIteratorValue(it.getKey(), it.getValue()) + "\r\n");
				}
			}
		}
	}	
}
