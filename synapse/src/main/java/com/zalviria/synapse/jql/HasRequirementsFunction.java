/*
 * Implements a JQL function that returns the keys of test case issues taken from
 * TestCaseToRequirementLinkService. With no argument it returns every test case the service
 * reports; with arguments it returns those in the requirements the arguments name. validate only
 * checks that there are 0 to 100 arguments, so the arguments reach the service as written.
 * getValues fetches each returned id as the searcher and keeps only issues that exist and are
 * visible to them.
 */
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
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class HasRequirementsFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(HasRequirementsFunction.class);

    private final TestCaseToRequirementLinkService tc2reqLinkService;
    private final JqlIssueSupport jqlIssueSupport;

    /**
     * Zero arguments asks for all test cases; up to 100 requirement arguments are accepted.
     */
    private static final int MIN_ARG_EXPECTED = 0;
    private static final int MAX_ARG_EXPECTED = 100;

    public HasRequirementsFunction(final TestCaseToRequirementLinkService tc2reqLinkService, final JqlIssueSupport jqlIssueSupport) {
        this.tc2reqLinkService = tc2reqLinkService;
        this.jqlIssueSupport = jqlIssueSupport;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final FunctionOperand operand,
                               final TerminalClause terminalClause) {
        log.debug("Validating.. Args:" + operand.getArgs());
        MessageSet messageSet = new MessageSetImpl();
        final NumberOfArgumentsValidator numberOfArgumentsValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
        messageSet = numberOfArgumentsValidator.validate(operand);

        if (messageSet.hasAnyMessages()) {
            return messageSet;
        }

        return messageSet;
    }

    @Override
    public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause) {
        log.debug("Getting Values.. Args:" + operand.getArgs());
        final List<String> arguments = operand.getArgs();
        // Repeated ids yield equal literals, which the LinkedHashSet keeps once, in service order.
        final Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();

        List<Long> tcIds = new ArrayList<Long>();

        // The argument strings are handed to the service unchanged; each result is an issue id.
        tcIds = arguments.size() == 0 ? tc2reqLinkService.getAllTestCases() : tc2reqLinkService.getTestCasesInRequirement(arguments);

        for(Long tcId : tcIds){
        	 // The lookup is made as the searcher, so it yields null for a missing issue or one
        	 // they may not see, and such ids are skipped.
        	 final Issue tcIssue = jqlIssueSupport.getIssue(tcId, queryCreationContext.getApplicationUser());
        	 if (tcIssue != null) {
                 literals.add(new QueryLiteral(operand, tcIssue.getKey()));
             }
        }

        return new ArrayList<QueryLiteral>(literals);
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
