/*
 * Supplies a JQL function that yields the ids of unresolved test plan issues whose cycles have
 * failed test cases. validate allows at most 100 arguments and then hands them to
 * SynapseIssueKeyValidator. getValues asks TestCycleService.getCyclesWithBugs for test plan ids
 * using the criteria "TestCase" and "Failed". With no argument it searches every test plan;
 * otherwise getCyclesWithBugsForTestPlan limits the search to the plans whose keys are given. Each
 * id is then looked up as an issue for the searching user and kept only if the lookup returns an
 * issue whose resolution is null.
 */
package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueKeySupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.zalviria.synapse.bean.JQLTestCycleBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.jql.validator.SynapseIssueKeyValidator;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class HasCycleWithFailedTestCasesFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(HasCycleWithFailedTestCasesFunction.class);
    /**
     * With zero arguments the search covers all test plans, and each argument given is read as a
     * test plan key.
     */
    private static final int MIN_ARG_EXPECTED = 0;
    private static final int MAX_ARG_EXPECTED = 100;
    private final JqlIssueSupport jqlIssueSupport;
    private final TestCycleService cycleService;
    private final JqlIssueKeySupport issueKeySupport;
    /**
     * Both jqlIssueSupport and issueSupport go to SynapseIssueKeyValidator, but only
     * jqlIssueSupport is also used in getValues to look up issues by id.
     */
    private final JqlIssueSupport issueSupport;
    /**
     * Used only by getCyclesWithBugsForTestPlan to turn test plan keys into issue ids.
     */
    private final IssueManager issueManager;

    /**
     * constructor method
	 * @param jqlIssueSupport
	 * @param issueKeySupport
	 * @param issueSupport
	 * @param issueManager
	 * @param cycleService
	 */
    public HasCycleWithFailedTestCasesFunction(JqlIssueSupport jqlIssueSupport, JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport, IssueManager issueManager, TestCycleService cycleService)
    {
    	super();
        this.jqlIssueSupport = jqlIssueSupport;
        this.cycleService = cycleService;
        this.issueKeySupport = issueKeySupport;
        this.issueSupport = issueSupport;
        this.issueManager = issueManager;
    }
    
    /**
     * Validation method
     * @param searcher 
     * @param operand 
     * @param terminalClause 
     * @return MessageSet
     */
    @Override
    public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause)
    {
   	 	log.debug("Validating.. Args:"+operand.getArgs());
        MessageSet messageSet = new MessageSetImpl();
        // The count check replaces the empty set created above and returns first, so the key
        // validator only ever sees between 0 and 100 arguments.
        messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
        if (messageSet.hasAnyMessages())
        {
            return messageSet;
        }
        SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
        // The key validator receives the current set, and the set it returns is what this method
        // hands back, whether or not it holds messages.
        messageSet = issueKeyValidator.validate(searcher, operand, messageSet);
        if (messageSet.hasAnyMessages())
        {
            return messageSet;
        }
        return messageSet;
    }

    /**
     * For building the query string
     * @param queryCreationContext 
     * @param operand 
     * @param terminalClause 
     * @return List<QueryLiteral>
     */
    @Override
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause)
    {
    	log.debug("Getting Values.. Args:"+operand.getArgs());
    	List<String> arguments = operand.getArgs();
        List<String> testPlanIds = null;
        Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();
        try
        {
        	// get the list of test plans having cycles with failed test cases
        	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
        	// The helper sets these same two criteria on its own bean, so any change to the search
        	// criteria has to be made in both places.
        	cycleBean.setMainClause("TestCase");
        	cycleBean.setStatus("Failed"); 
        	log.debug("Setting the Status - Active as search criteria");
        	// check whether test plan keys are passed as arguments
        	if(arguments.size() == 0) // No arguments present
        	{
        		// With no keys the bean carries no test plan id, so the service is asked to search
        		// across all test plans.
        		testPlanIds = cycleService.getCyclesWithBugs(cycleBean);
        	}
        	else
        	{
        		// Limits the same search to the given keys; an InvalidDataException from here or
        		// from the call above skips the loop below.
        		testPlanIds = getCyclesWithBugsForTestPlan(arguments);
        	}
        	
        	// Loop through the test plan ids
            for(String tpID : testPlanIds)
            {
            	// Get the issue for the test plan to validate if it exist
                Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(tpID) , queryCreationContext.getApplicationUser());
                // Ids that the lookup cannot return as an issue for this user are dropped.
                if (tpIssue != null) {
                	// If the test plan is not resolved, then add to the result
                	if(tpIssue.getResolution() == null)
                	{
                		// Only issues with no resolution are kept. The LinkedHashSet keeps the
                		// service's order and adds an equal literal only once, so ids 10, 10 and
                		// 12 give two literals.
                		literals.add(new QueryLiteral(operand, tpIssue.getId()));                                         	
                	}
                }            
            }
            log.debug("Added the results to the QueryLiteral : "+ literals);
            
        }
        catch(InvalidDataException e)
        {
        	// The error is logged and the literals gathered so far are returned.
        	log.error("Unable to search test plans having cycles with failed test cases", e);
        }
    	// InvalidDataException can only come from fetching the ids before the loop, so in that
    	// case the returned list is empty.
    	return new ArrayList<QueryLiteral>(literals);
    }
    
    /**
     * Get the ids of test plans having cycles with failed test cases, restricted to the given test plan keys
     * @param arguments 
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> getCyclesWithBugsForTestPlan(List<String> arguments) throws InvalidDataException
    {
    	List<String> testCycleBeans = new ArrayList<String>();
    	// Builds a quoted, comma separated list of ids; for two keys whose issues have ids 101 and
    	// 102, the string is ('101','102').
    	StringBuffer issueBuffer = new StringBuffer("('");
    	int counter=0;
		for(String tpKey : arguments) {
			if(counter > 0) {
				// The separator closes one quote and opens the next, so no comma appears before
				// the first id.
				issueBuffer.append("','");
			}
			// Keys are matched regardless of case.
			Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
			issueBuffer.append(issue.getId());
			counter++;
		}
		issueBuffer.append("')");
    	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
    	// The whole list string is set as the test plan id, with the same criteria that getValues
    	// uses.
    	cycleBean.setTestPlanID(issueBuffer.toString());
        cycleBean.setMainClause("TestCase");
        cycleBean.setStatus("Failed"); 
    	testCycleBeans = cycleService.getCyclesWithBugs(cycleBean);
    	// A null result is returned as is; this check only guards the log line.
    	if(testCycleBeans != null)
    	{
    		log.debug("List of TestCycleBeans for Test Plan id : "+ issueBuffer.toString() +" is "+testCycleBeans.size());
    	}
		return testCycleBeans;
    }
    
    
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // Zero lets the function be called with no arguments, which searches all test plans.
        return MIN_ARG_EXPECTED;
    }

   @Override
    public JiraDataType getDataType()
    {
        // Tells JQL that the returned literals are issue ids.
        return JiraDataTypes.ISSUE;
    }
}
