/*
 * Builds the Velocity context for an issue panel that lists the test plans tied to the shown
 * issue, together with the defect keys found across them. A copy of the incoming context params
 * gets the i18n helper, a display length read from configuration, the plan display beans and a
 * de-duplicated set of defect keys. The provider also puts itself in the map so the template can
 * call its two formatting methods. When the helper returns null, an error text takes the place of
 * the plan data.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.helper.TestPlanDisplayHelper;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestPlanPanelContextProvider extends AbstractJiraContextProvider {
	private static final Logger log = Logger.getLogger(TestPlanPanelContextProvider.class);

	private final TestRunService tRunService;
	private final TestPlanMemberService tpMemberService;
	private final I18nHelper i18n;
	private final SynapseConfig synapseConfig;
	private final UserManager userManager;

	public TestPlanPanelContextProvider(TestRunService tRunService, I18nHelper i18n, SynapseConfig synapseConfig,
			TestPlanMemberService tpMemberService, UserManager userManager) {
		this.tRunService   = tRunService;
		this.i18n          = i18n;
		this.synapseConfig = synapseConfig;
		this.tpMemberService = tpMemberService;
		this.userManager = userManager;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		log.debug("Populating Context Map");

		Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
		log.debug("Issue in context : " + issue);

		log.debug("User in context : " + user);

		// Copying the incoming params keeps entries such as the issue available to the template
		// alongside the values added below.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());

		contextMap.put("i18n", i18n);
		contextMap.put("this", this);
		Set<String> bugKeys = new HashSet<String>();
		
		// The configured value is parsed with Integer.valueOf, so a non-numeric value makes this
		// method throw NumberFormatException.
		contextMap.put("defaultPlanDisplayLength",
				Integer.valueOf(synapseConfig.getPropertyValue("5")));

		TestPlanDisplayHelper tpDisplayHelper = new TestPlanDisplayHelper(this.tRunService, this.tpMemberService,
				this.userManager);

		List<TestPlanDisplayBean> tppDisplayBeans = tpDisplayHelper.getTestPlanPanelDisplayBeans(issue);
		// A null list means retrieval failed; neither allbugs nor testPlans is then set, so the
		// template sees only the error key.
		if(tppDisplayBeans != null){
			for (TestPlanDisplayBean testPlanDisplayBean : tppDisplayBeans) {
				// Collecting keys into a set means a defect linked to several plans appears only
				// once in allbugs.
				for (Issue bugIssue : testPlanDisplayBean.getDefects()) {
					bugKeys.add(bugIssue.getKey());
				}
			}
			
			contextMap.put("allbugs", bugKeys);
			contextMap.put("testPlans", tppDisplayBeans);
		}else{
			contextMap.put("error", i18n.getText("errormessage.validation.error.retrieval"));
		}
		log.debug("Returning contextmap : " + contextMap);

		contextMap.put("req", jiraHelper.getRequest());
		contextMap.put("textutils", new TextUtils());
		return contextMap;
	}


	/**
	 * Maps a run status string through TestRunStatusEnum to the color of its lozenge, for the
	 * template to call through the this entry.
	 */
	public String getRunStatusColor (String status) {
		return TestRunStatusEnum.getEnum(status).getLozenge().getColor();
	}

	/**
	 * Drops the first and last character and every space, so "[AB-1, AB-2]" becomes "AB-1,AB-2";
	 * null or whitespace-only input gives an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if(rawKeys != null && rawKeys.trim().length() > 0 ){
			return rawKeys.substring(1,
					rawKeys.length()-1).replaceAll(" ", "");
		}

		return "";
	}

}
