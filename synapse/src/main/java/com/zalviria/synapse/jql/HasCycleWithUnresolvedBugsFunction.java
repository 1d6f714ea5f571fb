/*
 * Supplies a JQL function that yields the ids of test plan issues whose cycles have unresolved
 * bugs. validate allows up to 100 arguments and passes them to SynapseIssueKeyValidator. getValues
 * asks TestCycleService.getCyclesWithBugs for test plan ids using the criteria "bugs" and
 * "Unresolved". With no argument it searches all plans; otherwise getCyclesWithBugsForTestPlan
 * limits the search to the given test plan keys. Each id is looked up as an issue for the
 * searching user and kept if the lookup returns one, whatever the test plan's own resolution.
 */
package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueKeySupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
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

public class HasCycleWithUnresolvedBugsFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(HasCycleWithUnresolvedBugsFunction.class);
    /**
     * Zero arguments means all test plans; any argument given is taken as a test plan key.
     */
    private static final int MIN_ARG_EXPECTED = 0;
    private static final int MAX_ARG_EXPECTED = 100;
    private final JqlIssueSupport jqlIssueSupport;
    private final TestCycleService cycleService;
    private final JqlIssueKeySupport issueKeySupport;
    /**
     * Passed only to SynapseIssueKeyValidator, alongside jqlIssueSupport, which getValues also
     * uses for lookups by id.
     */
    private final JqlIssueSupport issueSupport;
    /**
     * Used only by getCyclesWithBugsForTestPlan to map keys to issue ids.
     */
    private final IssueManager issueManager;

    /**
     * constructor method
	 * @param operandResolver
	 * @param beanFactory
	 * @param jqlIssueSupport
	 * @param issueKeySupport
	 * @param issueSupport
	 * @param i18nFactory
	 * @param issueManager
	 * @param cycleService
	 */
    public HasCycleWithUnresolvedBugsFunction(JqlOperandResolver operandResolver, I18nHelper.BeanFactory beanFactory, JqlIssueSupport jqlIssueSupport, JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport, I18nHelper.BeanFactory i18nFactory, IssueManager issueManager, TestCycleService cycleService)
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
        // This result replaces the empty set above and returns early on a bad count, before any
        // key is checked.
        messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
        if (messageSet.hasAnyMessages())
        {
            return messageSet;
        }
        SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
        // The set returned by the key validator is the method's result, whether or not it holds
        // messages.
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
        	// get the list of test plans having cycles with unresolved bugs
        	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
        	// These criteria are repeated on the helper's own bean, so both places must change
        	// together.
        	cycleBean.setMainClause("bugs");
        	cycleBean.setStatus("Unresolved"); 
        	log.debug("Setting the Status - Active as search criteria");
        	// check whether test plan keys are passed as arguments
        	if(arguments.size() == 0) // No arguments present
        	{
        		// No test plan id is set on this bean, so the service searches across all test
        		// plans.
        		testPlanIds = cycleService.getCyclesWithBugs(cycleBean);
        	}
        	else
        	{
        		// Restricts the search to the given keys; if either call throws
        		// InvalidDataException, the loop is skipped.
        		testPlanIds = getCyclesWithBugsForTestPlan(arguments);
        	}
        	
        	// Loop through the test plan ids
            for(String tpID : testPlanIds)
            {
            	// Get the issue for the test plan to validate if it exist
                Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(tpID) , queryCreationContext.getApplicationUser());
                // Unlike the filter on resolution in the failed test cases variant, every issue
                // the lookup returns is kept here, resolved or not.
                if (tpIssue != null) {
            		// The LinkedHashSet keeps the service's order and stores an equal literal only
            		// once, so ids 7, 9 and 7 give two literals.
            		literals.add(new QueryLiteral(operand, tpIssue.getId()));                                         	
                }            
            }
            log.debug("Added the results to the QueryLiteral : "+ literals);
            
        }
        catch(InvalidDataException e)
        {
        	// On InvalidDataException the error is logged and the literals gathered so far are
        	// returned.
        	log.error("Unable to get test plans having cycles with unresolved bugs", e);
        }
    	// InvalidDataException arises only while fetching the ids, before any literal is added, so
    	// the list returned in that case is empty.
    	return new ArrayList<QueryLiteral>(literals);
    }
    
    
    /**
     * Get the ids of test plans having cycles with unresolved bugs, restricted to the given test plan keys
     * @param arguments 
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> getCyclesWithBugsForTestPlan(List<String> arguments) throws InvalidDataException
    {
    	List<String> testCycleBeans = new ArrayList<String>();
    	// Produces a quoted id list such as ('201','305') for two keys whose issues have ids 201
    	// and 305.
    	StringBuffer issueBuffer = new StringBuffer("('");
    	int counter=0;
		for(String tpKey : arguments) {
			if(counter > 0) {
				// Joins ids with a closing quote, a comma and an opening quote, so only ids after
				// the first get a separator.
				issueBuffer.append("','");
			}
			// Looks the key up without regard to case.
			Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
			issueBuffer.append(issue.getId());
			counter++;
		}
		issueBuffer.append("')");
    	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
    	// The full list string becomes the test plan id that the service filters on.
    	cycleBean.setTestPlanID(issueBuffer.toString());
        cycleBean.setMainClause("bugs");
        cycleBean.setStatus("Unresolved"); 
    	testCycleBeans = cycleService.getCyclesWithBugs(cycleBean);
    	// A null list from the service is passed back unchanged; the check only protects the log
    	// call.
    	if(testCycleBeans != null)
    	{
    		log.debug("List of TestCycleBeans for Test Plan id : "+ issueBuffer.toString() +" is "+testCycleBeans.size());
    	}
		return testCycleBeans;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() { return MIN_ARG_EXPECTED; }

   @Override
    public JiraDataType getDataType() { return JiraDataTypes.ISSUE; }
}
