package com.zalviria.synapse.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestPlanMemberService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * This JQL function will be added in the plugin to fetch 
 * test plans in which the user provided in jql has any test 
 * plan member mapped to any test run in the test plan.
 */

public class TestPlanForTesterFunction extends AbstractJqlFunction {
	/**
	 * Minimum and maximum are both 1, so the function takes exactly one argument, the tester.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 1;
	private final TestPlanMemberService planMemberService;
	private final I18nHelper i18nHelper;
	private static final Logger log = Logger.getLogger(TestPlanForTesterFunction.class);

	public TestPlanForTesterFunction(TestPlanMemberService planMemberService, I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
		this.planMemberService = planMemberService;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * This method will return the minimum no. of params to be provided in jql.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return MIN_ARG_EXPECTED;
	}

	/**
	 * This method will validate the number of arguments found in jql.
	 */
	@Override
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) {
		// Only the argument count is checked here. The tester name is resolved later in getValues,
		// so an unknown name is not reported as an error.
		log.debug("Getting Values.. Args:"+operand.getArgs());
		final MessageSet messages = new MessageSetImpl();
		MessageSet msgSet = new NumberOfArgumentsValidator(MIN_ARG_EXPECTED, MAX_ARG_EXPECTED, getI18n()).validate(operand);
		if(msgSet.hasAnyMessages()){
			return msgSet;
		}
		
		return msgSet;
	}

	/**
	 * This method will fetch test plans in which the user(using whose name jql 
	 * is specified) has any test run allocated. 
	 * @return list of query literal
	 */
	@SuppressWarnings("unchecked")
	public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminal) {
		log.debug("Getting Values.. Args:"+operand.getArgs());
		List<String> arguments = operand.getArgs();
		// A LinkedHashSet keeps each plan id once, in the order first found, even when the service
		// returns the same plan more than once.
		Set<QueryLiteral> literals = new LinkedHashSet<QueryLiteral> ();
		for(String tester:arguments){
			UserSearchService userService = ComponentAccessor.getComponent(UserSearchService.class);
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
			JiraServiceContext context = new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser());
			// Users are searched as the logged-in user. When there are several matches only the
			// first one's username is used.
			List<ApplicationUser> assigneeAppUserList = userService.findUsers(context,tester);
			String testerName = null;
			if(assigneeAppUserList!=null && assigneeAppUserList.size()>0){
				testerName = assigneeAppUserList.get(0).getUsername();
			}else{
				// When no user matches, the argument is passed on as typed, so an exact username
				// still works.
				testerName = tester;
			}
			try {
				List<Long> testPlanMembers = planMemberService.getTestPlans(testerName);
				log.debug("Test Plan Members - "+testPlanMembers);
				for(Long testPlanId:testPlanMembers){
					literals.add(new QueryLiteral(operand, testPlanId));
				}
			}catch(InvalidDataException ie){
				log.debug("Exception while getting test plan members : "+ie.getMessage());
			}
		}
		// The raw ArrayList copy is the unchecked conversion that the method's SuppressWarnings
		// covers.
		return new ArrayList(literals);
	}
	
	

}
