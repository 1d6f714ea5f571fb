/*
 * Implements a JQL function that returns unresolved test plan issues whose cycles the cycle
 * service reports for the main clause "TestCase" and the status "Blocked". The search covers all
 * plans when there are no arguments, or only the plans named by up to 100 issue keys. validate
 * checks the argument count and then runs SynapseIssueKeyValidator on the keys. getValues either
 * queries without a plan filter or builds a quoted id list through getCyclesWithBugsForTestPlan.
 * Each returned id is then looked up for the searcher, and only visible issues with no resolution
 * become literals.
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

public class HasCycleWithBlockedTestCasesFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(HasCycleWithBlockedTestCasesFunction.class);

	/**
	 * Accepts anywhere from no plan keys to 100 plan keys.
	 */
	private static final int MIN_ARG_EXPECTED = 0;
	private static final int MAX_ARG_EXPECTED = 100;

	/**
	 * Resolves the returned plan ids for the searcher and is also one of the two JqlIssueSupport
	 * instances passed to the key validator.
	 */
	private final JqlIssueSupport jqlIssueSupport;

	private final TestCycleService cycleService;

	/**
	 * Used only by SynapseIssueKeyValidator.
	 */
	private final JqlIssueKeySupport issueKeySupport;
	private final JqlIssueSupport issueSupport;
	/**
	 * Converts plan keys to issue ids in getCyclesWithBugsForTestPlan.
	 */
	private final IssueManager issueManager;

	public HasCycleWithBlockedTestCasesFunction(final JqlIssueSupport jqlIssueSupport,
			JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport, IssueManager issueManager,
			final TestCycleService cycleService) {
		this.jqlIssueSupport = jqlIssueSupport;
		this.cycleService = cycleService;
		this.issueKeySupport = issueKeySupport;
		this.issueSupport = issueSupport;
		this.issueManager = issueManager;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Validating.. Args:" + operand.getArgs()); //$NON-NLS-1$
		MessageSet messageSet = new MessageSetImpl();
		// Replaces the empty set above; a count outside 0 to 100 returns before the keys are
		// checked.
		messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
		if (messageSet.hasAnyMessages()) {
			return messageSet;
		}

		SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport,
				issueSupport, getI18n());
		// Here the key validator's returned set is kept as the result.
		messageSet = issueKeyValidator.validate(searcher, operand, messageSet);
		if (messageSet.hasAnyMessages()) {
			return messageSet;
		}
		return messageSet;
	}

	@Override
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
			TerminalClause terminalClause) {

		log.debug("Getting Values.. Args:" + operand.getArgs()); //$NON-NLS-1$
		final List<String> arguments = operand.getArgs();

		// Keeps first-seen order, and equal literals for the same plan collapse into one.
		final Set<QueryLiteral> literals = new LinkedHashSet<>();

		try {

			// The no-argument branch sends these criteria with no test plan id; the key branch
			// builds its own bean with the same main clause and status.
			final JQLTestCycleBean cycleBean = new JQLTestCycleBean();
			cycleBean.setMainClause("TestCase");
			cycleBean.setStatus("Blocked");
			log.debug("Setting the Status - Active as search criteria"); //$NON-NLS-1$
			// Set the query parametres
			final List<String> testPlanIds = (arguments.size() == 0) ? this.cycleService.getCyclesWithBugs(cycleBean)
					: getCyclesWithBugsForTestPlan(arguments);

			// The service returns plan ids as strings, which are parsed with Long.valueOf before
			// the lookup.
			for (final String testPlanId : testPlanIds) {
				Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(testPlanId),
						queryCreationContext.getApplicationUser());
				if (tpIssue != null) {
					// A plan with any resolution set is dropped, so only unresolved plans match.
					if (tpIssue.getResolution() == null) {
						// Uses the looked-up issue's own id as the literal value.
						literals.add(new QueryLiteral(operand, tpIssue.getId()));
					}
				}
			}
			log.debug("Added the results to the QueryLiteral : " + literals); //$NON-NLS-1$
		} catch (final InvalidDataException e) {
			// Logged and swallowed, so a service failure yields an empty or partial literal list.
			log.error("Could not search for cycles with blocked test cases. Args:" + arguments, e); //$NON-NLS-1$
		}
		return new ArrayList<>(literals);
	}

	/**
	 * Turns the keys into one SQL-style quoted id list and makes a single service call for all of
	 * them. For example, keys resolving to ids 10001 and 10002 give ('10001','10002').
	 */
	private List<String> getCyclesWithBugsForTestPlan(List<String> arguments) throws InvalidDataException {
		List<String> testCycleBeans = new ArrayList<>();
		final StringBuffer issueBuffer = new StringBuffer("('");
		int counter = 0;
		for (String tpKey : arguments) {
			// The separator goes in only before the second and later ids, so the list never starts
			// or ends with a stray comma.
			if (counter > 0) {
				issueBuffer.append("','");
			}
			// Looks up the key without regard to case, so a lower-case key matches its issue.
			Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
			issueBuffer.append(issue.getId());
			counter++;
		}
		// Closes the quote and parenthesis opened by the buffer's starting "('".
		issueBuffer.append("')");
		final JQLTestCycleBean cycleBean = new JQLTestCycleBean();
		// The whole quoted list is passed as the test plan id criterion, alongside the same main
		// clause and status used when there are no arguments.
		cycleBean.setTestPlanID(issueBuffer.toString());
		cycleBean.setMainClause("TestCase");
		cycleBean.setStatus("Blocked");
		testCycleBeans = this.cycleService.getCyclesWithBugs(cycleBean);
		if (testCycleBeans != null) {
			log.debug("List of TestCycleBeans for Test Plan id : " + issueBuffer.toString() //$NON-NLS-1$
					+ " is " + testCycleBeans.size()); //$NON-NLS-1$
		}
		return testCycleBeans;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// Matches MIN_ARG_EXPECTED, so the function may be called with no keys.
		return 0;
	}

	@Override
	public JiraDataType getDataType() {
		// The plan ids are returned as issue literals.
		return JiraDataTypes.ISSUE;
	}

}
