/*
 * Implements a JQL function that returns Test Plans having at least one cycle with status Active.
 * With no arguments it asks TestCycleService for every active cycle. With Test Plan keys, which
 * SynapseIssueKeyValidator checks, getCyclesForTestPlan turns the keys into a quoted id list and
 * limits the active-cycle query to those plans. Each cycle's Test Plan id is checked against what
 * the searcher may see and added once, so a plan with several active cycles yields one literal.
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
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.jql.validator.SynapseIssueKeyValidator;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Jql Custom function returning the Test Plans with active cycles.
 * Arguments: 
 * 1) ()
 * 2) (tp1, tp2, tp3)
 */
public class HasActiveCycleFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(HasActiveCycleFunction.class);
	
	/**
	 * Zero arguments means all Test Plans, and up to 100 keys narrow the search.
	 */
	private static final int MIN_ARG_EXPECTED = 0;
	private static final int MAX_ARG_EXPECTED = 100;
	
	private final JqlIssueSupport jqlIssueSupport;
	private final TestCycleService cycleService;
	private final JqlIssueKeySupport issueKeySupport;
	private final JqlIssueSupport issueSupport;
	private final IssueManager issueManager;
	
	public HasActiveCycleFunction(JqlIssueSupport jqlIssueSupport, 
			JqlIssueKeySupport issueKeySupport, JqlIssueSupport issueSupport, I18nHelper.BeanFactory i18nFactory,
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
		// Runs before the key check, so the key validator only sees between 0 and 100 arguments.
		NumberOfArgumentsValidator numberValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
		messageSet = numberValidator.validate(operand);
		if (messageSet.hasAnyMessages()) {
			// If there is any message during the number of arguments validation, return the messageSet
			return messageSet;
		}

		SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
		// The key validator's returned set replaces the local one, and any message in it is the
		// validation result.
		messageSet = issueKeyValidator.validate(searcher, operand, messageSet);
		if (messageSet.hasAnyMessages()) {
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
			// This bean serves only the no-argument path; getCyclesForTestPlan builds its own bean
			// with the same Active status.
			cycleBean.setStatus("Active");
			log.debug("Setting the Status - Active as search criteria");
			// The argument count picks the path: 0 queries all active cycles, and any other count
			// goes through the per-plan lookup.
			List<TestCycleOutputBean> testCycleBeans =  ((arguments.size() == 0) ? cycleService.getCycles(cycleBean) : getCyclesForTestPlan(arguments));
			for (TestCycleOutputBean testCycleBean : testCycleBeans) {

				// Visibility is checked on the cycle's Test Plan, so plans the user cannot see are
				// left out.
				Issue tpIssue = jqlIssueSupport.getIssue(testCycleBean.getTpId(), queryCreationContext.getApplicationUser());
				if(tpIssue != null){
					// The literal carries the Test Plan id, and the LinkedHashSet collapses
					// repeats from several active cycles of one plan.
					literals.add(new QueryLiteral(operand, testCycleBean.getTpId()));
				}
			}
			log.debug("Added the results to the QueryLiteral : " + literals);
		} catch (InvalidDataException e) {
			// The error goes to the logger. Literals collected so far are
			// still returned.
			log.error("Unable to get active cycles for arguments " + arguments, e);
		}
		return new ArrayList<>(literals);
	}

	private List<TestCycleOutputBean> getCyclesForTestPlan(List<String> arguments) throws InvalidDataException {

		List<TestCycleOutputBean> testCycleBeans = new ArrayList<>();
		if(arguments != null){
			log.debug("Getting the Test Plan Id of the given arguments");
			// Produces the same ('id1','id2') form as BugsInTestPlanFunction: keys with ids 100
			// and 200 give ('100','200').
			StringBuffer issueBuffer = new StringBuffer("('");	
			int counter = 0;
			for (String tpKey : arguments) {
				if (counter > 0) {
					issueBuffer.append("','");
				}

				// Keys are matched ignoring case before their ids are appended.
				Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
				issueBuffer.append(issue.getId());
				counter++;
			}

			issueBuffer.append("')");
			TestCycleInputBean cycleBean = new TestCycleInputBean();
			// The id list goes in as a string Test Plan id next to the Active status, so the
			// service receives both conditions.
			cycleBean.setStringTpId(issueBuffer.toString());
			cycleBean.setStatus("Active");
			testCycleBeans = cycleService.getCycles(cycleBean);
			// The size is logged only when the service returned a non-null list.
			if(testCycleBeans!= null){
				log.debug("List of TestCycleBeans for Status -ACTIVE and Test Plan id : " + issueBuffer.toString() + " is " + testCycleBeans.size());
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
