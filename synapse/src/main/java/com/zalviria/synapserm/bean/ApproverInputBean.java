package com.zalviria.synapserm.bean;

/**
 * Values for a new approver: the approval id, the approving user's id and the comment.
 */
public class ApproverInputBean {

	private Integer approval;

	private Long userId;

	private String comment;

	public Integer getApproval() {
		return approval;
	}

	public void setApproval(Integer approval) {
		this.approval = approval;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
