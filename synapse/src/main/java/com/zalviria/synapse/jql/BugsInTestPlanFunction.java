/*
 * Implements a JQL function that takes one or more Test Plan issue keys and yields the issues
 * recorded as bugs against them. validate checks the argument count first, then the keys through
 * SynapseIssueKeyValidator. getValues resolves each key to its issue id and joins the ids into a
 * quoted, parenthesised list. It passes that list to TestCycleService.getBugs in a JQLBugBean and
 * keeps only the returned ids the searcher can see, emitting them as issue-id literals.
 */
package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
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
import com.zalviria.synapse.bean.JQLBugBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.jql.validator.SynapseIssueKeyValidator;
import com.zalviria.synapse.service.TestCycleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Jql Custom function returning the bugs of the given Test Plans.
 * Arguments: one or more Test Plan keys.
 */
public class BugsInTestPlanFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(BugsInTestPlanFunction.class);

	/**
	 * Bounds given to NumberOfArgumentsValidator: at least one Test Plan key and at most 100.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 100;

	/**
	 * jqlIssueSupport is used for the per-user bug lookup in getValues; it and issueSupport are
	 * both handed to the key validator.
	 */
	private final JqlIssueSupport jqlIssueSupport;
	private final TestCycleService cycleService;
	private final JqlIssueKeySupport issueKeySupport;
	private final JqlIssueSupport issueSupport;
	private final IssueManager issueManager;

	public BugsInTestPlanFunction(JqlOperandResolver operandResolver, I18nHelper.BeanFactory beanFactory,  
			JqlIssueSupport jqlIssueSupport, 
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
		// The count check runs first, so the key validator is only reached with between 1 and 100
		// arguments.
		NumberOfArgumentsValidator numberValidator = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n());
		messageSet = numberValidator.validate(operand);
		if (messageSet.hasAnyMessages()) {
			// If there is any message during the number of arguments validation, return the messageSet
			return messageSet;
		}

		SynapseIssueKeyValidator issueKeyValidator = new SynapseIssueKeyValidator(jqlIssueSupport, issueKeySupport, issueSupport, getI18n());
		// The key validator's returned set replaces the local one; any message in it becomes the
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
		// A LinkedHashSet drops repeated literals while keeping the order in which the service
		// returned the bugs.
		Set<QueryLiteral> literals = new LinkedHashSet<>();

		try {
			JQLBugBean bugBean = new JQLBugBean();

			// Builds a list of the form ('id1','id2'): ids 10001 and 10002 give ('10001','10002').
			// The counter places the separator only between entries, and with null arguments the
			// string is just ('').
			StringBuffer testPlanIds = new StringBuffer("('");
			if (arguments != null) {
				int counter = 0;
				for (String tpKey : arguments) {
					if (counter > 0) {
						testPlanIds.append("','");
					}
					// Keys are matched ignoring case, so tp-1 and TP-1 resolve to the same issue.
					Issue issue = issueManager.getIssueByKeyIgnoreCase(tpKey);
					testPlanIds.append(issue.getId());
					counter++;
				}
			}

			testPlanIds.append("')");
			bugBean.setTestPlanID(testPlanIds.toString());
			log.debug("testPlanIds : " + testPlanIds);

			// The service returns bug ids as strings. Each one is parsed as a Long and fetched as
			// the querying user, and ids that come back null for that user are skipped.
			List<String> bugsId = cycleService.getBugs(bugBean);
			for (String bugId : bugsId) {
				Issue tpIssue = jqlIssueSupport.getIssue(Long.valueOf(bugId), queryCreationContext.getApplicationUser());
				if (tpIssue != null) {
					literals.add(new QueryLiteral(operand, tpIssue.getId()));
				}
			}
			log.debug("Added the results to the QueryLiteral : " + literals);

		} catch (InvalidDataException e) {
			// On InvalidDataException the error is only logged at debug level. The literals
			// gathered so far are returned, so the clause matches fewer or no issues instead of
			// failing.
			log.debug(e.getMessage(), e);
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
