/*
 * Implements a JQL function that returns the keys of test case issues held in test suites. With no
 * arguments it lists the root suites from TestSuiteService and gathers the test cases of each.
 * With arguments it treats each one as a suite name and gathers the test cases found under that
 * name. In both branches an issue is kept only when a lookup as the searcher finds it, and a
 * service failure for one suite or name is logged at debug level and skipped, so the search
 * returns whatever was found.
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
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class IssuesInTestSuiteFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(IssuesInTestSuiteFunction.class);

	private final TestSuiteService testSuiteService;
	private final JqlIssueSupport jqlIssueSupport;

	/**
	 * Zero arguments means all root suites; up to 100 suite names may be given.
	 */
	private static final int MIN_ARG_EXPECTED = 0;
	private static final int MAX_ARG_EXPECTED = 100;

	public IssuesInTestSuiteFunction(final TestSuiteService testSuiteService,
			final JqlIssueSupport jqlIssueSupport) {
		this.testSuiteService = testSuiteService;
		this.jqlIssueSupport = jqlIssueSupport;
	}

	@Override
	public MessageSet validate(final ApplicationUser searcher, final FunctionOperand operand,
			final TerminalClause terminalClause) {
		log.debug("Validating.. Args:" + operand.getArgs());
		MessageSet messageSet = new MessageSetImpl();
		final NumberOfArgumentsValidator numberOfArgumentsValidator = new NumberOfArgumentsValidator(
				MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
		// Only the count is checked here; whether a suite name exists is left to
		// getTestCasesBySuiteName in getValues.
		messageSet = numberOfArgumentsValidator.validate(operand);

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
		List<Issue> rootSuites;
		List<TestSuiteOutputBean> suiteBeans;

		// Test cases shared by several suites or names become equal literals and are kept once, in
		// the order first found.
		final Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral>();

		if (arguments.size() == 0) {
			// If arguments not specified then args = all test cases in all the
			// root test suites.
			suiteBeans = new ArrayList<TestSuiteOutputBean>();
			// If the root suites cannot be read, suiteBeans stays the empty list set above and the
			// result is empty.
			try {
				// Get the root test suites first.
				suiteBeans = testSuiteService.getRootTestSuites();
			} catch (InvalidDataException e1) {
				log.debug(e1.getMessage(), e1);
			}
			log.debug("rootSuites :" + suiteBeans);
			for (TestSuiteOutputBean suiteBean : suiteBeans) {
				List<Issue> tcIssues = new ArrayList<Issue>();
				// A failure for one suite leaves tcIssues empty, so the loop moves on to the next
				// suite.
				try {
					// Get TC issues for each root test suite.
					tcIssues = testSuiteService.getTestCasesForTestSuite(suiteBean.getID());
					log.debug("tcIssues :" + tcIssues);
				} catch (InvalidDataException e) {
					log.debug(e.getMessage(), e);
				}
				for (Issue tcIssue : tcIssues) {
					// Get the TC issue again, checked against the searcher's permissions.
					final Issue tcIssueWithPermission = jqlIssueSupport.getIssue(tcIssue.getId(),
							queryCreationContext.getApplicationUser());
					if (tcIssueWithPermission != null) {
						literals.add(new QueryLiteral(operand, tcIssueWithPermission.getKey()));
						log.debug("tcIssueWithPermission.getKey() added :" + tcIssueWithPermission.getKey());
					}
				}
			}
		} else {
			// If arguments are specified then args = 1 or more Root test
			// suites.
			rootSuites = getRootSuites(arguments);
			log.debug("rootSuites :" + rootSuites);
			// Issues are added by key when the searcher may see them, as in the branch above. Null
			// entries are skipped.
			for (Issue tcIssue : rootSuites) {
				if (tcIssue != null && jqlIssueSupport.getIssue(tcIssue.getId(), queryCreationContext.getApplicationUser()) != null) {
					literals.add(new QueryLiteral(operand, tcIssue.getKey()));
				}
			}
		}

		return new ArrayList<QueryLiteral>(literals);
	}

	/**
	 * Despite its name, this collects the test case issues found under each argument taken as a
	 * suite name, appended in argument order; a name whose lookup throws adds nothing.
	 */
	private List<Issue> getRootSuites(final List<String> arguments) {
		log.debug("arguments in getRootSuites:" + arguments);
		List<Issue> rootSuites = new ArrayList<Issue>();
		for (String argument : arguments) {
			try {
				rootSuites.addAll(testSuiteService.getTestCasesBySuiteName(argument, null));
				log.debug("arguments in rootSuites:" + rootSuites);
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
			}
		}
		if (rootSuites != null) {
			log.debug("arguments in rootSuites:size" + rootSuites.size());
		}
		return rootSuites;
	}

	/**
	 * Matches MIN_ARG_EXPECTED: the function may be called with no arguments.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

}
