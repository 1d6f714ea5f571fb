/*
 * Static helpers that turn test step beans into HTML. getTestStepHtml wraps the steps in display
 * beans and renders them through a Velocity template, along with the test data flag and the
 * permission flag. populateRenderingHtml highlights test parameters in each step's text, expected
 * result and data, runs the wiki renderer over them, and writes the HTML back onto the same beans.
 * The two methods share no state other than the logger and the template path.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestStepDisplayBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.util.PluginUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestStepHelper {

	private static final String TEST_STEP_RENDERER_TEMPLATE = "/templates/web/panel/test-case-step-view.vm";
	private static final Logger log = Logger.getLogger(TestStepHelper.class);
	
	
	public static String getTestStepHtml(List<TestStepOutputBean> testStepBeans, PermissionUtil permissionUtil, Issue issue, String contextPath, I18nHelper i18nHelper, ConfigService configService) {
		log.debug("Building html for TestStep..");
		// Starting from Jira's default Velocity params keeps the standard template objects
		// available next to the keys added here.
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		List<TestStepDisplayBean> testStepDisplayBeans = new ArrayList<TestStepDisplayBean>();
		for (TestStepOutputBean bean : testStepBeans) {
			TestStepDisplayBean testStepDisplayBean = new TestStepDisplayBean(bean);
			testStepDisplayBeans.add(testStepDisplayBean);
		}

		// This is the same test data check that TestStepContextProvider makes, but read through
		// ConfigService instead of SynapseConfig.
		ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
		if (configMapBean != null && configMapBean.getValue().equalsIgnoreCase("true")) {
			velocityParams.put("showTestData", true);
			} else {
			velocityParams.put("showTestData", false);
		}
		
		velocityParams.put("testSteps", testStepDisplayBeans);
		velocityParams.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.MANAGE_TESTCASES));
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("i18n", i18nHelper);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The template is rendered with the UTF-8 encoding name; the result is the whole step
		// table as a single string.
		String html = vm.getEncodedBody("", TEST_STEP_RENDERER_TEMPLATE,
				StandardCharsets.UTF_8.displayName(), velocityParams);
		// At debug level this logs the full rendered HTML, so the log line grows with the number
		// of steps.
		log.debug("Returning html : " + html);
		return html;
	}

	public static void populateRenderingHtml(List<TestStepOutputBean> testStepBeans, RendererManager rendererManager, Issue issue, TestParamService testParamService) {
		log.debug("Populating rendering html on steps");
		// The wiki renderer is looked up once and reused for every field of every step.
		JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
		// A null or empty list leaves the method with no beans changed.
		if (testStepBeans != null && testStepBeans.size() > 0) {
			for (TestStepOutputBean stepBean : testStepBeans) {
				String rawData = stepBean.getStep();
				// rawData changes only if colouring succeeds; on InvalidDataException the
				// uncoloured text is still rendered, so the step keeps its HTML.
				if(PluginUtil.isTestParamAvailable(rawData)) {
					try {
						// Parameters are resolved in project scope, using the project of the issue
						// being shown.
						rawData = PluginUtil.colorTestParams(rawData, testParamService, TestParamOutputBean.SCOPE_PROJECT, issue.getProjectId());
					} catch (InvalidDataException idException) {
						log.debug(idException.getMessage(), idException);
						log.error(idException.getMessage());
					}
				}
				// The step text is always rendered, while expected result and step data are
				// rendered only when non-null; a null field leaves its HTML field unset.
				String renderedText = renderer.render(rawData,issue.getIssueRenderContext());
				stepBean.setStepHtml(renderedText);
				
				if(stepBean.getExpectedResult() != null) {
					// rawData is reused for each field in turn, so each field starts from its own
					// raw value rather than the previous field's output.
					rawData = stepBean.getExpectedResult();
					if(PluginUtil.isTestParamAvailable(rawData)) {
						try {
							rawData = PluginUtil.colorTestParams(rawData, testParamService, TestParamOutputBean.SCOPE_PROJECT, issue.getProjectId());
						} catch (InvalidDataException idException) {
							log.debug(idException.getMessage(), idException);
							log.error(idException.getMessage());
						}
					}
					stepBean.setExpectedResultHtml(renderer.render(rawData,issue.getIssueRenderContext()));
				}
				
				if(stepBean.getStepData() != null) {
					rawData = stepBean.getStepData();
					if(PluginUtil.isTestParamAvailable(rawData)) {
						try {
							rawData = PluginUtil.colorTestParams(rawData, testParamService, TestParamOutputBean.SCOPE_PROJECT, issue.getProjectId());
						} catch (InvalidDataException idException) {
							log.debug(idException.getMessage(), idException);
							log.error(idException.getMessage());
						}
					}
					stepBean.setStepDataHtml(renderer.render(rawData,issue.getIssueRenderContext()));
				}
			}
		}
		
	}

}
