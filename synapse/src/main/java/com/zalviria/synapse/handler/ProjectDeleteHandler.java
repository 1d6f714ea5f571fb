package com.zalviria.synapse.handler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.manager.CleanupManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Handler class to cleanup the Synapse's data on deletion of Project.
 * 
 *
 */
public class ProjectDeleteHandler implements Runnable{
	
	/**
	 * Maps issue id to issue type id for every issue of the project. It is filled once by init(),
	 * and run() reads only this map.
	 */
	private Map<Long, String> projectIssues = new HashMap<Long, String>();
	private final Long projectId;
	private final IssueManager issueManager;
	private final CleanupManager cleanupManager;
	private final SynapseConfig synapseConfig;
	
	private final Logger log = Logger.getLogger(ProjectDeleteHandler.class);
	
	public ProjectDeleteHandler(Long projectId, IssueManager issueManager, CleanupManager cleanupManager, SynapseConfig synapseConfig) {
		this.projectId = projectId;
		this.issueManager = issueManager;
		this.cleanupManager = cleanupManager;
		this.synapseConfig = synapseConfig;
		// The project's issues are read here, at construction rather than in run(), so the cleanup
		// works from this snapshot whenever the handler is run.
		init();
	}
	//fetching the issueIds for the particular project and assigning the ids to map
	private void init(){
		try {
			List<Issue> issues = issueManager.getIssueObjects(issueManager.getIssueIdsForProject(projectId));
			if(issues != null && issues.size() > 0){
				for(Issue issue : issues){
					projectIssues.put(issue.getId(), issue.getIssueType().getId());
				}
			}
		} catch (GenericEntityException e) {
			// On a failed lookup the map stays empty, and run() then does no cleanup at all.
			log.debug(e.getMessage());
		}
	}

	public void run() {
		doCleanup();
	}
	/**
	 * Deleting associated Synapse entities of every issue of the deleted project
	 */
	private void doCleanup(){
		log.debug("Cleaning up issues of project with id:"+projectId);
		for(Long issueId : projectIssues.keySet()){ // retrieving issue ID's 
			log.debug("Processing issue id :"+issueId);
			// Each issue goes to at most one branch, checked in the order Bug, Requirement, Test
			// Case, Test Plan. Issue types in none of these configured sets get no issue-level
			// cleanup.
			String issueTypeId = projectIssues.get(issueId); // retrieving the issue type ID
			// If Issue type id is Equal to BUG
			if(synapseConfig.getIssueTypeIds("Bug").contains(issueTypeId)){ 

				cleanupManager.cleanTestRunBug(issueId); // taking issue id as Input and deleting
				
			} // If Issue Type is REQUIREMENT
			else if(synapseConfig.getIssueTypeIds("Requirement").contains(issueTypeId)){
				
				cleanupManager.cleanTestCaseReqLinkByRequirement(issueId); // taking issue id as Input and deleting
				cleanupManager.cleanRequirementLink(issueId); // taking issue id as Input and deleting
				
			}	// If Issue Type is TESTCASE
			else if(synapseConfig.getIssueTypeIds("Test Case").contains(issueTypeId)){
			
				cleanupManager.cleanTestCaseReqLinkByTestCase(issueId); //taking testcase id as Input and deleting
				cleanupManager.cleanTestStepParams(issueId); // taking issueid as Input and deleting
				cleanupManager.cleanTestStep(issueId); // taking issue id as Input and deleting
				cleanupManager.cleanTestPlanMembersByTestCase(issueId); // taking issue id as Input and deleting
				cleanupManager.cleanTestRunReference(issueId); // taking issue id as Input and deleting
				cleanupManager.cleanTestSuiteMember(issueId); // taking issue id as Input and deleting
			} //If Issue Type is TESTPLAN
			else if(synapseConfig.getIssueTypeIds("Test Plan").contains(issueTypeId)){
				
				cleanupManager.cleanTestPlanMembersByTestPlan(issueId); //taking issueId(TestPlan ID) as Input and deleting
				cleanupManager.cleanTestCycle(issueId); // taking issueId as Input and deleting
			}
		}
		cleanupManager.cleanTestSuite(projectId); // taking project Id as input and deleting
		cleanupManager.cleanTestParams(projectId); // taking project Id as input and deleting
	}

}
