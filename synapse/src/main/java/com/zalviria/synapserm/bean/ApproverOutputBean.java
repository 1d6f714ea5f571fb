/*
 * Read-only view over an Approver entity, with each getter reading through to the entity on every
 * call.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.Approver;

public class ApproverOutputBean {
	private Approver approver;
	
	public ApproverOutputBean(Approver approver) {
		this.approver = approver;
	}
	
	public Integer getId() { return approver.getID();}
	/**
	 * Flattens the approval reference to its id, so callers get a number instead of the entity.
	 */
	public Integer getApproval() { return approver.getApproval().getID();}
	public String getComment() { return approver.getComment();}
	public Long getUserId() { return approver.getUserId();}
}
