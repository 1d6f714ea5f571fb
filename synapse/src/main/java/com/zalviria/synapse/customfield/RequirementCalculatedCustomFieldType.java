/*
 * Jira calculated custom field that shows the requirement issues linked to a test case.
 * getVelocityParameters fetches them from TestCaseToRequirementLinkService and adds them to the
 * template context under "reqIssues". The value and string conversion methods all return null, so
 * the field carries no stored or computed value of its own.
 */
package com.zalviria.synapse.customfield;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementCalculatedCustomFieldType extends CalculatedCFType<String, String>
{
	private static final String REQUIREMENT = "templates/web/fields/view/view-requirement.vm";
	private final TestCaseToRequirementLinkService linkService;
	private final CustomFieldManager cfManager;
	private final VelocityTemplatingEngine templatingEngine;
	
	public RequirementCalculatedCustomFieldType(TestCaseToRequirementLinkService linkService, CustomFieldManager cfManager, VelocityTemplatingEngine templatingEngine){
		this.cfManager = cfManager;
		this.linkService = linkService;
		this.templatingEngine = templatingEngine;
		
		log.debug("I am iin RequirementCalculatedCustomFieldType");
	}

	/**
	 * Static, so it is initialised before the constructor's debug call even though it is declared
	 * after the constructor.
	 */
	private static final Logger log = Logger.getLogger(RequirementCalculatedCustomFieldType.class);

	@Override
	public String getSingularObjectFromString(String value) throws FieldValidationException
	{
		return null;
	}

	@Override
	public String getStringFromSingularObject(String value)
	{
		return null;
	}

	@Override
	public String getValueFromIssue(CustomField field, Issue issue) {
		return null;
	}
	
	@Override
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem)
    {
		// Adds to the parent's parameter map rather than replacing it, so the entries the parent
		// supplies stay available to the template.
		Map lMap = super.getVelocityParameters(issue, field, fieldLayoutItem);
		lMap.put("reqIssues", getRequirementsAssociatedToTestCase(issue));
        return lMap;
    }
	
	private List<Issue> getRequirementsAssociatedToTestCase(Issue issue){
		// Stays null when the service throws InvalidDataException, so the template receives null
		// rather than an empty list.
		List<Issue> reqIssues = null;
		try {
			reqIssues = linkService.getRequirements(issue);
		} catch (InvalidDataException e) {
			e.printStackTrace();
		}
		return reqIssues;
	}

}
