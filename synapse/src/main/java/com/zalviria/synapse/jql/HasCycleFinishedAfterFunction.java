/*
 * Implements a JQL function that returns Test Plans having a cycle whose end time falls after a
 * given date. validate requires exactly one argument and then runs SynapseDateValidator on it.
 * getValues turns the date into a Timestamp through JqlDateSupport and sends it to
 * TestCycleService.getCycles with the period clause after. It then emits the Test Plan id of each
 * cycle whose plan the searcher may see, once per plan.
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

/**
 * Jql Custom function returning the Test Plans with cycles finished after a given date.
 * Arguments: 
 * 1) (date)
 */
public class HasCycleFinishedAfterFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(HasCycleFinishedAfterFunction.class);
	
	/**
	 * Exactly one date argument is accepted.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 1;
	
	private final JqlOperandResolver operandResolver;
	private final TestCycleService cycleService;
	private final JqlDateSupport jqlDateSupport;
	private final JqlIssueSupport jqlIssueSupport;
	
	public HasCycleFinishedAfterFunction(JqlIssueSupport jqlIssueSupport, 
			JqlOperandResolver operandResolver, TestCycleService cycleService, JqlDateSupport jqlDateSupport) {
		this.operandResolver = operandResolver;
		this.cycleService = cycleService;
		this.jqlDateSupport = jqlDateSupport;
		this.jqlIssueSupport = jqlIssueSupport;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Validating.. Args:" + operand.getArgs());
		MessageSet messageSet = new MessageSetImpl();
		// The count check runs first, so the date validator only sees a single argument.
		NumberOfArgumentsValidator numberValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
		messageSet = numberValidator.validate(operand);
		if (messageSet.hasAnyMessages()) {
			// If there is any message during the number of arguments validation, return the messageSet
			return messageSet;
		}
		SynapseDateValidator dateValidator = new SynapseDateValidator(operandResolver, jqlDateSupport, getI18n());
		// Its return value is not used, and the check that follows inspects the messageSet passed
		// in.
		dateValidator.validate(searcher, operand, messageSet);
		if (messageSet.hasAnyMessages()) {
			// If there is any message during the date validation, return the messageSet
			return messageSet;
		}
		
		return messageSet;
	}


	@Override
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
		log.debug("Getting Values.. Args:" + operand.getArgs());
		List<String> arguments = operand.getArgs();
		Set<QueryLiteral> literals = new LinkedHashSet<>();

		try {

			TestCycleInputBean cycleBean = new TestCycleInputBean();
			log.debug("Setting the Status - Active as search criteria");
			// Validation allows only one argument, so the per-date path is taken; the
			// zero-argument branch would query with an empty bean.
			List<TestCycleOutputBean> testCycleBeans =  ((arguments.size() == 0) ? cycleService.getCycles(cycleBean) : getCyclesForTestPlan(arguments));
			for (TestCycleOutputBean testCycleBean : testCycleBeans) {

				// Each cycle's Test Plan is looked up as the searcher, so hidden plans are skipped
				// and repeats collapse in the LinkedHashSet.
				Issue tpIssue = jqlIssueSupport.getIssue(testCycleBean.getTpId(), queryCreationContext.getApplicationUser());
				if(tpIssue != null){
					literals.add(new QueryLiteral(operand, testCycleBean.getTpId()));
				}
			}
			log.debug("Added the results to the QueryLiteral : " + literals);
		} catch (InvalidDataException e) {
			// The error goes to the logger. Literals collected so far are still returned.
			log.error("Could not get the cycles for the arguments " + arguments, e);
		}
		return new ArrayList<>(literals);
	}

	private List<TestCycleOutputBean> getCyclesForTestPlan(List<String> arguments) throws InvalidDataException {

		List<TestCycleOutputBean> testCycleBeans = new ArrayList<>();
		if(arguments != null){
			// A new bean is built for each date argument. Each service call replaces
			// testCycleBeans, so the result comes from the last date, which under the one-argument
			// limit is the only one.
			for (String dateValue: arguments) {
				TestCycleInputBean cycleBean = new TestCycleInputBean();
				if(arguments != null){
					// JqlDateSupport turns the JQL date text into a Date; getTime gives epoch
					// milliseconds, so the Timestamp keeps the same instant.
					Date date = jqlDateSupport.convertToDate(dateValue);
				log.debug("Date received from jqlDateSupport " + date);	
				Timestamp timeStampDate = new Timestamp(date.getTime());
				log.debug("Timestamp :" + timeStampDate);
				cycleBean.setEndTime(timeStampDate);
				}
				// The period clause after, combined with the end time, asks the service for cycles
				// that ended after the given date.
				cycleBean.setPeriodClause("after");	
				testCycleBeans = cycleService.getCycles(cycleBean);
				log.debug("List of TestCycleBeans for Status -ACTIVE and Test Plan id : " + dateValue + " is " + testCycleBeans.size());
			}
		}
		return testCycleBeans;
	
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
