/*
 * Implements a JQL function that returns the child requirements of one parent requirement key, or
 * every descendant when the second argument is the literal all. validate only checks that one or
 * two arguments were given. getValues resolves the parent and asks RequirementService for its
 * direct children; for all, it hands them to recursiveChildren, which appends each deeper level
 * into the same list. Each collected requirement is then fetched again as the searcher and emitted
 * as an issue-key literal, with duplicates removed.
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
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.RequirementService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Jql Custom function returning the children of a requirement.
 * Arguments: 
 * 1) (key)
 * 2) (key, all)	// all descendants
 */
public class ChildrenForParentRequirementFunction extends AbstractJqlFunction {

	private static final Logger log = Logger.getLogger(ChildrenForParentRequirementFunction.class);
	/**
	 * One argument returns the direct children; a second argument can request all descendants.
	 */
	private static final int MIN_ARG_EXPECTED = 1;
	private static final int MAX_ARG_EXPECTED = 2;

	private final RequirementService requirementService;
	private final JqlIssueSupport jqlIssueSupport;

	public ChildrenForParentRequirementFunction(RequirementService requirementService, JqlIssueSupport jqlIssueSupport) {
		this.requirementService = requirementService;
		this.jqlIssueSupport = jqlIssueSupport;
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
		// A requirement reached twice during the walk appears twice in childReqs but only once in
		// this set.
		Set<QueryLiteral> literals = new LinkedHashSet<>();
		// The parent is looked up by key without a user, and a null result ends the function with
		// an empty list.
		Issue parentIssue = jqlIssueSupport.getIssue( arguments.get(0));
		if (parentIssue == null)
			return new ArrayList<>();
		Long parentReqId = parentIssue.getId();
		List<Issue> childReqs = new ArrayList<Issue>();
		List<Issue> tmpChildReqs = new ArrayList<Issue>();

		try {
			tmpChildReqs = requirementService.getChildren(parentReqId);
			// Direct children go in first. Deeper levels are added only when exactly two arguments
			// are given and the second equals all, compared case-sensitively, so ALL or any other
			// word behaves like a single argument.
			if (tmpChildReqs != null)
				childReqs.addAll(tmpChildReqs);

			// If second argument exists, fetch all children recursively. (Second argument is 'all')
			if (tmpChildReqs != null && arguments.size() == 2 && arguments.get(1).equals("all"))
				recursiveChildren(tmpChildReqs, childReqs);

		} catch (InvalidDataException e) {
			// A service failure is logged at debug level; children collected before it are still
			// emitted below.
			log.debug(e.getMessage(), e);
		}

		// Each requirement is fetched again as the searcher, so ones they cannot see are dropped;
		// the literal carries the issue key rather than the id.
		if (childReqs != null && childReqs.size() > 0) {
			for (Issue req : childReqs) {
				Issue reqIssue = jqlIssueSupport.getIssue(req.getId(), queryCreationContext.getApplicationUser());
				if (reqIssue != null)
					literals.add(new QueryLiteral(operand, reqIssue.getKey()));
			}
		}
		return new ArrayList<>(literals);

	}


	/**
	 * Fetch all children of given requirements.
	 */
	private List<Issue> recursiveChildren(List<Issue> tmpChildReqs, List<Issue> childReqs) {

		// Walks depth-first: each requirement's children are appended to the shared childReqs list
		// and expanded before the next sibling is handled. For a tree A, B, C with [B] passed in,
		// the call appends C. A failed lookup is logged and skips only that branch.
		List<Issue> childTmpReq = new ArrayList<Issue>();
		for (Issue childReq : tmpChildReqs) {
			try {
				childTmpReq = requirementService.getChildren(childReq.getId());
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				childTmpReq = null;
			}
			if (childTmpReq != null)
				childReqs.addAll(childTmpReq);

			if (childTmpReq != null && childTmpReq.size() > 0)
				recursiveChildren(childTmpReq, childReqs);
		}

		return childReqs;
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
