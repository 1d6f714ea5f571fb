/*
 * Tallies test runs as passed, failed, not tested and blocked, exposing the four counters as JAXB
 * elements, and carries a display color for each status taken from the TestRunStatusEnum lozenges.
 * Counters start at zero and grow one at a time through the increment methods, or are replaced
 * through the setters; toString prints only the counts.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.TestRunStatusEnum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RunStatBean 
{
	/**
	 * The counters are boxed Integers: after a setter stores null, the matching increment throws
	 * NullPointerException on unboxing.
	 */
	@XmlElement
	private Integer passed = 0;
	
	@XmlElement
	private Integer failed = 0;
	
	@XmlElement
	private Integer notTested = 0;
	
	@XmlElement
	private Integer blocked = 0;
	
	/**
	 * Filled once per instance from the status enum's lozenges when the bean is built; no setter
	 * changes these colors.
	 */
	private String passedColor = TestRunStatusEnum.PASSED.getLozenge().getColor();
	private String failedColor = TestRunStatusEnum.FAILED.getLozenge().getColor();
	private String notTestedColor = TestRunStatusEnum.NOT_TESTED.getLozenge().getColor();
	private String blockedColor = TestRunStatusEnum.BLOCKED.getLozenge().getColor();
	
	public Integer getPassed()
	{
		return passed;
	}

	public void setPassed(Integer passed)
	{
		this.passed = passed;
	}

	public Integer getFailed()
	{
		return failed;
	}

	public void setFailed(Integer failed)
	{
		this.failed = failed;
	}

	public Integer getNotTested()
	{
		return notTested;
	}

	public void setNotTested(Integer notTested)
	{
		this.notTested = notTested;
	}

	public Integer getBlocked()
	{
		return blocked;
	}

	public void setBlocked(Integer blocked)
	{
		this.blocked = blocked;
	}
	
	public void incrementPassed()
	{
		// Unboxes, adds one and stores a new Integer, so a count of 4 becomes 5.
		this.passed += 1;
	}
	
	public void incrementFailed()
	{
		this.failed += 1;
	}
	
	public void incrementNotTested()
	{
		this.notTested += 1;
	}
	
	public void incrementBlocked()
	{
		this.blocked += 1;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("{")
			.append("passed:").append(passed).append(",")
			.append("failed:").append(failed).append(",")
			.append("notTested:").append(notTested).append(",")
			.append("blocked:").append(blocked)
			.append("}");
		return buff.toString();
	}

	public String getPassedColor() {
		return passedColor;
	}

	public String getFailedColor() {
		return failedColor;
	}

	public String getNotTestedColor() {
		return notTestedColor;
	}

	public String getBlockedColor() {
		return blockedColor;
	}
	
	
}
