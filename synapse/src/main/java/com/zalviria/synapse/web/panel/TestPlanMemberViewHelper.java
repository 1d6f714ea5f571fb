/*
 * Renders test plan member and requirement coverage HTML through the Velocity manager, and fetches
 * plan members from TestPlanMemberService for those views. Each render starts from the default
 * Velocity parameters, adds the values its template reads, and returns the encoded body. The fetch
 * methods turn service errors into log entries and an empty list, so a page renders with no rows
 * instead of failing.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.RequirementCoverageDisplayBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestPlanMemberService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestPlanMemberViewHelper {
    
	private static final Logger log = Logger.getLogger(TestPlanMemberViewHelper.class);
	
    /**
     * getHtml and getMembersHtml share this member view template but pass different parameter sets
     * to it.
     */
    private static final String TEST_PLAN_MEMBER_VIEW_RENDERER_TEMPLATE = "/templates/web/view/test-plan-member-view.vm";
    private static final String TEST_PLAN_REQUIREMENTS_ROW_VIEW_RENDERER_TEMPLATE = "/templates/web/panel/requirement-coverage-view.vm";
    
    public static String getHtml(String currentIssueId, List<TestPlanMemberOutputBean> issues){    	
		log.debug("Building html for testplan member view for test plan with id :" + currentIssueId);
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        // Only members and currentIssueId are supplied; limit, i18n, contextPath and the
        // permission flags that getMembersHtml adds are absent.
        velocityParams.put("members", issues);
        velocityParams.put("currentIssueId", currentIssueId);
        final VelocityManager vm = ComponentAccessor.getVelocityManager();         
		String html = vm.getEncodedBody("", TEST_PLAN_MEMBER_VIEW_RENDERER_TEMPLATE,null, velocityParams);
		log.debug("Returning html : " + html);
        return html;
    }
    
public static String getMembersHtml(Issue testPlan, List<TestPlanMemberOutputBean> members, int recordsPerPage, I18nHelper i18nHelper, String contextPath, boolean isReadOnly, boolean hasSynapsePermission) throws InvalidDataException{
    	// testPlan must be non-null, because its id is read for the log line and for
    	// currentIssueId.
    	log.debug("Building html for testplan member view for test plan with id :" + testPlan.getId());
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("members", members);
        velocityParams.put("limit", recordsPerPage);
        velocityParams.put("currentIssueId", testPlan.getId());
        velocityParams.put("i18n", i18nHelper);        
        velocityParams.put("contextPath",contextPath);
        velocityParams.put("isReadOnly", isReadOnly);
        velocityParams.put("hasPermission", hasSynapsePermission);        
        // A new instance is exposed as "this" so the template can call the instance method
        // getRunStatusColor; the class has no instance fields, so any instance works.
        velocityParams.put("this", new TestPlanMemberViewHelper());
        final VelocityManager vm = ComponentAccessor.getVelocityManager();         
		String html = vm.getEncodedBody("", TEST_PLAN_MEMBER_VIEW_RENDERER_TEMPLATE,null, velocityParams);
		log.debug("Returning html : " + html);
        return html;
    }    

    public String getRunStatusColor(String status){
        // Maps a status string to its TestRunStatusEnum constant and returns that constant's
        // lozenge color; what an unknown status does depends on getEnum.
        return TestRunStatusEnum.getEnum(status).getLozenge().getColor();
    }

    public static List<TestPlanMemberOutputBean> getTestPlanMembersComplete(final Issue issue, TestPlanMemberService testPlanMemberService, IssueManager issueManager, ApplicationUser user){
		log.debug("Retrieving TestPlanMemberBeans for testplan issue :" + issue);
		// Starts as an immutable empty list, so a failed lookup returns no rows instead of null,
		// and callers must not add to the result.
		List<TestPlanMemberOutputBean> testPlanMemberBeans = Collections.emptyList();
		try{
			// This is the same service call as getIssuesInRange, with page 1 and length 0.
			testPlanMemberBeans = testPlanMemberService.getTestPlanMembersComplete(issue,user, 1, 0);
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		log.debug("Returning Testplanmemberbean :" + testPlanMemberBeans);
		return testPlanMemberBeans;
	}
    
    public static List<TestPlanMemberOutputBean> getTestPlanMembers(final Issue issue, TestPlanMemberService testPlanMemberService, IssueManager issueManager, ApplicationUser user){			
			log.debug("Retrieving TestPlanMemberBeans for testplan issue :" + issue);
			List<TestPlanMemberOutputBean> testPlanMemberBeans = Collections.emptyList();
			try{
				// This uses the plain getTestPlanMembers variant, which takes no user, with the
				// same page 1 and length 0.
				testPlanMemberBeans = testPlanMemberService.getTestPlanMembers(issue, 1, 0);
			}catch(InvalidDataException e){
				log.error(e.getMessage());
				log.debug(e.getMessage(), e);
			}
			log.debug("Returning Testplanmemberbean :" + testPlanMemberBeans);
			return testPlanMemberBeans;
	}
    
    public static List<TestPlanMemberOutputBean> getIssuesInRange(final Issue testPlanIssue, TestPlanMemberService testPlanMemberService, IssueManager issueManager, ApplicationUser user, int pageNumber, int recordLength) {
    	log.debug("Retrieving TestPlanMemberBeans for testplan issue :" + testPlanIssue);
		List<TestPlanMemberOutputBean> testPlanMemberBeans = Collections.emptyList();
		try{
			testPlanMemberBeans = testPlanMemberService.getTestPlanMembersComplete(testPlanIssue, user, pageNumber, recordLength);
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		log.debug("Returning Testplanmemberbean :" + testPlanMemberBeans);
		return testPlanMemberBeans;
    }
    
	public static String getRequirementsRowHtml(Long testPlanId, List<RequirementCoverageDisplayBean> requirements, int recordsPerPage, I18nHelper i18nHelper, String contextPath){			
		log.debug("Building html for testplan member view for test plan with id :" + testPlanId);
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		// Starts empty, so an empty requirement list returns ""; each requirement's rendered row
		// is appended in list order.
		String html = "";
		for (RequirementCoverageDisplayBean requirement : requirements) {
			// The same parameter map is reused on every pass, and "requirement" is overwritten
			// each time, so each render sees only the current requirement.
			velocityParams.put("requirement", requirement);
			velocityParams.put("defaultDisplayLength", recordsPerPage);
			velocityParams.put("testPlanId", testPlanId);
			velocityParams.put("i18n", i18nHelper);        
	        velocityParams.put("contextPath", contextPath);
	        velocityParams.put("baseurl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
			final VelocityManager vm = ComponentAccessor.getVelocityManager();         
			html += vm.getEncodedBody("", TEST_PLAN_REQUIREMENTS_ROW_VIEW_RENDERER_TEMPLATE,null, velocityParams);
		}
		log.debug("Returning html : " + html);
	    return html;
	}
	
}
