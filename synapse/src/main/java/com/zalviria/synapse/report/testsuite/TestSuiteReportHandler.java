/*
 * Builds a test suite report over a chosen set of test cycles and renders it as export or email
 * HTML. getReportOutput loads the suite tree and the active cycles. populateReportData then walks
 * the tree recursively, and populateTestRunDetails records, per suite and cycle, the first run of
 * each transitive test case member and counts passed, failed, not tested and blocked runs. Each
 * recorded run is added both to its suite node and to the flat output bean. For subscriptions,
 * buildBodyParam turns a saved filter query into an input bean and getBodyContent renders the
 * email from it. That path needs the five-argument constructor, the only one that sets the user
 * manager and filter service.
 */
package com.zalviria.synapse.report.testsuite;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestCycleDisplayBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteDisplayBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.bean.TestSuiteReportInputBean;
import com.zalviria.synapse.bean.TestSuiteReportOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.email.EmailBodyBuilder;
import com.zalviria.synapse.email.EmailBodyParam;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class TestSuiteReportHandler extends EmailBodyBuilder {

	private final static Logger							log				= Logger.getLogger(TestSuiteReportHandler.class);
	private final static String							TEST_SUITE_EXCEL_VIEW	= "/templates/web/action/report/testsuite/test-suite-export-view.vm";
	private final static String							TEST_SUITE_EMAIL_VIEW	= "/templates/web/action/report/testsuite/test-suite-email-view.vm";
	private final TestSuiteService 						testSuiteService;
	private final TestCycleService						testCycleService;
	private SynapseFilterService synapseFilterService			        = null;
	private UserManager 								userManager;
	private final I18nHelper							i18n;
	
	/**
	 * Leaves userManager and synapseFilterService unset, which is enough for the report, export
	 * and email methods but not for buildBodyParam, which dereferences both.
	 */
	public TestSuiteReportHandler(TestSuiteService testSuiteService,TestCycleService testCycleService,  I18nHelper i18n) {
		this.testSuiteService	= testSuiteService;
		this.testCycleService	= testCycleService;
		this.i18n = i18n;
	}
	
	public TestSuiteReportHandler(TestSuiteService testSuiteService,TestCycleService testCycleService,  I18nHelper i18n, UserManager userManager, SynapseFilterService synapseFilterService) {
		this.testSuiteService	= testSuiteService;
		this.testCycleService	= testCycleService;
		this.i18n = i18n;
		this.userManager = userManager;
		this.synapseFilterService = synapseFilterService;
	}
	
	/**
	 * Never returns null. With no cycle ids the bean comes back empty. On an InvalidDataException
	 * it has no root suite and holds whatever runs were added before the exception.
	 */
	public TestSuiteReportOutputBean handleReport(TestSuiteReportInputBean testSuiteReportInputBean){
		
		TestSuiteReportOutputBean outputBean	= new TestSuiteReportOutputBean();
		
		try{
			TestSuiteDisplayBean	    rootTestSuite 	= (TestSuiteDisplayBean)testSuiteService.getTestSuiteComplete(testSuiteReportInputBean.getTestSuiteId(),testSuiteReportInputBean.getUser());
			List<TestCycleOutputBean>	testCycles		= new ArrayList<>(); 
			
			List<Integer> cycleIds	= testSuiteReportInputBean.getTestCycleIds();
			if(cycleIds != null && cycleIds.size() > 0){
				for(Integer cycleId : cycleIds){
					// Missing or inactive cycles are dropped silently; if all are dropped,
					// populateReportData returns at once and the bean holds only the root suite.
					TestCycleOutputBean		cycleOutputBean	= testCycleService.getCycle(cycleId);
					if(cycleOutputBean != null  && cycleOutputBean.isActive()){
						testCycles.add(cycleOutputBean);
					}
				}
				
				populateReportData(outputBean,rootTestSuite,testCycles,testSuiteReportInputBean.getUser());
				outputBean.setRootTestSuite(rootTestSuite);
			}
		}catch(InvalidDataException e){
			log.debug(e.getMessage(),e);
			log.error(e.getMessage());
		}
			
		return outputBean;
	}
	
	public String handleExport(TestSuiteReportInputBean testSuiteReportInputBean){
		log.debug("handleExport starts");
		TestSuiteReportOutputBean outputBean	= getReportOutput(testSuiteReportInputBean);
		
		// outputBean is null whenever getReportOutput gives up, and is passed on here unchanged.
		Map<String, Object>   velocityParams   	= getVelocityParamsForReport(outputBean);
		
		VelocityManager vm 				= ComponentAccessor.getVelocityManager();
		String 			html 			= vm.getEncodedBody("", TEST_SUITE_EXCEL_VIEW,null, velocityParams );
		log.debug("handleExport completed with result"+html);
		return html;
		
	}
	
	public String handleEmail(TestSuiteReportInputBean testSuiteReportInputBean){
		log.debug("handleEmail starts");
		TestSuiteReportOutputBean outputBean	= getReportOutput(testSuiteReportInputBean);
		
		Map<String, Object>   velocityParams   	= getVelocityParamsForReport(outputBean);
		
		VelocityManager vm 				= ComponentAccessor.getVelocityManager();
		// The email uses its own template but the same parameters as the export.
		String 			html 			= vm.getEncodedBody("", TEST_SUITE_EMAIL_VIEW,null, velocityParams );
		log.debug("handleEmail completed with result"+html);
		return html;
	}
	
	/**
	 * Unlike handleReport, this returns null when no cycle ids are given, when the input bean
	 * carries no user, or when an InvalidDataException occurs.
	 */
	private TestSuiteReportOutputBean getReportOutput(TestSuiteReportInputBean testSuiteReportInputBean){
		
			TestSuiteReportOutputBean outputBean	= new TestSuiteReportOutputBean();
		
			try{
				
				if(testSuiteReportInputBean.getUser() == null){
					return null;
				}
				log.debug("User for Test Suite Report:"+testSuiteReportInputBean.getUser().getUsername());
				TestSuiteDisplayBean	    rootTestSuite 	= (TestSuiteDisplayBean)testSuiteService.getTestSuiteComplete(testSuiteReportInputBean.getTestSuiteId(),testSuiteReportInputBean.getUser());
				// The TreeSet orders cycles by their natural ordering and drops any that compare
				// equal, while testCycles keeps every active cycle in request order until it is
				// sorted by the same ordering below.
				Set<TestCycleOutputBean>     uniqueCycles    = new TreeSet<>();
				List<TestCycleOutputBean>	testCycles		= new LinkedList<>(); 
				
				List<Integer> cycleIds		=	testSuiteReportInputBean.getTestCycleIds();
				if(cycleIds != null && cycleIds.size() > 0){
					for(Integer cycleId : cycleIds){
						TestCycleOutputBean		cycleOutputBean	= testCycleService.getCycle(cycleId);
						if(cycleOutputBean != null  && cycleOutputBean.isActive()){
							testCycles.add(cycleOutputBean);
							uniqueCycles.add(cycleOutputBean);
						}
					}
					Collections.sort(testCycles);
				}else{
					return null;
				}
				
				
				// Runs are filled in before the root suite and unique cycles are attached; an
				// exception here returns null and discards the partly filled bean.
				populateReportData(outputBean,rootTestSuite,testCycles,testSuiteReportInputBean.getUser());
				outputBean.setRootTestSuite(rootTestSuite);
				outputBean.setUniqueCycles(uniqueCycles);
			}catch(InvalidDataException e){
				log.debug(e.getMessage(),e);
				log.error(e.getMessage());
				return null;
			}
				
			return outputBean;
	}
	
	/**
	 * Recursive walk of the suite tree. It does nothing when there are no cycles or the given
	 * suite's child list is null or empty; otherwise it records the suite's own runs and then
	 * visits each child.
	 */
	private void populateReportData(TestSuiteReportOutputBean outputBean,TestSuiteDisplayBean testSuiteDisplayBean, List<TestCycleOutputBean> cycles,ApplicationUser user)throws InvalidDataException{
	
		if(cycles == null || cycles.size() == 0 || testSuiteDisplayBean == null || testSuiteDisplayBean.getTestSuiteComplete() == null){
			return;
		}
		
		populateTestRunDetails(outputBean,testSuiteDisplayBean, cycles,user);
		
		List<TestSuiteOutputBean> subTestSuites = testSuiteDisplayBean.getTestSuiteComplete();
		if(subTestSuites != null && subTestSuites.size() > 0){
			for(TestSuiteOutputBean subTestSuite : subTestSuites){
				// Every child must be a TestSuiteDisplayBean, since the cast throws
				// ClassCastException otherwise.
				TestSuiteDisplayBean workingSubTestSuite = (TestSuiteDisplayBean)subTestSuite;

				// A child with a null child list is filled here, because the recursive call below
				// returns at its guard for it; a child with children is filled by that call's own
				// populateTestRunDetails instead.
				if(workingSubTestSuite.getTestSuiteComplete() == null)
					populateTestRunDetails(outputBean,workingSubTestSuite, cycles,user);
				populateReportData(outputBean,workingSubTestSuite,cycles,user);
			}
		}
		return;
	}
	
	
	/**
	 * For each cycle, fetches this suite's transitive test case members for that cycle and tallies
	 * their first runs by status.
	 */
	private void populateTestRunDetails(TestSuiteReportOutputBean outputBean,TestSuiteDisplayBean workingSubTestSuite, List<TestCycleOutputBean> cycles,ApplicationUser user)throws InvalidDataException{
		for(TestCycleOutputBean cycle : cycles){
			// A fresh display bean per cycle, so the counts set below belong to this suite and
			// cycle only; the same object keys the run in both the suite and the output bean.
			TestCycleDisplayBean testCycleDisplayBean = new TestCycleDisplayBean(cycle);
			
			List<TestSuiteMemberOutputBean> transitiveMembers =  testSuiteService.getTransitiveTestCaseMembers(workingSubTestSuite.getID(), cycle.getID(),user);
			if(transitiveMembers != null && transitiveMembers.size() > 0){
				int passedCount 	= 0;
				int failedCount 	= 0;
				int notTestedCount  = 0;
				int blockedCount	= 0;
				for(TestSuiteMemberOutputBean member : transitiveMembers){
					List<TestRunOutputBean> runs = member.getTestRuns();
					
					if(runs != null && runs.size() > 0){
						// Only the first run in each member's list is recorded and counted; later
						// runs are ignored.
						TestRunOutputBean run = runs.get(0);
	
						workingSubTestSuite.addTestRun(testCycleDisplayBean, run);
						outputBean.addTestRun(testCycleDisplayBean, run);
						
						// Statuses are matched ignoring case, and any other status is still
						// recorded but counted in none of the four totals. Example: Passed,
						// FAILED, passed and Retest give passed 2, failed 1, not tested 0 and
						// blocked 0.
						if(run.getStatus().equalsIgnoreCase("passed")){
							passedCount++; 
						}else if(run.getStatus().equalsIgnoreCase("failed")){
							failedCount++;
						}else if(run.getStatus().equalsIgnoreCase("not tested")){
							notTestedCount++;
						}else if(run.getStatus().equalsIgnoreCase("blocked")){
							blockedCount++;
						}
					}
				}
				// Counts are written only when the cycle has members, so for a cycle without
				// members they are left as the bean was created.
				testCycleDisplayBean.getTestCycleRunStatusCountBean().setPassedCount(passedCount);
				testCycleDisplayBean.getTestCycleRunStatusCountBean().setFailedCount(failedCount);
				testCycleDisplayBean.getTestCycleRunStatusCountBean().setNotTestedCount(notTestedCount);
				testCycleDisplayBean.getTestCycleRunStatusCountBean().setBlockedCount(blockedCount);
			}
		}
	}
	
	private Map<String, Object> getVelocityParamsForReport(TestSuiteReportOutputBean testSuiteReportOutputBean ) 
	{
		// Templates get only the output bean and i18n on top of the default parameters.
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("testSuiteReportOutputBean", testSuiteReportOutputBean);
		velocityParams.put("i18n",i18n);
		return velocityParams;
	}

	
	/**
	 * Turns a subscription's saved filter into report input. Only InvalidDataException is caught,
	 * so a query with too few segments or a non-numeric id ends in a runtime exception. If no
	 * filter is found, the returned bean has none of the fields set here.
	 */
	@Override
	public EmailBodyParam buildBodyParam(Object param) {
		SubscriptionOutputBean subscriptionOutputBean = (SubscriptionOutputBean)param;
		TestSuiteReportInputBean emailBodyParam = new TestSuiteReportInputBean();
		
		try{
			SynapseFilterOutputBean synapseFilter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
			if(synapseFilter != null){
				String filterQuery = synapseFilter.getFilterQuery();	
				log.debug("Test Suite Report filter query:"+filterQuery);
				// Filter query layout: project;testPlan;cycleIds;testSuiteId, each as "name:value"
				String[] filterKeyValues = filterQuery.split(";");	
				String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
				emailBodyParam.setContextPath(baseUrl);
				// Segments are read by position, keeping the piece after the first colon. Example:
				// "project:PRJ;testPlan:TP-1;cycleIds:3,5;testSuiteId:12" gives project PRJ, test
				// plan TP-1, cycles [3, 5] and suite 12.
				emailBodyParam.setProjectKey(filterKeyValues[0].split(":")[1]);
				emailBodyParam.setTestPlanKey(filterKeyValues[1].split(":")[1]);
				List<Integer> cycleIds = new ArrayList<Integer>();
				// A segment such as "cycleIds:" splits into one piece, because String.split drops
				// trailing empty strings, so that case falls back to every cycle of the test plan.
				// If that lookup fails, the list stays empty and getReportOutput later returns
				// null.
				if(filterKeyValues[2].split(":").length == 2){
					String cycleids[] =filterKeyValues[2].split(":")[1].split(","); 
					if(cycleids!=null&&cycleids.length>0){
						for(String id:cycleids)
							cycleIds.add(Integer.valueOf(id)); 
						}
				}else{
					try{
						cycleIds = testCycleService.getCycleIds(emailBodyParam.getTestPlanKey());
					}catch(InvalidDataException e){
						log.debug(e.getMessage(),e);
						log.warn(e.getMessage());
				
					}
				}
				emailBodyParam.setTestCycleIds(cycleIds);
				
				emailBodyParam.setTestSuiteId(Integer.valueOf(filterKeyValues[3].split(":")[1]));
				// The filter's user is stored as a numeric user id. When no user matches, the bean
				// carries no user, and getReportOutput then yields no report data.
				Optional<ApplicationUser> userOptional = userManager.getUserById(Long.valueOf(synapseFilter.getUser()));
				if(userOptional.isPresent())
					emailBodyParam.setUser(userOptional.get());
			}
		}catch(InvalidDataException e){
			log.debug(e.getMessage(),e);
			log.error(e.getMessage());
		}
		
		return emailBodyParam;
	}
	@Override
	public <T extends EmailBodyParam> String getBodyContent(T emailBodyParam) {
		log.debug("getBodyContent starts");
		// The cast holds for beans produced by buildBodyParam.
		TestSuiteReportInputBean testSuiteReportInputBean = (TestSuiteReportInputBean)emailBodyParam;
		String body = handleEmail(testSuiteReportInputBean);
		log.debug("getBodyContent completed");
		return body;
	}
}
