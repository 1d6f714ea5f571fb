/*
 * Wraps a CommonFilter entity for output: the @XmlElement getters read straight through to the
 * entity, while getParsedModuleName and getProjectName turn stored values into display names. Only
 * a reference to the entity is kept, and every getter reads from it when called.
 */
package com.zalviria.synapse.core.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.zalviria.synapse.core.ao.CommonFilter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SynapseFilterOutputBean {
	/**
	 * Fetched once when the class is initialised, so ComponentAccessor must already be able to
	 * supply a ProjectManager when this class is first used.
	 */
	private static ProjectManager projectManager = ComponentAccessor.getProjectManager();
	public SynapseFilterOutputBean(CommonFilter synapseFilter) {
		this.synapseFilter = synapseFilter;
	}

	private final CommonFilter synapseFilter;

	@XmlElement
	public Integer getId() {
		return synapseFilter.getID();
	}

	@XmlElement
	public String getFilterType() {
		return synapseFilter.getFilterType();
	}
	
	@XmlElement
	public String getModuleName() {
		return synapseFilter.getModuleName();
	}
	
	public String getParsedModuleName() {
		// Falls back to Unknown when getEnum finds no entry for the stored module name.
		SynapseFilterModuleEnum module = SynapseFilterModuleEnum.getEnum(synapseFilter.getModuleName());
		if(module != null){
			return module.getLabel();
		}

		return "Unknown";
	}
	
	@XmlElement
	public String getFilterName() {
		return synapseFilter.getFilterName();
	}
	
	@XmlElement
	public String getFilterQuery() {
		return synapseFilter.getFilterQuery();
	}
	
	@XmlElement
	public String getFilterCategory() {
		return synapseFilter.getFilterCategory();
	}

	@XmlElement
	@Deprecated
	public String getUser() {
		return synapseFilter.getUser();
	}

	@XmlElement
	public Long getUserId() {
		return synapseFilter.getUserId();
	}
	
	public boolean isDefault() {
		return synapseFilter.isDefault();
	}
	
	public String getProjectName(){
		// Returns null when no project is found for the stored project id.
		Project project = projectManager.getProjectObj(synapseFilter.getProjectId());
		if(project != null){
			return project.getName();
		}
		
		return null;
	}
	
	@Override
	public String toString(){
		StringBuilder details = new StringBuilder();
		// The user part comes from getUserId, the numeric id, not the deprecated getUser value.
		details.append("[Filler ID:" + this.synapseFilter.getID() + "]")
			   .append("[User:" + this.getUserId() + "]")
			   .append("[Filter Name:" + this.synapseFilter.getFilterName() + "]")
			   .append("[Filter Type:" + this.synapseFilter.getFilterType() + "]")
			   .append("[Module name:" + this.synapseFilter.getModuleName() + "]")
			   .append("[Filter Query:" + this.synapseFilter.getFilterQuery() + "]")
			   .append("[Is default:" + this.synapseFilter.isDefault() + "]");
			
			return details.toString();
	}
}
