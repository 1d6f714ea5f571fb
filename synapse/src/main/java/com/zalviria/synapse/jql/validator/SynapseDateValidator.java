/*
 * Checks JQL function arguments as dates and adds a localized error to the caller's message set
 * for each argument that JqlDateSupport rejects.
 */
package com.zalviria.synapse.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.operand.FunctionOperand;

public class SynapseDateValidator {
	private final JqlOperandResolver jqlOperandResolver;
	private final JqlDateSupport jqlDateSupport;
    private final I18nHelper i18nHelper;
	
	public SynapseDateValidator(JqlOperandResolver jqlOperandResolver, JqlDateSupport jqlDateSupport,
			I18nHelper i18nHelper) {
		this.jqlDateSupport = jqlDateSupport;
		this.jqlOperandResolver = jqlOperandResolver;
		this.i18nHelper = i18nHelper;

	}

	/**
	 * Adds to the MessageSet it receives and returns that same set; a null operand or a null
	 * argument list leaves it unchanged.
	 */
	public MessageSet validate(ApplicationUser searcher, FunctionOperand operand, MessageSet messageSet) {
		// validate for date
		if (operand != null && operand.getArgs() != null) {
			for (String dateValue : operand.getArgs()) {
				// An argument is date-checked only when the resolver accepts the whole operand; if
				// it does not, no date errors are added for any argument.
				if (jqlOperandResolver.isValidOperand(operand)) {
					
					if (!jqlDateSupport.validate(dateValue)) {
						messageSet.addErrorMessage(i18nHelper.getText("synapse.jql.invalid.date", dateValue));
					}
				}
			}
		}
		return messageSet;
	}
}
