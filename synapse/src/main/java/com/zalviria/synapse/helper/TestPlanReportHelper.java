/*
 * Renders the HTML step tables for a test plan report through Velocity templates. Both static
 * methods start from JIRA's default Velocity parameters and add the step data, column count, i18n
 * helper, run id as a string, and the configured base URL. They then render a classpath template
 * with the UTF-8 charset name. The manual-steps variant also reads the "synapse.config.testdata"
 * mapping to decide whether the template shows step data. The automation variant sets no such
 * flag.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.service.ConfigService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestPlanReportHelper {
	private static final Logger log = Logger.getLogger(TestPlanReportHelper.class);
	
	private static final String TEST_PLAN_REPORT_STEP_VIEW  = "templates/web/action/report/cycle/test-cycle-steps.vm";
	private static final String TEST_PLAN_REPORT_AUTO_STEP_VIEW = "templates/web/action/report/cycle/test-cycle-auto-steps.vm";
	
	
	/**
	 * Renders manual test step iterations for one run, using the shared step-view template.
	 */
	public static String getTestStepsHtml(Integer tRunId,Collection<TestRunIterationOutputBean> iterations, int columnCount, I18nHelper i18n, ConfigService configService,RendererManager rendererManager, String testPlanKey) {
		log.debug("Building Test Steps html for Test Plan report");
		
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		ConfigMapOutputBean configMapBean = configService
				.getConfigMapping("synapse.config.testdata");
		// Only the exact value "true" turns step data on. A missing mapping, or any other value
		// such as "TRUE", hides it.
		boolean showStepData = configMapBean != null
				&& configMapBean.getValue().equals("true");

		velocityParams.put("iterations", iterations);
		velocityParams.put("columnCount", columnCount);
		velocityParams.put("i18n", i18n);
		velocityParams.put("showStepData", showStepData);
		// The id is passed as text, so a null tRunId reaches the template as the string "null".
		velocityParams.put("testRunId", String.valueOf(tRunId));
		velocityParams.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The empty first argument means the template path is taken as given, from the classpath
		// root.
		String html = vm.getEncodedBody("", TEST_PLAN_REPORT_STEP_VIEW,
				StandardCharsets.UTF_8.displayName(), velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}
	/**
	 * Renders automation run steps for one run. Unlike getTestStepsHtml, it does not consult the
	 * config service for a step-data flag.
	 */
	public static String getAutomationStepsHtml(Integer tRunId,List<AutomationRunStepOutputBean> testStepBeans, int columnCount, I18nHelper i18n, ConfigService configService, RendererManager rendererManager,String testPlanKey) {
		log.debug("Building Automation Steps html for Test Plan report");
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("testStepBeans", testStepBeans);
		velocityParams.put("columnCount", columnCount);
		velocityParams.put("i18n", i18n);
		velocityParams.put("testRunId", String.valueOf(tRunId));
		velocityParams.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TEST_PLAN_REPORT_AUTO_STEP_VIEW,
				StandardCharsets.UTF_8.displayName(), velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}

}
