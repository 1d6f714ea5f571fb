/*
 * Read-only view of a requirement suite record. Every getter delegates to the wrapped ReqSuite and
 * the bean holds no copy, so each call reads the record as it is at that moment.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.ReqSuite;

import java.sql.Timestamp;

public class ReqSuiteOutputBean {
	
	private ReqSuite requirementSuite;
	
	/**
	 * A null suite is accepted here but makes every getter throw NullPointerException.
	 */
	public ReqSuiteOutputBean(ReqSuite requirementSuite){
		this.requirementSuite = requirementSuite;
	}
	
	public Integer getId(){
		return requirementSuite.getID();
	}

	public String getSuiteName() {
		return requirementSuite.getSuiteName();
	}
	
	public Long getProject(){
		return requirementSuite.getProject();
	}

	public boolean isActive() {
		return requirementSuite.isActive();
	}

	public Timestamp getCreatedDate() {
		return requirementSuite.getCreatedDate();
	}

	public Long getCreatedBy() {
		return requirementSuite.getCreatedBy();
	}
	
	public Timestamp getUpdatedDate(){
		return requirementSuite.getUpdatedDate();
	}
	
	public Long getUpdatedBy(){
		return requirementSuite.getUpdatedBy();
	}

}
