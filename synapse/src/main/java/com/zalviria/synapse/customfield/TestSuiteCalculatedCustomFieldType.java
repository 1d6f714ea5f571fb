/*
 * Jira calculated custom field that shows the test suites containing a test case.
 * getTestSuitePathsOfTestCase builds a comma-separated string of each suite's root path name from
 * TestSuiteService, and getVelocityParameters puts it into the template context as "tsName". The
 * conversion methods and getValueFromIssue return null, so the field holds no value of its own.
 */
package com.zalviria.synapse.customfield;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestSuiteCalculatedCustomFieldType extends CalculatedCFType<String, String>
{
	
	private static final Logger log = Logger.getLogger(TestSuiteCalculatedCustomFieldType.class);
	private final TestSuiteService suiteService;
	
	public TestSuiteCalculatedCustomFieldType(TestSuiteService suiteService, CustomFieldManager cfManager, VelocityTemplatingEngine templatingEngine){
		this.suiteService = suiteService;
	}
	
	@Override
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem)
    {
		Map lMap = super.getVelocityParameters(issue, field, fieldLayoutItem);
		lMap.put("tsName", getTestSuitePathsOfTestCase(issue)); 
        return lMap;
    }
	
	private String getTestSuitePathsOfTestCase(Issue issue){
		String rootPath = "";
		List<TestSuiteOutputBean> tsIssues = null;
		try {
			tsIssues = suiteService.getTestSuitesInTestCase(issue.getId());
			if(tsIssues != null){
				// The counter puts a comma before every name except the first: suites with root
				// paths P and Q give "P,Q", with no trailing comma.
				int counter = 0;
				for (TestSuiteOutputBean bean : tsIssues) {
					if(counter != 0){
						rootPath += ",";
					}
					counter++;
					rootPath += suiteService.getRootPathName(bean);
				}
			}
		} catch (InvalidDataException e) {
			// The error is logged, and whatever names were joined before the failure are returned.
			// A null or empty suite list yields the empty string.
			log.error(e.getMessage(), e);
		}
		return rootPath;
	}
	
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

}
