/*
 * Checks a JQL comparison operator against a fixed list of three supported strings and adds a
 * localized error for any other value.
 */
package com.zalviria.synapse.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;

import java.util.ArrayList;
import java.util.List;

public class SynapseOperatorValidator {
	private List<String> supportedOperators;
	private final I18nHelper i18nHelper;

	public SynapseOperatorValidator(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
		supportedOperators = new ArrayList<String>();
		supportedOperators.add("==");
		supportedOperators.add(">=");
		supportedOperators.add("<=");

	}

	public MessageSet validate(ApplicationUser searcher, String opertor, MessageSet messageSet) {
		// The match is exact by String.equals, so ">" or "=" is rejected with an error naming it;
		// a null operator adds no error.
		if (opertor != null && !supportedOperators.contains(opertor)) {
			messageSet.addErrorMessage(i18nHelper.getText("synapse.jql.invalid.operator", opertor));
		}
		return messageSet;
	}
}
