/*
 * Holds request input that JAXB binds onto its annotated fields: a project id, sprint, fix
 * version, component and a resolved-plans flag.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestPlanInputBean {

	@XmlElement
	private Long projectId;
	@XmlElement
	private String sprint;
	@XmlElement
	private String fixVersion;
	@XmlElement
	private String component;
	/**
	 * A primitive boolean, so it reads false when the input leaves it out, while the object fields
	 * stay null.
	 */
	@XmlElement
	private boolean resolvedPlans;
	
	public Long getProjectId() {
		return projectId;
	}
	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	public String getSprint() {
		return sprint;
	}
	public void setSprint(String sprint) {
		this.sprint = sprint;
	}
	public String getFixVersion() {
		return fixVersion;
	}
	public void setFixVersion(String fixVersion) {
		this.fixVersion = fixVersion;
	}
	
	
	public boolean isResolvedPlans() {
		return resolvedPlans;
	}
	public void setResolvedPlans(boolean resolvedPlans) {
		this.resolvedPlans = resolvedPlans;
	}
		
	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	
}
