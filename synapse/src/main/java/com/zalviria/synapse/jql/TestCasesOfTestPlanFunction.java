/*
 * Implements a JQL function that takes exactly one test plan issue key and returns the keys of
 * that plan's test cases. validate checks the count and then the key with
 * SynapseIssueKeyValidator, so getValues may load the plan straight by key. getValues asks
 * TestPlanMemberService for the plan's complete member list and adds each member's test case key.
 * The members are fetched as the logged-in user from the authentication context rather than the
 * query's user, and the keys are added without a per-issue lookup as the searcher.
 */
package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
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
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.jql.validator.SynapseIssueKeyValidator;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestCasesOfTestPlanFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(TestCasesOfTestPlanFunction.class);

    /**
     * Both bounds are 1: exactly one test plan key is accepted.
     */
    private static final int MIN_ARG_EXPECTED = 1;
    private static final int MAX_ARG_EXPECTED = 1;
	private final TestPlanMemberService planMemberService;
	private final I18nHelper i18nHelper;
	private final IssueManager issueManager;
	private final JqlIssueSupport jqlIssueSupport;
    private final JqlIssueSupport issueSupport;
    private final JqlIssueKeySupport issueKeySupport;

	public TestCasesOfTestPlanFunction(final JqlIssueSupport jqlIssueSupport, final TestCycleService cycleService,
			final I18nHelper i18nHelper, final JqlIssueSupport issueSupport, final JqlIssueKeySupport issueKeySupport,
			final TestPlanMemberService planMemberService, final IssueManager issueManager) {
        this.i18nHelper = i18nHelper;
        this.planMemberService = planMemberService;
        this.jqlIssueSupport = jqlIssueSupport;
        this.issueSupport = issueSupport;
        this.issueKeySupport = issueKeySupport;
        this.issueManager = issueManager;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final FunctionOperand operand, final TerminalClause terminalClause) {
        log.debug("Validating.. Args:" + operand.getArgs());
        MessageSet messageSet = new MessageSetImpl();
        final NumberOfArgumentsValidator numberOfArgumentsValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
        messageSet = numberOfArgumentsValidator.validate(operand);

        if (messageSet.hasAnyMessages()) {
            return messageSet;
        }

        final SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport,
                issueSupport, getI18n());
        // The key validator runs only after the count is known to be exactly one.
        messageSet = issueKeyValidator.validate(searcher, operand, messageSet);

        if (messageSet.hasAnyMessages()) {
            return messageSet;
        }
        return messageSet;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Returns MIN_ARG_EXPECTED, so this and the count check in validate stay in step.
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARG_EXPECTED;
    }

    @Override
    public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause) {
        log.debug("Getting Values.. Args:" + operand.getArgs());
        final List<String> arguments = operand.getArgs();
        final Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();
        // With the single argument validate allows, this loop runs once.
        for (final String tpKey : arguments) {
            // getIssueObject looks the plan up by key without a permission check; validate has
            // already required the key to be valid.
            final Issue tpIssue = issueManager.getIssueObject(tpKey);
            List<TestPlanMemberOutputBean> testPlanMembers;
			try {
				testPlanMembers = planMemberService.getTestPlanMembersComplete(tpIssue,
						ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
				log.debug("Test Plan Members - " + testPlanMembers);
				for (TestPlanMemberOutputBean testPlanMember : testPlanMembers) {
					// A test case listed more than once in the plan is kept once by the set.
					literals.add(new QueryLiteral(operand, testPlanMember.getTestCaseKey()));
				}
			} catch (InvalidDataException e) {
				log.debug("Exception while getting test plan members : " + e.getMessage());
			}
        }
        return new ArrayList<QueryLiteral>(literals);
    }
}
