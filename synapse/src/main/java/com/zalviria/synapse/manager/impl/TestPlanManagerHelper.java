/*
 * Applies one automation run's results to the test runs of a cycle. A run is updated when its test
 * case has an automation identifier found in the result map: it gets a Passed or Failed status and
 * a comment taken from the result's failure type. The result bean is fixed at construction, so one
 * helper instance serves a single automation result. The run and case managers supply the cycle's
 * runs and each case's details.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.automation.bean.AutomationResultBean;
import com.zalviria.synapse.automation.bean.AutomationRunResultBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestRunManager;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanManagerHelper {
    
	private AutomationResultBean resultBean;
    private TestRunManager testRunManager;
    private TestCaseManager testCaseManager;
    
    private static final Logger log = Logger.getLogger(TestPlanManagerHelper.class);
 
   
    public TestPlanManagerHelper(AutomationResultBean automationResultBean,
                                 TestRunManager testRunManager,
                                 TestCaseManager testCaseManager){
        this.resultBean = automationResultBean;
        this.testRunManager = testRunManager;
        this.testCaseManager = testCaseManager;
    
    }

    public void updateRunStatus(Integer cycleId,Long executorId)
    {
    	log.debug("updating run status started ...");
    	List<TestRunOutputBean> testRuns = testRunManager.getTestRunsOfCycle(cycleId);
    	
    	log.debug("testRuns ..."+testRuns);
    	
    	for(TestRunOutputBean testRun : testRuns)
    	{   
    		Issue testCase = testRun.getTestCase();  
    		// Runs without a linked test case are skipped, as are cases whose automation
    		// identifier has no entry in the result map.
    		if(testCase!=null)
    		{
	    		
	    		TestCaseDetailsOutputBean caseDetailsOutputBean = testCaseManager.getTestCaseDetails(testCase.getId());
	    		
	    		log.debug("caseDetailsOutputBean.getAutomationIdentifier() ..."+caseDetailsOutputBean.getAutomationIdentifier());
	    		if(resultBean.getAutomationRunResultMap().containsKey(caseDetailsOutputBean.getAutomationIdentifier()))
	    		{  
	    			log.debug("about to update the status.");
	    			AutomationRunResultBean automationRunResultBean = resultBean.getAutomationRunResultMap().get(caseDetailsOutputBean.getAutomationIdentifier());
	    			
	    			// Status comes only from the failure text. Null, empty or whitespace-only text
	    			// means Passed, so a failure of "  " still counts as Passed; any other text
	    			// means Failed.
	    			String status = StringUtils.isBlank(automationRunResultBean.getFailure()) ? "Passed" : "Failed";
	    		
	    			
	    			TestRunInputBean testRunInputBean = new TestRunInputBean();
	    			testRunInputBean.setRunId(testRun.getID());
	    			testRunInputBean.setRunStatus(status);
	    			 
	    			//change the executor
	    			Optional<ApplicationUser> optUser = ComponentAccessor.getUserManager().getUserById(executorId);
	    			// The executor is chosen in order: the user with executorId, then the
	    			// logged-in user, then the fixed name "admin" with executor id -1L.
	    			if(optUser.isPresent())
	    			{
	    				testRunInputBean.setTesterUserName(optUser.get().getUsername());
	    				testRunInputBean.setExecutorId(optUser.get().getId());
	    			}
	    			else
	    			{ 
	    				//get the loggedin user 
	    				 ApplicationUser loggedUser  = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	    				 if(loggedUser!=null)
	    				 {
	    					 testRunInputBean.setTesterUserName(loggedUser.getUsername());
	    					 testRunInputBean.setExecutorId(loggedUser.getId());
	    				 }
	    				 else
	    				 {
	    					 // no user available: fall back to the default admin account
	    					 testRunInputBean.setTesterUserName("admin");
	    					 testRunInputBean.setExecutorId(-1L);
	    				 }
	    			}
	    			testRunManager.updateTestRunStatus(testRunInputBean, true);
	    			 
	        		// The comment is set from the failure type for passing runs as well as failing
	        		// ones, after the status has been written.
	        		testRunManager.updateTestRunComment(testRun.getID(),automationRunResultBean.getFailureType());
	    		}
    		}
    	}
    }
    
}
