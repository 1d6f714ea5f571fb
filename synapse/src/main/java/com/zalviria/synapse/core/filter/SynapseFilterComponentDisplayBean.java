/*
 * Holds the labels, callback strings, module, category, project and filter list that a filter
 * component is shown with. The component type is fixed by the constructor and has no setter; every
 * other field starts null and is set one at a time, so code reading this bean must handle fields
 * that were never set.
 */
package com.zalviria.synapse.core.filter;

import java.util.List;

public class SynapseFilterComponentDisplayBean {
	private String defaultLabel;
	private String saveLabel;
	private String editLabel;
	private String deleteLabel;
	private String clearLabel;
	private String contextPath;
	private String componentType;
	private String category;
	/**
	 * Null until setModule is called; nothing here derives it from the category or the filters.
	 */
	private SynapseFilterModuleEnum module;
	/**
	 * The callback fields hold strings that are stored and returned unchanged; this class never
	 * reads or checks their contents.
	 */
	private String addFilterCallback;
	private String editFilterCallback;
	private String deleteFilterCallback;
	private String clearFilterCallback;
	private String filterCallback;
	/**
	 * Long rather than long, so it stays null until setProjectId is called.
	 */
	private Long projectId;

	/**
	 * Has no access modifier, so classes in this package can read or replace the list directly as
	 * well as through the accessors.
	 */
	List<SynapseFilterOutputBean> filters;
	
	/**
	 * The type given here cannot be changed afterwards.
	 */
	public SynapseFilterComponentDisplayBean(String componentType){
		this.componentType = componentType;
	}

	public SynapseFilterModuleEnum getModule() {
		return module;
	}

	public void setModule(SynapseFilterModuleEnum module) {
		this.module = module;
	}

	public String getAddFilterCallback() {
		return addFilterCallback;
	}

	public void setAddFilterCallback(String addFilterCallback) {
		this.addFilterCallback = addFilterCallback;
	}

	public String getEditFilterCallback() {
		return editFilterCallback;
	}

	public void setEditFilterCallback(String editFilterCallback) {
		this.editFilterCallback = editFilterCallback;
	}

	public String getDeleteFilterCallback() {
		return deleteFilterCallback;
	}

	public void setDeleteFilterCallback(String deleteFilterCallback) {
		this.deleteFilterCallback = deleteFilterCallback;
	}

	public String getClearFilterCallback() {
		return clearFilterCallback;
	}

	public void setClearFilterCallback(String clearFilterCallback) {
		this.clearFilterCallback = clearFilterCallback;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through the returned list show
	 * up in this bean.
	 */
	public List<SynapseFilterOutputBean> getFilters() {
		return filters;
	}

	/**
	 * Keeps the caller's list reference; later changes the caller makes to that list are seen
	 * here.
	 */
	public void setFilters(List<SynapseFilterOutputBean> filters) {
		this.filters = filters;
	}

	public String getFilterCallback() {
		return filterCallback;
	}

	public void setFilterCallback(String filterCallback) {
		this.filterCallback = filterCallback;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	public String getSaveLabel() {
		return saveLabel;
	}

	public void setSaveLabel(String saveLabel) {
		this.saveLabel = saveLabel;
	}

	public String getEditLabel() {
		return editLabel;
	}

	public void setEditLabel(String editLabel) {
		this.editLabel = editLabel;
	}

	public String getDeleteLabel() {
		return deleteLabel;
	}

	public void setDeleteLabel(String deleteLabel) {
		this.deleteLabel = deleteLabel;
	}

	public String getClearLabel() {
		return clearLabel;
	}

	public void setClearLabel(String clearLabel) {
		this.clearLabel = clearLabel;
	}
	
	public String getComponentType() {
		return componentType;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
