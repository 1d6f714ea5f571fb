/*
 * Wraps a RunParamValue entity, reading its ID, parameter name, value and reference through to the
 * entity, and builds a TestRunIterationOutputBean for its iteration on first request.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.RunParamValue;

public class RunParamValueOutputBean {
	
	private RunParamValue runParamValue;
	
	private TestRunIterationOutputBean testRunIterationOutputBean;
	
	public RunParamValueOutputBean(RunParamValue runParamValue)
	{
		this.runParamValue = runParamValue;
	}
	
	public Integer getId()
	{
		return runParamValue.getID();
	}

	public TestRunIterationOutputBean getTestRunIteration()
	{
		// Cached after the first call, so later calls return the same wrapper even if the entity's
		// iteration changes.
		if(testRunIterationOutputBean == null)
			testRunIterationOutputBean = new TestRunIterationOutputBean(runParamValue.getTestRunIteration()); 
		
		return testRunIterationOutputBean;
	}

	public String getParamName()
	{
		return runParamValue.getParamName();
	}

	public String getParamValue()
	{
		return runParamValue.getParamValue();
	}

	public Integer getParamRef()
	{
		return runParamValue.getParamRef();
	}
	
}
