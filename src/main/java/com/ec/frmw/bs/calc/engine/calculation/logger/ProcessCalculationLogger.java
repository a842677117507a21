/*
 * Logs a process calculation made of steps that run sub-calculations. addStep opens a step, and
 * each addSubCalculation numbers a sub-calculation under the current step and returns a child
 * logger of the requested type. start writes nothing; finish writes the opening tag, path, steps
 * and sub-calculations, then the merged sections, so this element follows its children in the
 * output. addStep must come before any addSubCalculation, because curStep is null until then.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.process.ProcessElementIteration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessCalculationLogger extends CalculationLogger
{
	/**
	 * Steps are numbered from 1 in the order they are added.
	 */
	private long stepCount = 0;
	private ArrayList<Step> steps = new ArrayList<Step>();
	private Step curStep = null;
	private SubCalc curSubCalc = null;
	
	private class Step
	{
		public long seq;
		public String name;
		public List<ProcessElementIteration> iterations;
		public ArrayList<SubCalc> subCalcs = new ArrayList<SubCalc>();
		/**
		 * Kept per step, so sub-calculation numbers restart at 1 in each step.
		 */
		private long iterCount = 0;
	}
	
	private class SubCalc
	{
		public long seq;
		public Map<String, CalculationValue> iterations;
		/**
		 * Set by mergeChild from the child's start offset; stays 0 if no child is merged for this
		 * sub-calculation.
		 */
		public long outputPosition;
	}
	
	public ProcessCalculationLogger(LogMgr mgr, String name, String execId, String sequence, CalculationPath path, LogProfile logProfile)
	{
		super(mgr, name, "PROCESS", execId, sequence, path, logProfile);
	}
	
	public void addStep(String name, List<ProcessElementIteration> iterations)
	{
		stepCount++;
		
		Step s = new Step();
		s.seq = stepCount;
		s.name = name;
		s.iterations = iterations;
		steps.add(s);
		curStep = s;
	}

	private void addSubCalculation(Map<String, CalculationValue> iterations)
	{
		curStep.iterCount++;
		
		SubCalc sc = new SubCalc();
		sc.seq = curStep.iterCount;
		sc.iterations = iterations;
		curStep.subCalcs.add(sc);
		curSubCalc = sc;
	}
	
	/**
	 * Builds the child's path link: this process is the parent, the child's iterator values are
	 * the leaf iterations, and this process's own path is the next link outward.
	 */
	private CalculationPath getSubCalcPath(Map<String, CalculationValue> iterations)
	{
		CalculationPath p = new CalculationPath();
		p.parentName = name;
		p.parentSeq = sequence;
		p.parentExecId = execId;
		p.iterations = iterations;
		p.parentPath = path;
		return p;
	}
	
	public CalculationLogger addSubCalculation(String name, String type, List<ProcessElementIteration> stepIterations, Map<String, CalculationValue> iteratorValues, LogProfile subCalcLogProfile)
	{
		final CalculationPath path = getSubCalcPath(iteratorValues);
		
		// Keeps only the iterators this step names, for the sub-calculation element; a name
		// missing from iteratorValues maps to null.
		final Map<String, CalculationValue> stepIteratorValues = new HashMap<String, CalculationValue>();
		if (stepIterations != null)
		{
			for (ProcessElementIteration stepIter : stepIterations)
			{
				stepIteratorValues.put(stepIter.getIteratorName(), iteratorValues.get(stepIter.getIteratorName()));
			}
		}
		
		addSubCalculation(stepIteratorValues);
		
		// Child ids derive from this logger. With execId 7, sequence 1, step 2 and the third
		// sub-calculation of that step, the child gets exec id 7_2_3 and sequence 1.2. An
		// unrecognised type returns null after the sub-calculation is recorded.
		if ("PROCESS".equals(type))
			return new ProcessCalculationLogger(mgr, name, execId + "_" + curStep.seq + "_" + curSubCalc.seq, sequence + "." + curStep.seq, path,subCalcLogProfile);
		
		if ("EQUATIONS".equals(type))
			return new EquationCalculationLogger(mgr, name, execId + "_" + curStep.seq + "_" + curSubCalc.seq, sequence + "." + curStep.seq, path,subCalcLogProfile);
		
		if ("WORKBOOK".equals(type))
			return new WorkbookCalculationLogger(mgr, name, execId + "_" + curStep.seq + "_" + curSubCalc.seq, sequence + "." + curStep.seq, path, subCalcLogProfile);
		
		return null;
	}

	public void start() throws IOException
	{
		// NO OP
	}
	
	/**
	 * Calls super.start only here, so this logger's own offset is taken after its children's
	 * output and points at its deferred opening tag.
	 */
	public void finish() throws IOException, CalculationException
	{
		super.start();
		
		for (Step s : steps)
		{
			mgr.write("\t\t<step name=\"" + mgr.xmlEncode(s.name) + "\" exec-id=\"" + execId + "_" + s.seq + "\" sequence=\"" + sequence + "." + s.seq + "\">" + "\r\n");
			
			if (s.iterations != null)
			{
				for (ProcessElementIteration it : s.iterations)
				{
					String keyTypeLbl = it.getGroupVersions()?"Objects":"Versions";
					
					mgr.write("\t\t\t<iteration iterator=\"" + mgr.xmlEncode(it.getIteratorName()) + "\" set=\"" + mgr.xmlEncode(it.getSetName()) +  "\" keytype=\"" + mgr.xmlEncode(keyTypeLbl) + "\"/>" + "\r\n");
				}
			}
			
			for (SubCalc sc : s.subCalcs)
			{
				// A sub-calculation without step iterator values gets a self-closing element.
				if (sc.iterations != null && sc.iterations.size() > 0)
				{
					mgr.write("\t\t\t<sub-calculation exec-id=\"" + execId + "_" + s.seq + "_" + sc.seq + "\" offset=\"" + sc.outputPosition + "\">" + "\r\n");
					
					for (Map.Entry<String, CalculationValue> it : sc.iterations.entrySet())
					{
						mgr.write("\t\t\t\t" + mgr.buildIteratorValue(it.getKey(), it.getValue()) + "\r\n");
					}
					
					mgr.write("\t\t\t</sub-calculation>" + "\r\n");
				}
				else
				{
					mgr.write("\t\t\t<sub-calculation exec-id=\"" + execId + "_" + s.seq + "_" + sc.seq + "\" offset=\"" + sc.outputPosition + "\" />" + "\r\n");
				}
			}
			
			mgr.write("\t\t</step>" + "\r\n");
		}
		
		super.finish();
	}
	
	/**
	 * Besides merging, this ties the child's start offset to the most recently added
	 * sub-calculation. Each child must therefore be merged after its start and before the next
	 * addSubCalculation.
	 */
	public void mergeChild(CalculationLogger child)
	{
		super.mergeChild(child);
		curSubCalc.outputPosition = child.outputPosition;
	}
}
