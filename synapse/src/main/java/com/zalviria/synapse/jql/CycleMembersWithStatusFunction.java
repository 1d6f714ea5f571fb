/*
 * Implements a JQL function that returns the unresolved test cases in a test cycle that have a
 * given status, optionally narrowed by a third value passed straight to the service. validate only
 * checks for two or three arguments. getValues forwards the arguments to
 * TestCycleService.getTestCasesOfStatus and fetches each returned key again as the searcher. It
 * keeps the visible test cases whose resolution is empty, as issue-id literals in service order
 * without duplicates.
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
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Jql Custom function returning the unresolved test cases of a test cycle with a given status.
 * Arguments: 
 * 1) (testCycle, status)
 * 2) (testCycle, status, third criterion)
 */
public class CycleMembersWithStatusFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(CycleMembersWithStatusFunction.class);

	/**
	 * The cycle and status arguments are required, and the third is optional.
	 */
	private static final int MIN_ARG_EXPECTED = 2;
	private static final int MAX_ARG_EXPECTED = 3;

	private final JqlIssueSupport jqlIssueSupport;
	private final TestCycleService cycleService;
	private final JqlIssueKeySupport issueKeySupport;
	private final JqlIssueSupport issueSupport;
	private final IssueManager issueManager;

	public CycleMembersWithStatusFunction(JqlIssueSupport jqlIssueSupport, 
			JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport,
			IssueManager issueManager, TestCycleService cycleService) {
		this.jqlIssueSupport = jqlIssueSupport;
		this.cycleService = cycleService;
		this.issueKeySupport = issueKeySupport;
		this.issueSupport = issueSupport;
		this.issueManager = issueManager; 
	}


	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Validating.. Args:" + operand.getArgs());
		MessageSet messageSet = new MessageSetImpl();
		NumberOfArgumentsValidator numberValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
		messageSet = numberValidator.validate(operand);
		if (messageSet.hasAnyMessages()) {
			// If there is any message during the number of arguments validation, return the messageSet
			return messageSet;
		}

		return messageSet;
	}


	@Override
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Getting Values.. Args:" + operand.getArgs());
		List<String> arguments = operand.getArgs();
		// A LinkedHashSet keeps the first occurrence of each test case and the service's ordering.
		Set<QueryLiteral> literals = new LinkedHashSet<>();

		try {

			// With only two arguments the third parameter is an empty string rather than null; for
			// example (C, S) becomes getTestCasesOfStatus(C, S, "").
			List<String> tcKeys = cycleService.getTestCasesOfStatus(arguments.get(0), arguments.get(1), (arguments.size() == 3) ? arguments.get(2) : "");
			for (String testcaseKey : tcKeys) {
				// Keys are resolved as the querying user, so test cases they cannot see come back
				// null.
				Issue tcIssue = jqlIssueSupport.getIssue(testcaseKey, queryCreationContext.getApplicationUser());
				// A null resolution means the test case is still open; resolved and invisible test
				// cases are left out.
				if(tcIssue != null && tcIssue.getResolution() == null){
					literals.add(new QueryLiteral(operand, tcIssue.getId()));
				}
			}
			log.debug("Added the results to the QueryLiteral : " + literals);

		} catch (InvalidDataException e) {
			// A failure is logged at debug level and yields an empty or partial result rather than
			// a validation error.
			log.debug("Exception thrown  " + e.getMessage(), e);
		}
		return new ArrayList<>(literals);
	}


	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return MIN_ARG_EXPECTED;
	}


	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}
}
