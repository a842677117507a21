/*
 * Holds a job's name, period, list of passes and record key, all set once through the constructor.
 */
package com.ec.frmw.bs.calc.engine.calcrule;

import java.util.List;

/**
 * Wrapper class for job header and list of associated passes
 */
public class JobDefinition
{

	private String name = null;
	private String period = null;
	private List jobPasses = null;
	private String recKey = null;
	
	public JobDefinition(String name, String period, List passes, String recKey)
	{
		this.name = name;
		this.period = period;
		// The list is kept as given and is not copied, so changes the caller makes show through
		// getJobPasses.
		jobPasses = passes;
		this.recKey = recKey;
	}

	public List getJobPasses()
	{
		return jobPasses;
	}

	public String getPeriod()
	{
		return period;
	}

	public String getName()
	{
		return name;
	}

	public String getRecKey()
	{
		return recKey;
	}

}
