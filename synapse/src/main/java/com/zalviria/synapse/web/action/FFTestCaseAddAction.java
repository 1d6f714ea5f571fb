/*
 * Backs a Jira dialog that adds test cases to test suites from the free-form test suite page.
 * doDefault loads the project's root test suites for the chooser and keeps the jql request
 * parameter. doExecute parses the submitted comma-separated case and suite ids, adds every case to
 * every chosen suite, and redirects back to the page with the search carried in the URL.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.TestSuiteService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class FFTestCaseAddAction extends JiraWebActionSupport {
	private static final long serialVersionUID = -4041444837808437432L;
	private String tcIssueIds;
	private String testSuiteIds;
	private List<TestSuiteOutputBean> testSuites;
	private String projectKey;
	private String jql;
	private String searchText;
	private String tab;

	private final TestSuiteService testSuiteService;
	private final ProjectManager projectManager;

	private static final Logger log = Logger.getLogger(FFTestCaseAddAction.class);

	public FFTestCaseAddAction(TestSuiteService testSuiteService,
			ProjectManager projectManager) {
		this.testSuiteService = testSuiteService;
		this.projectManager = projectManager;
	}

	@Override
	public String doDefault() {
		if (log.isDebugEnabled()) {
			log.debug("Retrieving list of testsuites to link from a testsuite panel for testcase with Id :" + tcIssueIds);
		}
		try {
			// An unknown key leaves testSuites null and only logs a warning, and the dialog still
			// returns SUCCESS.
			Project p = projectManager.getProjectObjByKey(projectKey);
			if(p != null){
				testSuites = testSuiteService.getRootTestSuitesByState(p.getId(), true);
			}else{
				log.warn("Invalid project key received :" + projectKey);
			}
			jql = ServletActionContext.getRequest().getParameter("jql");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return SUCCESS;
	}

	@Override
	protected String doExecute() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Adding selected testcased to the selected suites");
			log.debug("tcIssueIds:" + tcIssueIds);
			log.debug("testSuiteIds:" + testSuiteIds);
		}
		log.debug("jql:" + jql);
		// Encoded in place because it is appended to the redirect query string; from here on
		// getJql returns the encoded form.
		jql = URLEncoder.encode(jql, StandardCharsets.UTF_8.displayName());

		List<Long> tcIdList = getTestCaseIdList();
		List<Integer> tsIdList = getTestSuiteIdList();
		// Nothing is added if either list is empty, but the redirect still happens.
		if(tcIdList.size() > 0 && tsIdList.size() > 0){
			for(Integer tsId: tsIdList){
				// Each suite receives the whole list of case ids in one call, so two suites and
				// three cases make two calls.
				testSuiteService.addMember(tsId, tcIdList, TestSuiteMemberTypeEnum.TESTCASE);
			}
			log.debug("Successfully added to suite");
		}
		return returnCompleteWithInlineRedirect("/projects/"+projectKey+"?projectKey="+projectKey+"&selectedItem=com.zalviria.jira.plugin.synapse:test-suite-project-page-tree&tab=testsuite_freeform&jql="+jql);
	}

	/**
	 * Splits tcIssueIds on commas and parses each part; parts that are not plain numbers are
	 * logged and skipped, so "12,x, 15" yields only [12] because " 15" keeps its leading space.
	 * Null or empty input gives an immutable empty list.
	 */
	private List<Long> getTestCaseIdList(){
		if(tcIssueIds != null && tcIssueIds.length() >0 ){
			String[] tcIssueIdArr = tcIssueIds.split(",");
			List<Long> tcIdList = new ArrayList<>();
			for(String tcIssueId: tcIssueIdArr){
				try {
					tcIdList.add(new Long(tcIssueId));
				} catch (NumberFormatException e) {
					log.debug(e.getMessage());
				}
			}
			return tcIdList;	
		}
		return Collections.emptyList();
	}

	/**
	 * Parses testSuiteIds into Integers with the same skipping rules as getTestCaseIdList.
	 */
	private List<Integer> getTestSuiteIdList(){
		if(testSuiteIds != null && testSuiteIds.length() >0 ){
			String[] tsIdArr = testSuiteIds.split(",");
			List<Integer> tsIdList = new ArrayList<>();
			for(String tsId: tsIdArr){
				try {
					tsIdList.add(new Integer(tsId));
				} catch (NumberFormatException e) {
					log.debug(e.getMessage());
				}
			}
			return tsIdList;		
		}
		return Collections.emptyList();
	}

	public List<TestSuiteOutputBean> getTestSuites() {
		return testSuites;
	}

	public void setTestSuites(List<TestSuiteOutputBean> testSuites) {
		this.testSuites = testSuites;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getTcIssueIds() {
		return tcIssueIds;
	}

	public void setTcIssueIds(String tcIssueIds) {
		this.tcIssueIds = tcIssueIds;
	}

	public String getTestSuiteIds() {
		return testSuiteIds;
	}

	public void setTestSuiteIds(String testSuiteIds) {
		this.testSuiteIds = testSuiteIds;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}
}
