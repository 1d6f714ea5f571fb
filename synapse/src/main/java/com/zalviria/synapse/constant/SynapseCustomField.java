package com.zalviria.synapse.constant;

import com.atlassian.jira.component.ComponentAccessor;

/**
 * The plug-in's custom fields. The key is the i18n key of the field's name; getName() is its
 * translation, which is the key itself when no text is found.
 */
public enum SynapseCustomField {
	TESTSTEP("synapse.teststep.customfield.name"),
	REQUIREMENT("synapse.requirement.customfield.name"),
	TESTSUITE("synapse.testsuite.customfield.name"),
	RUNSTATUS("synapse.latest.execution.status.customfield.name");

	private String key;

	private SynapseCustomField(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
	}
}
