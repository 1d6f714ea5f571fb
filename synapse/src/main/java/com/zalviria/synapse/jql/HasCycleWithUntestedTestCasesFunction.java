/*
 * Implements a JQL function that returns the ids of issues holding test cases in status
 * "Untested", optionally limited to the test plans named by the arguments. validate checks the
 * argument count and then checks each argument as an issue key, and getValues relies on those keys
 * existing. getValues builds a JQLTestCycleBean search with main clause "TestCase" and status
 * "Untested" and sends it to TestCycleService. With no arguments it sends it directly; otherwise
 * it goes through getCyclesWithBugsForTestPlan, which turns the keys into a quoted id list. Each
 * returned id is looked up as the searcher, and only visible, unresolved issues become literals.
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

public class HasCycleWithUntestedTestCasesFunction extends AbstractJqlFunction {

    private static final Logger log = Logger.getLogger(HasCycleWithUntestedTestCasesFunction.class);
    private final JqlIssueSupport jqlIssueSupport;

    private final TestCycleService cycleService;

    /**
     * Zero arguments is allowed and means the search is not limited to any test plan; up to 100
     * test plan keys may be given.
     */
    private static final int MIN_ARG_EXPECTED = 0;
    private static final int MAX_ARG_EXPECTED = 100;
    private final JqlIssueKeySupport issueKeySupport;
    private final JqlIssueSupport issueSupport;
    private final IssueManager issueManager;

    public HasCycleWithUntestedTestCasesFunction(final JqlIssueSupport jqlIssueSupport,
            final JqlIssueKeySupport issueKeySupport, final JqlIssueSupport issueSupport,
            final I18nHelper.BeanFactory i18nFactory, final IssueManager issueManager,
            final TestCycleService cycleService) {
        this.jqlIssueSupport = jqlIssueSupport;
        this.cycleService = cycleService;
        this.issueKeySupport = issueKeySupport;
        this.issueSupport = issueSupport;

        this.issueManager = issueManager;
    }

    @Override
    public MessageSet validate(final ApplicationUser searcher, final FunctionOperand operand,
            final TerminalClause terminalClause) {
        log.debug("Validating.. Args:" + operand.getArgs());
        MessageSet messageSet = new MessageSetImpl();
        final NumberOfArgumentsValidator numberOfArgumentsValidator = new NumberOfArgumentsValidator(
                MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
        messageSet = numberOfArgumentsValidator.validate(operand);

        if (messageSet.hasAnyMessages()) {
            return messageSet;
        }

        // Each argument must be an issue key the validator accepts; getCyclesWithBugsForTestPlan
        // resolves them by key and needs them to exist.
        final SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(
                jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
        messageSet = issueKeyValidator.validate(searcher, operand,
                messageSet);

        if (messageSet.hasAnyMessages()) {
            return messageSet;
        }

        return messageSet;
    }

    @Override
    public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand,
            final TerminalClause terminalClause) {
        log.debug("Getting Values.. Args:" + operand.getArgs());
        final List<String> arguments = operand.getArgs();
        // A LinkedHashSet drops repeated literals while keeping the order the service returned.
        final Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();

        JQLTestCycleBean cycleBean;
        List<String> testCycleBeans = new ArrayList<String>();
        try {
            cycleBean = new JQLTestCycleBean();
            cycleBean.setMainClause("TestCase");
            cycleBean.setStatus("Untested");
            log.debug("Setting the Status - Active as search criteria");
            // With no arguments the bean above is searched without a test plan id; otherwise the
            // helper builds a bean of its own that also carries the test plan ids.
            testCycleBeans = arguments.size() == 0 ? cycleService.getCyclesWithBugs(cycleBean)
                    : getCyclesWithBugsForTestPlan(arguments);
            for (String testPlanId : testCycleBeans) {
                // Each returned string is parsed as a numeric issue id and fetched for the
                // searcher, so the result is null when the issue is missing or not visible to
                // them.
                final Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(testPlanId),
                        queryCreationContext.getApplicationUser());
                // A null resolution means the issue is still unresolved; resolved issues are left
                // out of the result.
                if (tpIssue != null && tpIssue.getResolution() == null) {
                    // The literal holds the numeric issue id, where the sibling functions shown
                    // add issue keys.
                    literals.add(new QueryLiteral(operand, tpIssue.getId()));
                }
            }
            log.debug("Added the results to the QueryLiteral : " + literals);
        } catch (InvalidDataException e) {
            log.error("Unable to fetch cycles with untested test cases for args: " + arguments, e);
        }

        return new ArrayList<>(literals);
    }

    /**
     * Builds the test plan filter as one string of quoted issue ids: keys TP-1 and TP-2 with ids
     * 10001 and 10002 give "('10001','10002')", and a single key gives "('10001')".
     */
    private List<String> getCyclesWithBugsForTestPlan(final List<String> arguments) throws InvalidDataException {
        List<String> testCycleBeans = new ArrayList<>();

        final StringBuffer issueBuffer = new StringBuffer("('");
        int counter = 0;
        for (final String tpKey : arguments) {
            // The separator goes before every id but the first, so the list has no trailing comma.
            if (counter > 0) {
                issueBuffer.append("','");
            }
            // Keys are matched ignoring case; the key must exist, as validate checks, since
            // getId() is called on the result.
            final Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
            issueBuffer.append(issue.getId());
            counter++;
        }
        issueBuffer.append("')");

        final JQLTestCycleBean cycleBean = new JQLTestCycleBean();
        cycleBean.setTestPlanID(issueBuffer.toString());
        cycleBean.setMainClause("TestCase");
        cycleBean.setStatus("Untested");
        testCycleBeans = cycleService.getCyclesWithBugs(cycleBean);

        if (testCycleBeans != null) {
            log.debug("List of TestCycleBeans for Test Plan id : " + issueBuffer.toString() + " is " + testCycleBeans.size());
        }

        return testCycleBeans;

    }

    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
