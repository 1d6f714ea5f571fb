/*
 * Implements a JQL function that maps one date argument to the test plan issues whose cycles the
 * cycle service returns for that start time with the period clause "after". validate enforces
 * exactly one argument and then runs SynapseDateValidator on the same message set. getValues turns
 * the date into a Timestamp on a TestCycleInputBean, fetches the cycles, and adds a literal for
 * each plan id that JqlIssueSupport can resolve for the current user. Failures from the service
 * are logged, and the function returns the literals gathered up to that point.
 */
package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.jql.validator.SynapseDateValidator;
import com.zalviria.synapse.service.TestCycleService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class HasCycleStartedAfterFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(HasCycleStartedAfterFunction.class);

	/**
	 * Both limits are 1, so exactly one date must be given.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 1;

	/**
	 * Only consumed when the SynapseDateValidator is constructed.
	 */
	private final JqlOperandResolver operandResolver;

	/**
	 * Parses the date text in getCyclesForTestPlan and is also passed to the date validator.
	 */
	private final JqlDateSupport jqlDateSupport;

	private final TestCycleService cycleService;

	/**
	 * Turns each returned plan id into an Issue that the searcher may see, or into null.
	 */
	private final JqlIssueSupport jqlIssueSupport;

	public HasCycleStartedAfterFunction(JqlIssueSupport jqlIssueSupport, JqlOperandResolver operandResolver,
			TestCycleService cycleService, JqlDateSupport jqlDateSupport) {
		this.cycleService = cycleService;
		this.jqlIssueSupport = jqlIssueSupport;
		this.jqlDateSupport = jqlDateSupport;
		this.operandResolver = operandResolver;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {

		log.debug("Validating.. Args:" + operand.getArgs()); //$NON-NLS-1$
		MessageSet messageSet = new MessageSetImpl();
		// This replaces the empty set made above; a wrong argument count stops validation before
		// the date is examined.
		messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
		if (messageSet.hasAnyMessages()) {
			return messageSet;
		}

		SynapseDateValidator dateValidator = new SynapseDateValidator(operandResolver, jqlDateSupport, getI18n());
		// Errors go into messageSet directly, and the method's own return value is ignored.
		dateValidator.validate(searcher, operand, messageSet);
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
		// Insertion order follows the service's cycle order, and equal literals from cycles on the
		// same plan collapse into one.
		final Set<QueryLiteral> literals = new LinkedHashSet<>();
		try {

			// An empty bean is sent only when there are no arguments, which leaves start time and
			// period unset.
			TestCycleInputBean cycleBean = new TestCycleInputBean();
			log.debug("Setting the Status - Active as search criteria"); //$NON-NLS-1$
			// Set the query parametres
			List<TestCycleOutputBean> testCycleBeans = (arguments.size() == 0) ? this.cycleService.getCycles(cycleBean)
					: getCyclesForTestPlan(arguments);
			for (final TestCycleOutputBean testCycleBean : testCycleBeans) {
				// Plans the user cannot see come back as null and are skipped, so they never reach
				// the result.
				Issue tpIssue = jqlIssueSupport.getIssue(testCycleBean.getTpId(),
						queryCreationContext.getApplicationUser());
				if (tpIssue != null) {
					literals.add(new QueryLiteral(operand, testCycleBean.getTpId()));

				}

			}
			log.debug("Added the results to the QueryLiteral : " + literals); //$NON-NLS-1$
		} catch (final InvalidDataException e) {
			// The exception is swallowed after logging, so the search gets an empty or partial
			// literal list instead of an error.
			log.error("Unable to fetch cycles for the given date", e); //$NON-NLS-1$
		}

		// Copies the ordered set into the List that getValues must return.
		return new ArrayList<>(literals);

	}

	/**
	 * Queries once per argument with a new bean; the list is overwritten each time, so only the
	 * final argument's cycles are returned.
	 */
	private List<TestCycleOutputBean> getCyclesForTestPlan(List<String> arguments) throws InvalidDataException {
		List<TestCycleOutputBean> testCycleBeans = new ArrayList<>();
		if (arguments != null) {
			for (String dateValue : arguments) {
				TestCycleInputBean cycleBean = new TestCycleInputBean();
				if (arguments != null) {
					Date date = jqlDateSupport.convertToDate(dateValue);
					log.debug("Date received from jqlDateSupport " + date); //$NON-NLS-1$
					// Converts the parsed Date to a Timestamp with the same milliseconds, the type
					// setStartTime receives.
					final Timestamp timeStampDate = new Timestamp(date.getTime());
					log.debug("Timestamp :" + timeStampDate); //$NON-NLS-1$
					cycleBean.setStartTime(timeStampDate);
				}
				// "after" tells the service the direction of the comparison against the start time
				// set above.
				cycleBean.setPeriodClause("after"); //$NON-NLS-1$

				testCycleBeans = this.cycleService.getCycles(cycleBean);
				log.debug("List of TestCycleBeans for Status -ACTIVE and Test Plan id : " + dateValue //$NON-NLS-1$
						+ " is " + testCycleBeans.size()); //$NON-NLS-1$

			}
		}
		return testCycleBeans;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// Same value as MIN_ARG_EXPECTED.
		return 1;
	}

	@Override
	public JiraDataType getDataType() {
		// Literals are issue ids, matching the ISSUE data type.
		return JiraDataTypes.ISSUE;
	}

}
