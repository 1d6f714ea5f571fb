/*
 * Jira calculated custom field that shows a test case's test steps. Both rendering paths load the
 * steps from TestStepService through getRawTestSteps. Both also read the "synapse.config.testdata"
 * config mapping to decide whether step data is shown. getValueFromIssue renders view-teststep.vm
 * itself into an HTML string. getVelocityParameters instead supplies the raw steps, their
 * TestStepDisplayBean wrappers from getTestSteps and the flag to the field's view template.
 */
package com.zalviria.synapse.customfield;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepDisplayBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestStepService;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

public class StepCalculatedCustomFieldType extends CalculatedCFType<String, String>
{
	private static final String TEST_STEP = "templates/web/fields/view/view-teststep.vm";
	
	private TestStepService testStepService;
	private final CustomFieldManager cfManager;
	private final VelocityTemplatingEngine templatingEngine;
	private final ConfigService configService;
	private final RendererManager rendererManager;
	private final IssueManager issueManager;
	
	public StepCalculatedCustomFieldType(TestStepService testStepService, CustomFieldManager cfManager, VelocityTemplatingEngine templatingEngine, ConfigService configService, RendererManager rendererManager, IssueManager issueManager)
	{
		this.cfManager = cfManager;
		this.testStepService = testStepService;
		this.templatingEngine = templatingEngine;
		this.configService = configService;
		this.rendererManager = rendererManager;
		this.issueManager = issueManager;
	}

	private static final Logger log = Logger.getLogger(StepCalculatedCustomFieldType.class);

	@Override
	public String getSingularObjectFromString(String value) throws FieldValidationException
	{
		//converts a string get from the DB to the Java object (passed to the velocity template)
		return value;
	}

	@Override
	public String getStringFromSingularObject(String value)
	{
		//converts a Java object to a string to be stored in the DB
		return value;
	}

	@Override
	public String getValueFromIssue(CustomField field, Issue issue) {
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
		// Step data is shown only for the exact, case-sensitive value "true"; a missing mapping
		// hides it.
		boolean showStepData = configMapBean != null && configMapBean.getValue().equals("true") ? true : false; 

		// Here "testSteps" holds the raw TestStepOutputBean list, which may be null, whereas
		// getVelocityParameters puts display beans under that name.
		velocityParams.put("testSteps", getRawTestSteps(issue));
		velocityParams.put("showStepData", showStepData);
		
		String html = "";
		// TEST_STEP is a non-empty constant, so this check passes and the template is always
		// rendered.
		if(TextUtils.stringSet(TEST_STEP)){
			try {
				html = templatingEngine.render(TemplateSources.file(TEST_STEP))
						.applying(velocityParams).asHtml();
			} catch (VelocityException e) {
				// On a rendering failure the error is logged and the empty string is returned.
				log.error("Error while rendering velocity template for '" + TEST_STEP + "'.", e);
			}
		}
		
		return html;
	}
	
	@Override
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem)
    {
		Map lMap = super.getVelocityParameters(issue, field, fieldLayoutItem);
		
		ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
		boolean showStepData = configMapBean != null && configMapBean.getValue().equals("true") ? true : false; 
		// The steps are fetched once and reused for both map entries, so the raw list and the
		// display list describe the same steps.
		List<TestStepOutputBean> rawTestSteps = getRawTestSteps(issue);
		List<TestStepDisplayBean> testSteps = getTestSteps(issue, rawTestSteps);
		
		lMap.put("rawTestSteps", rawTestSteps);
		lMap.put("testSteps", testSteps);
		lMap.put("showStepData", showStepData);
		
		return lMap;
    }
	
	private List<TestStepOutputBean> getRawTestSteps(Issue issue){
		// Returns null when the service finds no case details or throws any exception, so callers
		// must accept null.
		List<TestStepOutputBean> testStepBeans = null;
		
		try{
			TestCaseDetailsOutputBean caseDetailsBean = testStepService.getTestCaseDetails(issue);
			if(caseDetailsBean != null){				
				testStepBeans = caseDetailsBean.getTestSteps();
			}
		} catch (InvalidDataException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return testStepBeans;
	}
	
	/**
	 * Wraps each non-null step in a TestStepDisplayBean and keeps their order. Null entries are
	 * skipped, and a null or empty input gives an empty list, never null.
	 */
	public List<TestStepDisplayBean> getTestSteps(Issue issue, List<TestStepOutputBean> testSteps){
		List<TestStepDisplayBean> testStepBeans = new ArrayList<TestStepDisplayBean>();
		
		if(testSteps != null && testSteps.size() > 0){
			for (TestStepOutputBean testStepBean : testSteps) {				
				if(testStepBean != null){
					TestStepDisplayBean tmpTestStepBean = new TestStepDisplayBean(testStepBean);
					testStepBeans.add(tmpTestStepBean);
				}
			}
		}
		
		return testStepBeans;
	}
}
