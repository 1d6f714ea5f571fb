/*
 * Read-only view over an Approval entity that exposes its id and item id, reading both from the
 * wrapped entity.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.Approval;

public class ApprovalOutputBean {
	
	private Approval approval;
	public Integer getId() { return approval.getID();}
		
	public ApprovalOutputBean(Approval approval) {
		this.approval = approval;
	}
	
	public Integer getItemId() { return approval.getItemId();}
}
