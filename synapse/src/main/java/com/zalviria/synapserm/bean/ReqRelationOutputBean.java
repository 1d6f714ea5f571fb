/*
 * Wraps a stored requirement relation, passing its ID, parent, child and both project values
 * straight through from the record. It also carries the parent and child Issue objects that
 * callers attach by setter. Equality and hashing depend on the relation ID alone, so the two issue
 * fields never affect identity.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapserm.ao.ReqRelation;

public class ReqRelationOutputBean {
	
	private ReqRelation reqRelation;
	
	/**
	 * Null until setParentIssue is called, because the constructor fills only the relation.
	 */
	private Issue parentIssue;
	
	private Issue childIssue;
	
	public ReqRelationOutputBean (ReqRelation reqRelation) {
		this.reqRelation = reqRelation;		
	}

	public Integer getId() {
		return reqRelation.getID();
	}

	public Long getParent() {
		return reqRelation.getParent();
	}

	public Long getChild() {
		return reqRelation.getChild();
	}
	
	public Long getParentProject() {
		return reqRelation.getParentProject();
	}

	public Long getChildProject() {
		return reqRelation.getChildProject();
	}

	public Issue getParentIssue() {
		return parentIssue;
	}

	public void setParentIssue(Issue parentIssue) {
		this.parentIssue = parentIssue;
	}

	public Issue getChildIssue() {
		return childIssue;
	}

	public void setChildIssue(Issue childIssue) {
		this.childIssue = childIssue;
	}
		
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[Parent:").append(reqRelation.getParent()).append("]");
		builder.append("[Parent project:").append(reqRelation.getParentProject()).append("]").append("[Child:").append(reqRelation.getChild()).append("]");
		builder.append("[Child project:").append(reqRelation.getChildProject()).append("]");
		return builder.toString();
	}

	@Override
	public boolean equals(Object paramBean) {
		if (paramBean instanceof ReqRelationOutputBean) {
			ReqRelationOutputBean reqRelationBean = (ReqRelationOutputBean) paramBean;
			if (getId().equals(reqRelationBean.getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Needs a non-null ID, since unboxing null throws NullPointerException. For example, ID 25
		// gives 25, then 2, then 37*2+25 = 99. An ID of 0 or below starts from 1, which divides to
		// 0, so the hash equals the ID itself.
		int result = getId() > 0 ? getId() : 1;
		result = result/10;
		result = 37 * result + getId();// 37 is prime		
		return result;
	}
	
}
