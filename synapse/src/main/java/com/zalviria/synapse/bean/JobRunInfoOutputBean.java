/*
 * Wraps one JobRunInfo record so its ID, subscription id, execution time and status can be read,
 * and renders them as a single semicolon-separated line.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.JobRunInfo;

import java.sql.Timestamp;

/**
 * Read-only view that delegates every getter to the wrapped JobRunInfo.
 */
public class JobRunInfoOutputBean {

	private JobRunInfo jobRunInfo;
	/**
	 * The record is stored as given, with no null check, so a null argument makes every getter and
	 * toString throw NullPointerException.
	 */
	public JobRunInfoOutputBean(JobRunInfo jobRunInfo){
		this.jobRunInfo = jobRunInfo;
	}
	
	public Integer getID(){
		return jobRunInfo.getID();
	}

	public Integer getSubscriptionId(){
		return jobRunInfo.getSubscriptionId();
	}

	public Timestamp getExecutionTime(){
		return jobRunInfo.getExecutionTime();
	}

	public String getStatus(){
		return jobRunInfo.getStatus();
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// Null values print as "null", for example "ID:5;Subscription Id:2;Execution
		// time:null;Status:DONE", with no semicolon after the status.
		text.append(
					"ID:" + getID() + ";")
		.append("Subscription Id:" + getSubscriptionId() + ";")
		.append("Execution time:" + getExecutionTime() + ";")
		.append("Status:" + getStatus());
		return text.toString();
	}
}
