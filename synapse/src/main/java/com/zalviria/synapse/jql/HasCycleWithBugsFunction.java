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

/**
 * JQL function that returns the ids of unresolved test plan issues whose cycles have bugs. With no
 * arguments every matching plan is considered; otherwise only the plans named by the given issue
 * keys.
 */
public class HasCycleWithBugsFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(HasCycleWithBugsFunction.class);
    private static final int MIN_ARG_EXPECTED = 0;
    /**
     * Allows 0 to 100 test plan keys. Zero arguments means the search is not restricted to any
     * plan.
     */
    private static final int MAX_ARG_EXPECTED = 100;
    private final JqlIssueSupport jqlIssueSupport;
    private final TestCycleService cycleService;
    private final JqlIssueKeySupport issueKeySupport;
    private final JqlIssueSupport issueSupport;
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
    public HasCycleWithBugsFunction(JqlOperandResolver operandResolver, I18nHelper.BeanFactory beanFactory, JqlIssueSupport jqlIssueSupport, JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport, I18nHelper.BeanFactory i18nFactory, IssueManager issueManager, TestCycleService cycleService)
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
        // The argument count is checked first, and the method returns at once if it fails, so key
        // validation never runs on a list that is too long.
        messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
        if (messageSet.hasAnyMessages())
        {
            return messageSet;
        }
        SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
        // Every argument must pass the key validator. getCyclesWithBugsForTestPlan later resolves
        // each key without a null check.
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
        // Insertion order keeps the service's ordering, and the set drops an id that comes back
        // twice, for example when the same key is passed twice.
        Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();
        try
        {
        	// get the list of test plans having cycles with bugs
        	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
        	cycleBean.setMainClause("bugs");
        	// No status is set here. The unresolved-bugs variant passes "Unresolved" at this
        	// point.
        	cycleBean.setStatus(null); 
        	log.debug("Setting the Status - Active as search criteria");
        	// check whether test plan keys are passed as arguments
        	if(arguments.size() == 0) // No arguments present
        	{
        		testPlanIds = cycleService.getCyclesWithBugs(cycleBean);
        	}
        	else
        	{
        		testPlanIds = getCyclesWithBugsForTestPlan(arguments);
        	}
        	
        	// Loop through the test plan ids
            for(String tpID : testPlanIds)
            {
            	// Get the issue for the test plan to validate if it exist
                Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(tpID) , queryCreationContext.getApplicationUser());
                // Each id from the service must be a numeric string, or Long.valueOf above throws
                // NumberFormatException, which nothing here catches. A null issue (missing, or not
                // visible to the searcher) is skipped.
                if (tpIssue != null) {
                	// If the test plan is not resolved, then add to the result
                	if(tpIssue.getResolution() == null)
                	{
                		// Only plans with no resolution are added, so resolved plans never appear
                		// in the result.
                		literals.add(new QueryLiteral(operand, tpIssue.getId()));                                         	
                	}
                }            
            }
            log.debug("Added the results to the QueryLiteral : "+ literals);
            
        }
        catch(InvalidDataException e)
        {
        	// On InvalidDataException the error is logged and the literals gathered so far are
        	// returned.
        	log.error("Failed to get test plans having cycles with bugs", e);
        }
    	return new ArrayList<QueryLiteral>(literals);
    }
    
    
    /**
     * Get the ids of test plans having cycles with bugs, restricted to the given test plan keys
     * @param arguments 
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> getCyclesWithBugsForTestPlan(List<String> arguments) throws InvalidDataException
    {
    	List<String> testCycleBeans = new ArrayList<String>();
    	// Builds an unquoted id list: two keys with ids 10001 and 10002 give "(10001,10002)". The
    	// other cycle functions quote each id.
    	StringBuffer issueBuffer = new StringBuffer("(");
    	int counter=0;
		for(String tpKey : arguments) {
			if(counter > 0) {
				issueBuffer.append(",");
			}
			// Key lookup ignores case. This line assumes validate accepted the key, because a key
			// that does not resolve leaves issue null.
			Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
			issueBuffer.append(issue.getId());
			counter++;
		}
		issueBuffer.append(")");
    	JQLTestCycleBean cycleBean = new JQLTestCycleBean();
    	cycleBean.setTestPlanID(issueBuffer.toString());
        cycleBean.setMainClause("bugs");
        cycleBean.setStatus(null); 
    	testCycleBeans = cycleService.getCyclesWithBugs(cycleBean);
    	if(testCycleBeans != null)
    	{
    		log.debug("List of TestCycleBeans for Test Plan id having bugs: "+ issueBuffer.toString() +" is "+testCycleBeans.size());
    	}
		return testCycleBeans;
    }

    /**
     * Returns 0, the same value as MIN_ARG_EXPECTED.
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() { return 0; }

   @Override
    public JiraDataType getDataType() { return JiraDataTypes.ISSUE; }
}
