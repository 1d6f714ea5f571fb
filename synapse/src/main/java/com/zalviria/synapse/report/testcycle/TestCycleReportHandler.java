/*
 * Builds a test-cycle report, both as a bean for display and as an HTML email body for
 * subscriptions. buildBodyParam turns a subscription's saved filter into an input bean, and
 * getBodyContent passes that bean to getReportOutputBean and renders the email template with the
 * result. getReportOutputBean loads the plan issue, the cycle and the cycle's runs, then makes one
 * display row per run, adding the chosen Jira system and custom field values read from the run's
 * test case issue. Failures while building are logged, and a partly filled bean is returned
 * instead of an exception.
 */
package com.zalviria.synapse.report.testcycle;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestCycleReportInputBean;
import com.zalviria.synapse.bean.TestCycleReportOutputBean;
import com.zalviria.synapse.bean.TestPlanReportDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.email.EmailBodyBuilder;
import com.zalviria.synapse.email.EmailBodyParam;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestCycleReportHandler extends EmailBodyBuilder {
	
	private static final String TEST_CYCLE_EMAIL_VIEW = "/templates/web/action/report/cycle/test-cycle-email-view.vm";
	
	private static final Logger log = Logger.getLogger(TestCycleReportHandler.class);
	
	private final IssueManager issueManager;
	private final TestCycleService testCycleService;
	private final TestRunService testRunService;
	private final ConfigService configService;
	private final DateTimeFormatter dateTimeFormatter;
	private final IssueViewUtil issueViewUtil;
	private final I18nHelper i18nHelper;
	/**
	 * Not final and set only by the eight-argument constructor; buildBodyParam is the only method
	 * that reads it.
	 */
	private SynapseFilterService synapseFilterService;
	
	/**
	 * Leaves synapseFilterService null, so an instance made here can serve getReportOutputBean and
	 * getBodyContent but not buildBodyParam.
	 */
	public TestCycleReportHandler(IssueManager issueManager,
			TestCycleService testCycleService,
			TestRunService testRunService,
			ConfigService configService,
			DateTimeFormatter dateTimeFormatter,
			IssueViewUtil issueViewUtil,
			I18nHelper i18nHelper) {
		this.issueManager = issueManager;
		this.testCycleService = testCycleService;
		this.testRunService = testRunService;
		this.configService = configService;
		this.dateTimeFormatter = dateTimeFormatter;
		this.issueViewUtil = issueViewUtil;
		this.i18nHelper = i18nHelper;
	}
	
	public TestCycleReportHandler(IssueManager issueManager,
                TestCycleService testCycleService,
				TestRunService testRunService,
				ConfigService configService,
				DateTimeFormatter dateTimeFormatter,
				IssueViewUtil issueViewUtil,
				I18nHelper i18nHelper,
				SynapseFilterService synapseFilterService) {
		this.issueManager = issueManager;
		this.testCycleService = testCycleService;
		this.testRunService = testRunService;
		this.configService = configService;
		this.dateTimeFormatter = dateTimeFormatter;
		this.issueViewUtil = issueViewUtil;
		this.i18nHelper = i18nHelper;
		this.synapseFilterService = synapseFilterService;
	}
	
	/**
	 * Every step runs inside one try block, so the first exception stops the build and the bean
	 * keeps whatever was set before it. For example, a non-numeric cycle id leaves only the
	 * context path and plan filled.
	 */
	public TestCycleReportOutputBean getReportOutputBean(TestCycleReportInputBean inputBean) {
		TestCycleReportOutputBean testCycleReportOutputBean = new TestCycleReportOutputBean();
		try{
			testCycleReportOutputBean.setContextPath(inputBean.getContextPath());
			
			// Returns null for an unknown key, in which case the plan fields stay unset and the
			// report still continues.
			Issue testPlan = issueManager.getIssueByCurrentKey(inputBean.getTestPlanKey());
			if(testPlan != null){
				testCycleReportOutputBean.setTestPlan(testPlan);
				testCycleReportOutputBean.setTestPlanName(testPlan.getSummary());
			}

			// The cycle id arrives as a string and is parsed here and again for the runs; a
			// NumberFormatException lands in the catch at the end.
			TestCycleOutputBean testCycleBean = testCycleService.getCycle(Integer.parseInt(inputBean.getTestCyle()));
			if(testCycleBean != null){
				testCycleReportOutputBean.setTestCycleOutputBean(testCycleBean);
				testCycleReportOutputBean.setCycleName(testCycleBean.getName());
			}
			
			List<TestRunOutputBean> testRuns = testRunService.getTestRuns(Integer.parseInt(inputBean.getTestCyle()));
			testCycleReportOutputBean.setTestRuns(testRuns);
			// Empty defaults keep the bean's lists non-null and make the per-run field loops run
			// zero times when nothing was selected.
			List<String> filteredFieldIds = Collections.emptyList();
			List<String> filteredJiraCustomFields = Collections.emptyList();
			if(StringUtils.isNotBlank(inputBean.getSelectedJiraFieldIds())){
				// Splits on commas only, without trimming, so "summary,priority" gives the two ids
				// summary and priority.
				filteredFieldIds = Arrays.asList(inputBean.getSelectedJiraFieldIds().split(","));
			}
			
			if(StringUtils.isNotBlank(inputBean.getSelectedCustomFieldIds())){
				filteredJiraCustomFields = Arrays.asList(inputBean.getSelectedCustomFieldIds().split(","));
			}
			
			testCycleReportOutputBean.setFilteredFieldIds(filteredFieldIds);
			testCycleReportOutputBean.setFilteredJiraCustomFields(filteredJiraCustomFields);
			// Step data is shown only when this mapping exists and its value is exactly the string
			// "true".
			ConfigMapOutputBean configMapBean = this.configService.getConfigMapping("synapse.config.testdata");
			boolean showStepData = false;
			if (configMapBean != null && configMapBean.getValue().equals("true")){
				showStepData = true;
			}
			testCycleReportOutputBean.setShowStepData(showStepData);
			
			FieldManager fieldManager = ComponentAccessor.getFieldManager();
			
			List<TestPlanReportDisplayBean> testPlanReportBeans = new ArrayList<TestPlanReportDisplayBean>();
			// Each run becomes one row, in the same order the run service returned them.
			for(TestRunOutputBean testRunBean : testRuns){
				// The test case may be missing; the row then has no key and no field values, but
				// still gets its field display names.
				Issue testCase = issueManager.getIssueObject(testRunBean.getTestCaseId());
				TestPlanReportDisplayBean testPlanReportBean = new TestPlanReportDisplayBean();
				testPlanReportBean.setRunId(String.valueOf(testRunBean.getID()));
				testPlanReportBean.setCycleId(String.valueOf(testRunBean.getCycle().getID()));
				if(testCase  != null)
					testPlanReportBean.setTestPlanKey(testCase.getKey());
				testPlanReportBean.setTestPlanSummary(testRunBean.getSummary());
				testPlanReportBean.setStatus(testRunBean.getStatusKey());
				testPlanReportBean.setLozenge(testRunBean.getLozenge());
				testPlanReportBean.setTester(testRunBean.getTesterDisplayName());
				testPlanReportBean.setExecutedOn(PluginUtil.formatTime(dateTimeFormatter, testRunBean.getExecutionTime()));
				testPlanReportBean.setEstimate(testRunBean.getEstimate());
				testPlanReportBean.setEffort(testRunBean.getEffort());
				testPlanReportBean.setExecutedBy(testRunBean.getExecutedByDisplayName());
				testPlanReportBean.setTestRunAttachments(testRunBean.getAttachments());
				testPlanReportBean.setComments(testRunBean.getComment());
				testPlanReportBean.setType(testRunBean.getType());
				
				// Unknown ids make getField return null and are skipped silently, so they produce
				// no column for this row.
				for(String id : filteredFieldIds) {
					Field field = fieldManager.getField(id);
					log.debug("field : " + field);
					if(field != null){
						testPlanReportBean.addKeyDisplayName(field.getId(), field.getName());
						
						if(testCase != null){
							Object value = PluginUtil.getFieldValue(testCase, field, dateTimeFormatter);
		                    String stringValue = PluginUtil.getString(value);
							// The description alone is passed through the issue view renderer, so
							// the row holds rendered HTML rather than raw wiki text.
							if(field.getId().equals("description")){
								stringValue = getDescriptionHtml("description", stringValue, testCase);
							}
							
							testPlanReportBean.addValue(field.getId(), stringValue);
						}
					}
				}
				
				for (String id : filteredJiraCustomFields){
					// Custom fields are looked up by their id string, for example
					// customfield_10010; ids that match no field are skipped.
					CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(id);
					if(field != null){
						testPlanReportBean.addKeyDisplayName(field.getId(), field.getName());
						if(testCase != null){
							CustomFieldType fieldType = field.getCustomFieldType();
							// For multi-valued field types, a Collection value is joined through
							// getStringRepresentation; any other value falls back to the plain
							// string used for single-valued fields.
							if(fieldType instanceof MultipleCustomFieldType){
								if(field.getValue(testCase) instanceof Collection){
									testPlanReportBean.addValue(field.getId(),
											PluginUtil.getStringRepresentation((Collection)field.getValue(testCase)));
								}else{
									testPlanReportBean.addValue(field.getId(),
											PluginUtil.getString(field.getValue(testCase)));
								}
							}else{
								testPlanReportBean.addValue(field.getId(),
										PluginUtil.getString(field.getValue(testCase)));
							}
						}
					}
				}
				testPlanReportBeans.add(testPlanReportBean);
			}
			testCycleReportOutputBean.setTestPlanReportBeans(testPlanReportBeans);
		}catch(Exception e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return testCycleReportOutputBean;
	}
	
	/**
	 * Starts from Jira's default Velocity parameters, then adds the report bean and the i18n
	 * helper under the names the template reads.
	 */
	private Map<String, Object> getVelocityParamsForReport(TestCycleReportOutputBean testCycleReportOutputBean){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("testCycleReportOutputBean", testCycleReportOutputBean);
		velocityParams.put("i18n", i18nHelper);
		return velocityParams;
	}
	
	/**
	 * Delegates to IssueViewUtil to render the field value as HTML in the context of the given
	 * issue.
	 */
	public String getDescriptionHtml(String field, String value, Issue issue) {
		return issueViewUtil.getRenderedContent(field, value, issue);
	}
	@Override
	public EmailBodyParam buildBodyParam(Object param) {
		SubscriptionOutputBean subscriptionOutputBean = (SubscriptionOutputBean)param;
		TestCycleReportInputBean emailBodyParam = new TestCycleReportInputBean();
		try {
			SynapseFilterOutputBean synapseFilter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
			if(synapseFilter != null){
			// Filter query format: key:value pairs separated by ';' (plan, cycle, jira fields, custom fields)
			String filterQuery = synapseFilter.getFilterQuery();
			log.debug("Test Cycle Report filter query:"+filterQuery);
			// Segments are read by position, not by key. For example,
			// "a:TP-1;b:7;c:summary,description;d:customfield_10010" gives plan TP-1, cycle 7, two
			// Jira fields and one custom field. Each segment needs a value after its colon,
			// because "c:" splits to one element and index 1 then throws.
			String[] filterKeyValues = filterQuery.split(";");
			// The configured jira.baseurl property is what the template receives as its context
			// path.
			String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
			emailBodyParam.setContextPath(baseUrl);
			emailBodyParam.setTestPlanKey(filterKeyValues[0].split(":")[1]);
			emailBodyParam.setTestCyle(filterKeyValues[1].split(":")[1]);
			emailBodyParam.setSelectedJiraFieldIds(filterKeyValues[2].split(":")[1]);
			emailBodyParam.setSelectedCustomFieldIds(filterKeyValues[3].split(":")[1]);
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return emailBodyParam;
	}
	
	@Override
	public <T extends EmailBodyParam> String getBodyContent(T emailBodyParam) {
		TestCycleReportInputBean testCycleReportInputBean = (TestCycleReportInputBean)emailBodyParam;
		
		TestCycleReportOutputBean testCycleReportOutputBean = getReportOutputBean(testCycleReportInputBean);
		Map<String, Object> velocityParams = getVelocityParamsForReport(testCycleReportOutputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Rendering goes ahead even when the report build failed, so the template can receive a
		// bean with missing plan, cycle or rows.
		return vm.getEncodedBody("", TEST_CYCLE_EMAIL_VIEW, null, velocityParams);
	}
}
