/*
 * Renders HTML fragments for the test parameter and iteration screens from Velocity templates, and
 * scans test step text for parameter markers. Each static render method starts from the platform's
 * default Velocity context, adds its beans and the i18n helper, and renders one fixed template
 * path. The render methods share no state and can be called in any order. The one instance method
 * uses the TestParamService passed to the constructor to look up parameters by name and record the
 * step-to-parameter links it finds.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class TestParamsHelper {
	
    /**
     * Template paths for the parameter row, value row, new value row, iteration row and new
     * iteration views. Each is a full path, so the templates must exist at exactly these
     * locations.
     */
    private static final String TEST_PRAMS_PARAM_ROW_VIEW = "/templates/web/action/testparams/test-params-param-row-view.vm";
    
    private static final String TEST_PRAMS_VALUE_ROW_VIEW = "/templates/web/action/testparams/test-params-value-row-view.vm";
    
    private static final String TEST_PRAMS_NEW_VALUE_ROW_VIEW = "/templates/web/action/testparams/test-params-new-value-row-view.vm";

    private static final String TEST_ITERATION_ROW_VIEW = "/templates/web/action/testparams/test-iteration-row-view.vm";
    
    private static final String NEW_TEST_ITERATION_ROW_VIEW = "/templates/web/action/testparams/new-iteration-view.vm";
    
    private final TestParamService testParamService;

    /**
     * Puts the parameter bean, its row number and the context path into the template context under
     * the names the template reads. The result is the rendered markup for one parameter row.
     */
    public static String getParamRowHtml(TestParamOutputBean testParam, Integer rowNumber, String contextPath, I18nHelper i18nHelper) {
        String html = "";
        Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("param", testParam);
        velocityParams.put("rowNumber", rowNumber);
        velocityParams.put("contextPath", contextPath);
        velocityParams.put("i18n", i18nHelper);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // The empty first argument means the constant alone gives the template location.
        html = vm.getEncodedBody("", TEST_PRAMS_PARAM_ROW_VIEW, null, velocityParams);
        return html;
    }
    
    public TestParamsHelper(TestParamService testParamService) {
		super();
		this.testParamService = testParamService;
		
	}

	/**
	 * The parameter is taken from the value bean itself, so the template gets both the parameter
	 * and its value. testValueParam must not be null.
	 */
	public static String getParamValueRowHtml(TestParamValueOutputBean testValueParam, String contextPath, I18nHelper i18nHelper) {
        String html = "";
        Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("param", testValueParam.getTestParam());
        velocityParams.put("paramValue", testValueParam);
        velocityParams.put("contextPath", contextPath);
        velocityParams.put("i18n", i18nHelper);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        html = vm.getEncodedBody("", TEST_PRAMS_VALUE_ROW_VIEW, null, velocityParams);
        return html;
    }
    
    /**
     * Unlike the other row renders, this one passes no context path, only the parameter and the
     * i18n helper.
     */
    public static String getNewParamValueRowHtml(TestParamOutputBean testParam, I18nHelper i18nHelper) {
        String html = "";
        Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("param", testParam);
        velocityParams.put("i18n", i18nHelper);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        html = vm.getEncodedBody("", TEST_PRAMS_NEW_VALUE_ROW_VIEW, null, velocityParams);
        return html;
    }
    
    /**
     * The two counts are exposed to the template as "velocityCount" and "counter". Any template
     * code that reads them depends on these exact names.
     */
    public static String getIterationRowHtml(TestIterationOutputBean testIteration, IterationParamOutputBean iterationParam, TestStepParamOutputBean testStepParam, I18nHelper i18nHelper, int velocityCount, int iterationsCount) {
        String html = "";
        Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testIteration", testIteration);
        velocityParams.put("iterationParam", iterationParam);
        velocityParams.put("testStepParam", testStepParam);
        velocityParams.put("i18n", i18nHelper);
        velocityParams.put("velocityCount", velocityCount);
        velocityParams.put("counter", iterationsCount);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        html = vm.getEncodedBody("", TEST_ITERATION_ROW_VIEW, null, velocityParams);
        return html;
    }
    
    /**
     * Renders an empty iteration row with one entry for each step parameter in the collection.
     */
    public static String getNewIterationRowHtml(Collection<TestStepParamOutputBean> testStepParams, I18nHelper i18nHelper) {
        String html = "";
        Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testStepParams", testStepParams);
        velocityParams.put("i18n", i18nHelper);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        html = vm.getEncodedBody("", NEW_TEST_ITERATION_ROW_VIEW, null, velocityParams);
        return html;
    }
    
    /**
     * For each parameter name extracted from the step text, looks up a project-scoped parameter of
     * that name and links it to the step with the given paramRef. Names that match no parameter
     * are skipped without an error.
     */
    public void createTestStepParamInStepString(Long projectId, Integer stepId, String data, Integer paramRef) throws InvalidDataException {
    	// Step data arrives HTML-escaped. It is unescaped first so markers can be found, e.g.
    	// "&lt;&lt;user&gt;&gt;" becomes "<<user>>".
    	String normalText = StringEscapeUtils.unescapeHtml(data);                                                               
    	// Text with no "<<" cannot hold a marker, so extraction is skipped entirely.
    	if(normalText.contains("<<")) {
	    	List<String> testParams = PluginUtil.extractTestParams(normalText);
	    	if (testParams != null && testParams.size() > 0) {
	    		for (String testParamName : testParams) {
	    			// Only project-scope parameters of the given project are matched.
	    			TestParamOutputBean testParam = this.testParamService.getTestParamByName(testParamName, TestParamOutputBean.SCOPE_PROJECT, projectId);
	    			// An unknown marker name returns null here and is silently ignored.
	    			if (testParam != null) {
	    				this.testParamService.createTestStepParam(stepId, testParam.getId(), paramRef);
	    			}
	    		}
	    	}
    	}
    }
    
}
