/*
 * Implements a JQL function that takes one date and returns the ids of test plan issues whose
 * cycles the cycle service returns for that start time with the period clause "before". validate
 * rejects any argument count other than one, then lets SynapseDateValidator report problems with
 * the date in the same message set. getValues builds a TestCycleInputBean from the parsed date,
 * calls TestCycleService, and keeps each plan id that resolves to an issue for the searcher.
 * Errors from the service are logged, and whatever literals are already collected are returned.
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

public class HasCycleStartedBeforeFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(HasCycleStartedBeforeFunction.class);

	/**
	 * Equal minimum and maximum mean one argument exactly.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 1;

	/**
	 * Needed only for the SynapseDateValidator created in validate.
	 */
	private final JqlOperandResolver operandResolver;

	/**
	 * Converts the date argument and is shared with the date validator.
	 */
	private final JqlDateSupport jqlDateSupport;

	private final TestCycleService cycleService;

	/**
	 * Resolves plan ids to issues for the searcher and returns null for ones that user cannot see.
	 */
	private final JqlIssueSupport jqlIssueSupport;

	public HasCycleStartedBeforeFunction(JqlIssueSupport jqlIssueSupport, JqlOperandResolver operandResolver,
			TestCycleService cycleService, JqlDateSupport jqlDateSupport) {
		this.operandResolver = operandResolver;
		this.cycleService = cycleService;
		this.jqlDateSupport = jqlDateSupport;
		this.jqlIssueSupport = jqlIssueSupport;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Validating.. Args:" + operand.getArgs()); //$NON-NLS-1$
		MessageSet messageSet = new MessageSetImpl();
		// The count check replaces the initial empty set, so its errors end validation before the
		// date validator runs.
		messageSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
		if (messageSet.hasAnyMessages()) {
			return messageSet;
		}

		SynapseDateValidator dateValidator = new SynapseDateValidator(operandResolver, jqlDateSupport, getI18n());
		// Messages are added to messageSet in place, which is why the return value can be ignored.
		dateValidator.validate(searcher, operand, messageSet);
		if (messageSet.hasAnyMessages()) {
			return messageSet;
		}
		return messageSet;
	}

	@Override
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand,
			TerminalClause terminalClause) {
		log.debug("Getting Values.. Args:" + operand.getArgs());
		List<String> arguments = operand.getArgs();
		// A plan named by several cycles ends up as one literal, kept at its first position.
		final Set<QueryLiteral> literals = new LinkedHashSet<>();
		try {

			// Used as is only for the no-argument branch, where no start time or period is set.
			TestCycleInputBean cycleBean = new TestCycleInputBean();
			log.debug("Setting the Status - Active as search criteria");
			List<TestCycleOutputBean> testCycleBeans = (arguments.size() == 0) ? this.cycleService.getCycles(cycleBean)
					: getCyclesForTestPlan(arguments);
			for (final TestCycleOutputBean testCycleBean : testCycleBeans) {
				// A null issue means the plan is missing or hidden from the user, and that plan is
				// left out.
				Issue tpIssue = jqlIssueSupport.getIssue(testCycleBean.getTpId(),
						queryCreationContext.getApplicationUser());
				if (tpIssue != null) {
					literals.add(new QueryLiteral(operand, testCycleBean.getTpId()));

				}

			}
			log.debug("Added the results to the QueryLiteral : " + literals); //$NON-NLS-1$
		} catch (final InvalidDataException e) {
			// Logging instead of rethrowing makes a failed lookup return an empty or partial
			// result.
			log.error("Failed to fetch the cycles for the arguments " + arguments, e); //$NON-NLS-1$
		}

		// Returns the set's order as a List.
		return new ArrayList<>(literals);

	}

	/**
	 * Each argument gets its own bean and service call, and the later call's result replaces the
	 * earlier one; with the single allowed date this is that date's cycles.
	 */
	private List<TestCycleOutputBean> getCyclesForTestPlan(List<String> arguments) throws InvalidDataException {
		List<TestCycleOutputBean> testCycleBeans = new ArrayList<>();
		if (arguments != null) {
			for (String dateValue : arguments) {
				TestCycleInputBean cycleBean = new TestCycleInputBean();
				if (arguments != null) {
					Date date = jqlDateSupport.convertToDate(dateValue);
					log.debug("Date received from jqlDateSupport " + date);
					// The Timestamp holds the same epoch milliseconds as the parsed Date.
					final Timestamp timeStampDate = new Timestamp(date.getTime());
					log.debug("Timestamp :" + timeStampDate);
					// Unlike HasCycleFinishedBeforeFunction, which sets the end time, this
					// compares the cycle start time against the date.
					cycleBean.setStartTime(timeStampDate);
				}
				// The service receives "before" together with the start time, so both travel on
				// one bean.
				cycleBean.setPeriodClause("before"); //$NON-NLS-1$

				testCycleBeans = this.cycleService.getCycles(cycleBean);
				log.debug("List of TestCycleBeans for Status -ACTIVE and Test Plan id : " + dateValue
						+ " is " + testCycleBeans.size());

			}
		}
		return testCycleBeans;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// Mirrors MIN_ARG_EXPECTED.
		return 1;
	}

	@Override
	public JiraDataType getDataType() {
		// The plan ids are returned as issue literals.
		return JiraDataTypes.ISSUE;
	}

}
