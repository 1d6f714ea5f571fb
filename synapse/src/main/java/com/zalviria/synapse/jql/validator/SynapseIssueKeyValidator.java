/*
 * Validates JQL function arguments as issue keys and adds localized errors to the caller's message
 * set in three passes: blank strings, keys of invalid form, then keys whose issues are missing.
 * The first pass also fills the keySet field, and the missing-issue pass reads that field, so
 * validate must keep this pass order.
 */
package com.zalviria.synapse.jql.validator;

import com.atlassian.jira.jql.util.JqlIssueKeySupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.operand.FunctionOperand;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SynapseIssueKeyValidator {
	private final JqlIssueSupport jqlIssueSupport;
	private final JqlIssueKeySupport issueKeySupport;
	private final JqlIssueSupport issueSupport;
	/**
	 * Rebuilt by checkForEmptyString on each call that has arguments, and holds each distinct
	 * argument, blank ones included.
	 */
	private Set<String> keySet = null;
	private static final Logger log = Logger.getLogger(SynapseIssueKeyValidator.class);

	private final I18nHelper i18nHelper;

	public SynapseIssueKeyValidator(JqlIssueSupport jqlIssueSupport, JqlIssueKeySupport jqlIssueKeySupport, JqlIssueSupport issueSupport,
			I18nHelper i18nHelper) {
		this.jqlIssueSupport = jqlIssueSupport;
		this.issueKeySupport  = jqlIssueKeySupport;
		this.issueSupport = issueSupport;
		this.i18nHelper = i18nHelper;

	}

	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, MessageSet messageSet) {
		messageSet = checkForEmptyString(operand, messageSet);
		messageSet = checkForInvalidKey(operand, messageSet);
		// With no arguments the missing-issue lookup is skipped, so a keySet left over from an
		// earlier call is never read.
		if (operand.getArgs() != null && operand.getArgs().size() > 0) {
			Set<String> missingIssues = issueSupport.getKeysOfMissingIssues(keySet);
			// keySet is a HashSet, so a repeated argument produces at most one missing-issue
			// error; for example, the arguments ABC-1, ABC-1 give one error at most.
			for (String missingIssue : missingIssues) {
				messageSet.addErrorMessage(i18nHelper.getText("synapse.jql.noissue.issuekey", missingIssue));
			}
		}

		return messageSet;
	}

	private MessageSet checkForInvalidKey(FunctionOperand operand, MessageSet messageSet) {
		if (operand.getArgs() != null && operand.getArgs().size() > 0) {
			for (String issueKey : operand.getArgs()) {
				// Every argument is checked here, including blank ones that already got an
				// empty-string error, so one blank argument can add two messages.
				boolean isValidKey = issueKeySupport.isValidIssueKey(issueKey);
				log.debug("isValidKey : " + isValidKey);
				if (!isValidKey) {
					messageSet.addErrorMessage(i18nHelper.getText("synapse.jql.invalid.issuekey", issueKey));
				}
			}
		}
		return messageSet;
	}

	private MessageSet checkForEmptyString(FunctionOperand operand, MessageSet messageSet) {
		if (operand.getArgs() != null && operand.getArgs().size() > 0) {
			keySet = new HashSet<String>();
			for (String issueKey : operand.getArgs()) {
				// A blank key still goes into keySet below and on to the later passes.
				if (StringUtils.isBlank(issueKey)) {
					messageSet.addErrorMessage(i18nHelper.getText("synapse.jql.emptystring", issueKey));
				}
				keySet.add(issueKey);
			}

		}
		return messageSet;
	}
}
