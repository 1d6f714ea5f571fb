/*
 * Mutable holder for a baseline comparison. It carries two collections of BaselineItemDisplayBean,
 * one for each baseline being compared, along with the Jira services and formatters it is handed.
 * Every field goes through plain accessors with no checks or defaults, so any field left unset
 * reads back as null, and the consumer must set what it reads. The bean derives nothing itself; it
 * only groups references for one comparison.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.version.IssueVersion;

import java.util.Collection;

public class BaselineComparisonInputBean {
	/**
	 * Version service and issue-version helper are stored as given and read back unchanged.
	 */
	private VersionService versionService;
	private IssueVersion issueVersion;
	/**
	 * Jira issue lookup and date formatting services are kept together with the date field format
	 * and passed on as they are.
	 */
	private IssueManager issueManager;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	private FieldVisibilityManager fieldVisibilityManager;
	
	/**
	 * Search link generation, label utilities and permission checks come from Jira and are held
	 * only to be read back.
	 */
	private SearchLinkGenerator searchLinkGenerator;
	private LabelUtil labelUtil;
	private PermissionManager permissionManager;

	/**
	 * Items of the first baseline. The setter keeps the caller's collection reference without
	 * copying it, so later changes by the caller show up here.
	 */
	private Collection<BaselineItemDisplayBean> baseline1Items;
	
	/**
	 * Items of the second baseline, stored the same way. The two collections are set separately,
	 * and nothing here links or checks one against the other.
	 */
	private Collection<BaselineItemDisplayBean> baseline2Items;
	
	public VersionService getVersionService() {
		return versionService;
	}
	
	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}
	
	public IssueVersion getIssueVersion() {
		return issueVersion;
	}
	public void setIssueVersion(IssueVersion issueVersion) {
		this.issueVersion = issueVersion;
	}
	
	public IssueManager getIssueManager() {
		return issueManager;
	}
	
	public void setIssueManager(IssueManager issueManager) {
		this.issueManager = issueManager;
	}
	
	public DateTimeFormatterFactory getDateTimeFormatterFactory() {
		return dateTimeFormatterFactory;
	}
	
	public void setDateTimeFormatterFactory(DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
	}
	
	public DateFieldFormat getDateFieldFormat() {
		return dateFieldFormat;
	}
	
	public void setDateFieldFormat(DateFieldFormat dateFieldFormat) {
		this.dateFieldFormat = dateFieldFormat;
	}
	
	public Collection<BaselineItemDisplayBean> getBaseline1Items() {
		return baseline1Items;
	}
	
	public void setBaseline1Items(Collection<BaselineItemDisplayBean> baseline1Items) {
		this.baseline1Items = baseline1Items;
	}
	
	public Collection<BaselineItemDisplayBean> getBaseline2Items() {
		return baseline2Items;
	}
	
	public void setBaseline2Items(Collection<BaselineItemDisplayBean> baseline2Items) {
		this.baseline2Items = baseline2Items;
	}

	public SearchLinkGenerator getSearchLinkGenerator() {
		return searchLinkGenerator;
	}

	public void setSearchLinkGenerator(SearchLinkGenerator searchLinkGenerator) {
		this.searchLinkGenerator = searchLinkGenerator;
	}

	public LabelUtil getLabelUtil() {
		return labelUtil;
	}

	public void setLabelUtil(LabelUtil labelUtil) {
		this.labelUtil = labelUtil;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public FieldVisibilityManager getFieldVisibilityManager() {
		return fieldVisibilityManager;
	}

	public void setFieldVisibilityManager(FieldVisibilityManager fieldVisibilityManager) {
		this.fieldVisibilityManager = fieldVisibilityManager;
	}
}
