/*
 * Renders test run lozenges and ad hoc run rows as HTML through Velocity templates. Each render
 * method starts from JIRA's default parameters and adds the runs, a readOnlyLinks flag, the
 * current webwork servlet request, and the base URL. It also puts the helper itself under "this"
 * so templates can call getRunStatusColor. getHtml renders all runs as lozenges, getAdhocHtml
 * renders only the first run, and getAdhocHtmlForTraceability renders all runs together with a
 * test case id. All three need an active webwork request context.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class TestRunLozHelper {
	private static final String TESTRUN_LOZ_TEMPLATE = "/templates/web/view/testrun-loz-view.vm";
	private static final String TESTRUN_ADHOC_TEMPLATE = "/templates/web/view/adhoc-testrun-row-view.vm";
	private static final String TESTRUN_ADHOC_TRACEABILITY_TEMPLATE = "/templates/web/view/adhoc-testrun-traceability-row-view.vm";
	private static final Logger log = Logger.getLogger(TestRunLozHelper.class);
	private final List<TestRunOutputBean> testRuns;

	public TestRunLozHelper(List<TestRunOutputBean> testRuns) {
		this.testRuns = testRuns;
	}

	/**
	 * Defaults to links that are not read-only.
	 */
	public String getHtml() {
		return getHtml(false);
	}

	public String getHtml(boolean readOnlyLinks) {
		log.debug("Building HTML for TestRun Loz"
				+ ServletActionContext.getRequest());

		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("testRuns", testRuns);
		velocityParams.put("readOnlyLinks", readOnlyLinks);
		// Exposing the helper lets the template call getRunStatusColor for each run's status.
		velocityParams.put("this", this);
		velocityParams.put("i18n", getI18n());
		velocityParams.put("request", ServletActionContext.getRequest());
		velocityParams.put("baseurl",ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		// Only the lozenge template receives a TextUtils instance; the ad hoc templates do not.
		velocityParams.put("textutils", new TextUtils());

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TESTRUN_LOZ_TEMPLATE, null,velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}

	public String getAdhocHtml(boolean readOnlyLinks) {
		log.debug("Building HTML for TestRun Loz"
				+ ServletActionContext.getRequest());

		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		// Only the first run is rendered; an empty list throws IndexOutOfBoundsException.
		velocityParams.put("adhocTestRun", testRuns.get(0));
		velocityParams.put("readOnlyLinks", readOnlyLinks);
		velocityParams.put("this", this);
		velocityParams.put("i18n", getI18n());
		// The execute label is resolved here, so the template receives ready text as well as the
		// helper.
		velocityParams.put("execute", getI18n().getText("synapse.common.label.execute"));
		velocityParams.put("request", ServletActionContext.getRequest());
		velocityParams.put("baseurl",ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TESTRUN_ADHOC_TEMPLATE, null,
				velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}

	/**
	 * Unlike the other render methods, this one passes no i18n helper; it adds the test case id
	 * alongside all runs.
	 */
	public String getAdhocHtmlForTraceability(boolean readOnlyLinks,Long tcId) {
		log.debug("Building HTML for TestRun Loz"
				+ ServletActionContext.getRequest());

		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("adhocTestRuns", testRuns);
		velocityParams.put("tcId",tcId);
		velocityParams.put("readOnlyLinks", readOnlyLinks);
		velocityParams.put("this", this);
		velocityParams.put("request", ServletActionContext.getRequest());
		velocityParams.put("baseurl",ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", TESTRUN_ADHOC_TRACEABILITY_TEMPLATE, null,
				velocityParams);

		log.debug("Returning html : " + html);

		return html;
	}

	/**
	 * Maps a status string through TestRunStatusEnum to the colour of its lozenge.
	 */
	public String getRunStatusColor(String status) {
		return TestRunStatusEnum.getEnum(status).getLozenge().getColor();
	}

	/**
	 * A new helper is built on each call for the current logged-in user's locale.
	 */
	private static I18nHelper getI18n() {
		return ComponentAccessor.getI18nHelperFactory().getInstance(
				ComponentAccessor.getJiraAuthenticationContext()
						.getLoggedInUser());
	}

}
