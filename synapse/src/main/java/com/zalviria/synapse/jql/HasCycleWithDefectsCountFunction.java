package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.zalviria.synapse.jql.validator.SynapseOperatorValidator;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JQL function that returns unresolved test plans whose bug count matches a comparison. It takes
 * either (count), which uses "==", or (operator, count).
 */
public class HasCycleWithDefectsCountFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(HasCycleWithDefectsCountFunction.class);

    private static final int MIN_ARG_EXPECTED = 1;
	/**
	 * With one argument it is the count. With two, the operator comes first and the count second.
	 */
	private static final int MAX_ARG_EXPECTED = 2;
    private final TestCycleService cycleService;
    private final JqlIssueSupport jqlIssueSupport;

    /**
     * constructor method
     * @param cycleService
     * @param jqlIssueSupport
     */
    public HasCycleWithDefectsCountFunction(TestCycleService cycleService, JqlIssueSupport jqlIssueSupport)
    {
        super();
        this.cycleService = cycleService;
        this.jqlIssueSupport = jqlIssueSupport;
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
        // The count check runs first, so get(0) and get(1) below are always within the argument
        // list.
        messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
        if (messageSet.hasAnyMessages())
        {
            return messageSet;
        }

        List<String> arguments = operand.getArgs();
        String comparisonOptr = null;
		String defectCount = null;
		if(operand.getArgs().size() == 1) {
        	comparisonOptr = "==";
        } else {
        	comparisonOptr = operand.getArgs().get(0);
        }
        if(arguments.size() == 1) //Arguments only contain defect count with default operator
        {
        	defectCount = operand.getArgs().get(0);
        }else { //Fetch operator and defect count separate
        	defectCount = operand.getArgs().get(1);
        }
        
        // The operator needs to be one of the supported operators
        messageSet = new SynapseOperatorValidator(getI18n()).validate(searcher, comparisonOptr, messageSet);
        if (messageSet.hasAnyMessages())
        {
        	return messageSet;
        }
        // Defect count needs to be numeric
        try {
			// Parsed only to check it. "abc", "1.5" or a value beyond int range adds an error,
			// while negative numbers pass.
			Integer.valueOf(defectCount);
		} catch (NumberFormatException e) {
			messageSet.addErrorMessage(getI18n().getText("synapse.jql.invalid.number", defectCount));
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
        Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();
        String comparisonOptr = null;
		String defectCount = null;
		// This argument parsing must stay the same as in validate, since getValues trusts that
		// validate accepted the count.
		if(arguments.size() == 1) {
        	comparisonOptr = "==";
        } else {
        	comparisonOptr = operand.getArgs().get(0);
        }
        if(arguments.size() == 1) //Arguments only contain defect count with default operator
        {
        	defectCount = operand.getArgs().get(0);
        }else { //Fetch operator and defect count separate
        	defectCount = operand.getArgs().get(1);
        }
        // Integer.valueOf throws on a non-numeric count, and only validate prevents that.
        List<String> testPlanIds = cycleService.getTestPlanOfBugCount(comparisonOptr, Integer.valueOf(defectCount));
    
        // Loop through the test plan ids
        for(String tpID : testPlanIds)
        {
        	// Get the issue for the test plan to validate if it exist
            Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(tpID) , queryCreationContext.getApplicationUser());
            // Ids that no longer resolve, or that the searcher cannot see, are skipped.
            if (tpIssue != null) {
            	// If the test plan is not resolved, then add to the result
            	if(tpIssue.getResolution() == null)
            	{
            		// Only plans with no resolution are returned.
            		literals.add(new QueryLiteral(operand, tpIssue.getId()));                                         	
            	}
            }
        }
    	return new ArrayList<QueryLiteral>(literals);
    }
    
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return MIN_ARG_EXPECTED;
    }

   @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }
}
