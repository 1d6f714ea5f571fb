/*
 * Read-only view over a Baseline entity that forwards each getter to it and exposes the group only
 * as its id.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.Baseline;

import java.sql.Timestamp;

public class BaselineOutputBean {

	private Baseline baseline;
	public BaselineOutputBean(Baseline baseline) {
		this.baseline = baseline;
	}
	
	public Integer getId() { return baseline.getID();}
	public String getName() { return baseline.getName();}
	public Long getProject() { return baseline.getProject();}
	public String getDescription() { return baseline.getDescription();}
	public Integer getGroup() { return baseline.getGroup().getID();}
	public boolean isActive() { return baseline.isActive();}
	public Timestamp getCreatedDate() { return baseline.getCreatedDate();}
	public Long getCreatedBy() { return baseline.getCreatedBy();}
	/**
	 * The update date and updater can come back null, because the entity leaves those columns
	 * optional.
	 */
	public Timestamp getUpdatedDate() { return baseline.getUpdatedDate();}
	public Long getUpdatedBy() { return baseline.getUpdatedBy();}
}
