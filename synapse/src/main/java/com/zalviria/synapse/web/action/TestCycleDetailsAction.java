/*
 * Backs the test cycle detail page and its commands as a Jira web action. Request values reach the
 * fields through the public setters before a do* command runs, and the view then reads results
 * back through the getters and the is/has methods. doShow loads the cycle, builds the flat list of
 * run rows, works out previous and next cycle navigation, groups runs per tester and prepares the
 * column picker. The mutating commands (assign, delete, reload, modify) parse comma-separated ids,
 * call the run and suite services, then redirect back to ShowTestCycleRunDetail.jspa with cycleId,
 * tpId and the encoded search text, so the page reloads with the new state. The cycle bean is
 * loaded lazily and cached in testCycleBean, which the permission and status checks share.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.IssueWrapperBean;
import com.zalviria.synapse.bean.StatusLozenge;
import com.zalviria.synapse.bean.TestCycleDisplayBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.bean.TesterExecutionStatisticsBean;
import com.zalviria.synapse.bean.TimeTrackBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.column.config.ColumnConfigComponent;
import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.SynapseIssueBean;
import com.zalviria.synapse.core.column.config.service.ColumnConfigService;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.util.comparator.IssueComparator;
import com.zalviria.synapse.web.panel.TestPlanMemberTreeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds both the request input (ids, selections, view mode) and the output the view renders (rows,
 * statistics, tree roots), so it keeps state for a single request.
 */
public class TestCycleDetailsAction extends JiraWebActionSupport
{
	private static final long serialVersionUID = 1L;
	private final TestCycleService testCycleService;
	private final TestRunService testRunService;
	private final IssueManager issueManager;
	private final TestPlanMemberService testplanMemberService;
	private final PermissionUtil permissionUtil;
	private final DateTimeFormatter dateTimeFormatter;
	private final RendererManager rendererManager;
	private final SynapseConfig synapseConfig;
	private final TestSuiteService testSuiteService;
	private final ColumnConfigService columnConfigService;
	/**
	 * Filled only by doShow in the flat view, with the user's saved column layout or the default
	 * one; stays null in the tree view.
	 */
	private ColumnConfigOutputBean columnConfigOutputBean;
	private Integer cycleId;
	private Long tpId;
	/**
	 * Expected to hold a two-character prefix followed by the numeric run id, e.g. "TR57";
	 * doShowRunDetails strips the first two characters.
	 */
	private String runID;
	private String runStatus;
	private String runTester;
	/**
	 * Built only by doShow in the flat view and only when the cycle and at least one run were
	 * found; otherwise it stays null.
	 */
	private List<TestRunDisplayBean> testCycleMembers;
	private List<Issue> testCycleTestCases;
	private String category;
	private String testRunId;
	private String totalTestCasesCount;
	/**
	 * Comma-separated numeric run ids, read by the assign, delete and reload commands.
	 */
	private String selectedRuns;
	private TestCycleDisplayBean testCycleBean;
	private String searchText ="";
	private String bookMark ="";
	/**
	 * Any non-blank value other than "tree" (compared case-insensitively) makes doShow build the
	 * flat row list; "flat" is the starting value.
	 */
	private String testCycleView = "flat";
	/**
	 * Holds test plan member ids for doModifyTestCycle but test suite member ids for
	 * doModifyTestCycleThruSuites.
	 */
	private String selectedMemberIds;
	private String selectedTestSuiteIds;
	/**
	 * Comma-separated test suite member ids whose runs doModifyTestCycleThruSuites deletes from
	 * the cycle.
	 */
	private String deselectedIds;
	/**
	 * Created empty in the constructor and only exposed through getTimeTrack.
	 */
	TimeTrackBean timeTrack;
	private I18nHelper i18nHelper;
	/**
	 * Keyed by tester display name, or by the localized unassigned label for runs with no tester.
	 */
	private Map<String,TesterExecutionStatisticsBean> testersdata;
	private ConfigService configService;
	private List<AutomationBuildDetailOutputBean> automationOuputBean;
	private List<AutomationAppOutputBean> automationApps;
	private static final Logger log = Logger.getLogger(TestCycleDetailsAction.class);
    /**
     * Built only by doShowAdjustTestCaseTestSuite; null when no suite holds a test case of the
     * plan.
     */
    private Collection<TreeNode> roots;
    private ColumnConfigComponent columnConfigComponent;
    /**
     * Cached by getContextPath from the current request the first time it is asked for.
     */
    private String contextPath;
	
	
	public TestCycleDetailsAction(
			TestCycleService testcycleservice, 
			TestRunService testRunService,
			IssueManager issueManager,
			TestPlanMemberService testplanMemberService,
			PermissionUtil permissionUtil,
			I18nHelper i18nHelper,
			DateTimeFormatter dateTimeFormatter,
			RendererManager rendererManager,
			SynapseConfig synapseConfig,
			ConfigService configService,
			TestSuiteService testSuiteService,
			ColumnConfigService columnConfigService)
	{
		this.testCycleService = testcycleservice;
		this.testRunService = testRunService;
		this.issueManager = issueManager;
		this.testplanMemberService = testplanMemberService;
		this.permissionUtil = permissionUtil;
		this.i18nHelper = i18nHelper;
		this.rendererManager = rendererManager;
		// The formatter is bound to the logged-in user and to the DATE style once, here, so
		// formatDate prints only the date part in that user's locale and zone.
		this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE);
		this.timeTrack = new TimeTrackBean();
		this.synapseConfig = synapseConfig;
		this.configService = configService;
		this.testSuiteService = testSuiteService;
		this.columnConfigService = columnConfigService;
	}	
	
	/**
	 * Resolves a run reference such as "TR57" to a page: the cycle detail page when the run's
	 * cycle belongs to a plan, otherwise the run's test case issue page. Blank, too-short or
	 * unknown references add a localized error message and return ERROR.
	 */
	public String doShowRunDetails()
	{
		log.debug("Executing ShowRunDetails");
		TestCycleOutputBean cycleBean = null;
		// At least three characters are needed so that something remains after the prefix; "TR57"
		// gives "57", while "TR" alone falls to the invalid-reference message.
		if(StringUtils.isNotBlank(runID) &&( runID.length() > 2))
		{
			String runIDSubstring = runID.substring(2,runID.length());
			try
			{
				// A lookup failure is only logged; cycleBean then stays null and the no-record
				// message is shown below.
				cycleBean = testCycleService.getCycleId(runIDSubstring);
			}
			catch (InvalidDataException e)
			{
				log.error(e.getMessage());
				log.debug(e.getMessage(),e);
			}
			log.debug("ShowRunDetails has done");
			if(cycleBean !=null)
			{
				// A tpId of -1 sends the user to the test case page instead of the cycle page; any
				// other value keeps the original runID and bookmark on the cycle page URL.
				if(cycleBean.getTpId() != -1)
				{
					return returnComplete("ShowTestCycleRunDetail.jspa?cycleId=" + cycleBean.getID() + 
							"&runId=" + runID + "&tpId=" + cycleBean.getTpId() +"&bookMark="+bookMark);
				}				
				else
				{
					try
					{
						// The substring is parsed here; a non-numeric suffix raises
						// NumberFormatException, which returns ERROR below.
						TestRunOutputBean runBean = testRunService.getTestRun(Integer.valueOf(runIDSubstring));
						Issue testCase = this.issueManager.getIssueObject(runBean.getTestCaseId());
						if(testCase == null){
							return ERROR;
						}
						// insertContextPath prefixes the web application's context path, giving
						// e.g. "<context>/browse/KEY-1?runId=TR57".
						return returnComplete(insertContextPath("/browse/" + testCase.getKey() + "?runId=TR" + runBean.getID()));
					}
					catch (NumberFormatException e)
					{
						log.debug("Number format exception when run id is formatted " +e.getMessage());
						return ERROR;
					}
					catch (InvalidDataException e)
					{
						log.debug("Invalid data exception when fetching run details " + e.getMessage());
						return ERROR;
					}
				}
			}
			else{
				this.addErrorMessage(this.i18nHelper.getText("synapse.web.panel.cycle.showrundetails.norecord.message", runID));
				return ERROR;
			}			
		}
		else
		{
			this.addErrorMessage(this.i18nHelper.getText("synapse.web.panel.cycle.showrundetails.invalid.message", runID));
			return ERROR;
		}
		
	}
	/**
	 * Prepares everything the detail page shows. Every failure is only logged and SUCCESS is still
	 * returned, so the page renders with whichever fields were set before the failure.
	 */
	public String doShow()
	{
		// Uses the lazy getter; if the cycle cannot be loaded the bean is null and the first
		// dereference below throws, which the catch-all block logs.
		testCycleBean = getTestCycleBean();
		log.debug("Executing show command on Test Cycle Details");
		try
		{
			this.contextPath = getContextPath();
			totalTestCasesCount = String.valueOf(testRunService.getTestRunCount(cycleId));
			Issue testPlan = this.issueManager.getIssueObject(this.testCycleBean.getTpId());
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			
	        // The flat view needs row data and column settings; the tree view skips this block and
	        // loads its data elsewhere.
	        if(StringUtils.isNotBlank(this.testCycleView) && !"tree".equalsIgnoreCase(this.testCycleView))
	        {
	        	// The layout is looked up per user and per project of the test plan under the
	        	// "test-cycle" module, with the module default as fallback.
	        	columnConfigOutputBean = this.columnConfigService.getColumnConfig(user.getId(), testPlan.getProjectId(), "test-cycle");
	        	
	        	if(columnConfigOutputBean == null){
	        		columnConfigOutputBean = this.columnConfigService.getDefaultColumnConfig("test-cycle");
	        	}
	        	TestCycleOutputBean testCycleOutputBean = this.testCycleService.getCycle(cycleId);
	        	List<TestRunOutputBean> testRunOutputBeans = this.testRunService.getTestRunsOfCycle(cycleId, 1, 100);
	        	if(testRunOutputBeans != null && testRunOutputBeans.size() > 0 && testCycleOutputBean != null)
	        	{
	        		testCycleMembers = new ArrayList<TestRunDisplayBean>();
	        		for(TestRunOutputBean testRunBean :testRunOutputBeans)
	        		{
	        			boolean display = true;
	        			// In a Draft cycle, runs whose test case is missing are left out of the
	        			// rows; in any other status they are still shown.
	        			if(testRunBean.getTestCase() == null && "Draft".equals(testCycleOutputBean.getStatus()))
	    	      		{
	        				display = false;
	    	      		}
	         			if(display)
	         			{
	         				TestRunDisplayBean testRunDisplayBean = new TestRunDisplayBean(testRunBean);
	         				// Each row carries its own issue view built from the same column
	         				// configuration, so every row shows the same columns.
	         				SynapseIssueBean synapseIssueBean = new SynapseIssueBean(testRunDisplayBean.getTestCase(), columnConfigOutputBean);
		        			testRunDisplayBean.setSynapseIssueBean(synapseIssueBean);
		        			testCycleMembers.add(testRunDisplayBean);
	         			}
	        		}
	        	}
	        }   
	        
	        // Finds the current cycle among the plan's cycles and records its neighbours; e.g.
	        // with cycle ids [4, 7, 9] and cycleId 7, prev is 4 and next is 9, while for cycle 4
	        // prev stays 0.
	        List<TestCycleOutputBean> testCycles = testCycleService.getCycles(tpId);
	        if(testCycles != null && testCycles.size() > 0){
	            int prevCycleId = 0;
	            int nextCycleId = 0;
	            int index =0;
	            while(index < testCycles.size()){
	                if(testCycles.get(index).getID().intValue() == cycleId.intValue()){
	                    if(index > 0){
	                        prevCycleId = testCycles.get(index -1).getID();
	                    }
	                    if(index < testCycles.size() -1 ){
	                        nextCycleId = testCycles.get(index +1).getID();
	                    }
	                    break;
	                }
	                index ++;
	            }
	            
	            // 0 stands for "no neighbour", so only positive ids are copied to the bean.
	            if(prevCycleId > 0){
	                testCycleBean.setPrevCycleId(prevCycleId);
	            }
	            if(nextCycleId > 0){
	                testCycleBean.setNextCycleId(nextCycleId);
	            }
	        }
	        
			// Statistics are computed from all runs of the cycle, not from the rows built above.
			testersdata = getTesterStatistics(testCycleBean);
			if(testCycleBean.getBuildDetailBean() != null){
				this.setAutomationOuputBean(testCycleBean.getBuildDetailBean());
			}
			List<AutomationAppOutputBean> appOutputBeans =this.configService.getAutomationApps();
			log.debug("appOutputBeans : "+ appOutputBeans);
			this.setAutomationApps(appOutputBeans);
			
			//config column
			columnConfigComponent = new ColumnConfigComponent();
			// The picker widget is tied to this cycle: its id and param1 carry the cycle id,
			// issuekey and summary are locked in, issuetype is excluded and testRunRefresh is the
			// callback.
			columnConfigComponent.setId(String.valueOf(cycleId));
			columnConfigComponent.setName("Test Cycle Cofig " + cycleId);
			columnConfigComponent.setUserId(user.getId());
			columnConfigComponent.setProject(testPlan.getProjectId());
			columnConfigComponent.setModule("test-cycle");
			columnConfigComponent.setCategory("web-page");
			columnConfigComponent.setExcludeFields("issuetype");
			columnConfigComponent.setLockFields("issuekey,summary");
			columnConfigComponent.setCallbackFunction("testRunRefresh");
			columnConfigComponent.setParam1(String.valueOf(cycleId));
			columnConfigComponent.setParam2("1");
			columnConfigComponent.setParam3("1");
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return SUCCESS;
	}
	
	/**
	 * Groups every run of the cycle by tester and sorts each run id into a status bucket,
	 * collecting the keys of linked bugs per tester. A blank tester name goes to the localized
	 * unassigned label; a known user name is shown as the display name, an unknown one as the raw
	 * name.
	 */
	private Map<String, TesterExecutionStatisticsBean> getTesterStatistics(TestCycleDisplayBean testCycleBean){
		List<TestRunOutputBean> testRunBeans = new ArrayList<>();
		try
		{
			testRunBeans.addAll(testRunService.getTestRuns(testCycleBean.getID()));
		}
		catch (InvalidDataException e)
		{
			// On failure the run list stays empty and an empty map is returned.
			e.printStackTrace();
		}
		
		Map<String,TesterExecutionStatisticsBean> statisticsMap = new HashMap<>();
		for(TestRunOutputBean runBean : testRunBeans){
			String testerName = null;
			if(StringUtils.isBlank(runBean.getTesterName())){
				testerName = i18nHelper.getText("synapse.common.label.unassigned");
			} else {
				UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
				ApplicationUser user = userManager.getUserByName(runBean.getTesterName());
				testerName = user != null ? user.getDisplayName() : runBean.getTesterName();
				log.debug("testerName : "+testerName);
			}
			
			// Reuses the tester's bean when one exists, so several runs by the same tester add to
			// one set of buckets.
			TesterExecutionStatisticsBean statisticsBean = statisticsMap.get(testerName);
			if(statisticsBean == null){
				statisticsBean = new TesterExecutionStatisticsBean();
			}
			// Status matching ignores case; any status other than passed, failed, blocked or not
			// tested goes to the not-applicable bucket, e.g. runs "Passed" and "Retest" by one
			// tester give one passed and one not-applicable entry.
			if(runBean.getStatus().equalsIgnoreCase("passed")){
				statisticsBean.getPassedTcs().add(runBean.getID());
			}else if(runBean.getStatus().equalsIgnoreCase("failed")){
				statisticsBean.getFailedTcs().add(runBean.getID());
			}else if(runBean.getStatus().equalsIgnoreCase("blocked")){
				statisticsBean.getBlockedTcs().add(runBean.getID());
			} else if(runBean.getStatus().equalsIgnoreCase("not tested")){
				statisticsBean.getNotTestedTcs().add(runBean.getID());
			} else{
				statisticsBean.getNotApplicableTcs().add(runBean.getID());
			}
			
			if(runBean.getBugs() != null){
				for(IssueWrapperBean wrapperBean : runBean.getBugs()){
					statisticsBean.getBugs().add(wrapperBean.getKey());
				}
			}
			statisticsMap.put(testerName, statisticsBean);
		}
		// Colours are set once per tester bean after grouping, taken from the status enum's
		// lozenges so the chart matches the status badges.
		if(statisticsMap.size() > 0){
			for(TesterExecutionStatisticsBean executionStat : statisticsMap.values()){
				executionStat.setNotTestedColor(TestRunStatusEnum.NOT_TESTED.getLozenge().getColor());
				executionStat.setPassedColor(TestRunStatusEnum.PASSED.getLozenge().getColor());
				executionStat.setFailedColor(TestRunStatusEnum.FAILED.getLozenge().getColor());
				executionStat.setBlockedColor(TestRunStatusEnum.BLOCKED.getLozenge().getColor());
				executionStat.setNaColor(TestRunStatusEnum.NOT_APPLICABLE.getLozenge().getColor());
			}
		}
		return statisticsMap;
	}
	
	
	
	
	/**
	 * Renders wiki markup for a value; when the key matches no issue the render context is null
	 * and the text is rendered without issue context.
	 */
	public String getRenderedContent(String value, String testCaseKey)
	{
		Issue issue = issueManager.getIssueByCurrentKey(testCaseKey);
		JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
		IssueRenderContext issueRenderContext = null;
		if(issue != null){
			issueRenderContext = issue.getIssueRenderContext();
		}
		
		return renderer.render(value, issueRenderContext);
	}
	
	
	/**
	 * Only returns the view; the view fetches its content through getCycleDefectsViewHtml.
	 */
	public String doViewCycleDefects()
	{
		return SUCCESS;
	}	
	/**
	 * Returns INPUT to show the assign form; the assignment itself happens in doAssignRunComplete.
	 */
	public String doAssignRun(){
		log.debug("Assign a tester for the selected Runs:"+ selectedRuns );
		log.debug(this.testCycleView);
		return INPUT;
	}
	
	/**
	 * Assigns runTester to each listed run, then sends one notification for the whole list. Ids
	 * are parsed and assigned one at a time, so a non-numeric id stops the loop: earlier runs stay
	 * assigned and no notification is sent.
	 */
	public String doAssignRunComplete()
	{
		log.debug("Assign a tester for the selected runs : " + selectedRuns + " with tester name : " + runTester);
		try
		{
			if(selectedRuns != null && selectedRuns.length() > 0)
			{
				String[] selectedRunsArr = selectedRuns.split(",");
				List<Integer> selectedRunList = new ArrayList<>();
				for(String selectedRun : selectedRunsArr)
				{
					Integer runId = Integer.parseInt(selectedRun);
					selectedRunList.add(runId);
					testRunService.assignTestRun(runId, runTester, false);
				}
				testRunService.notifyTestRunAssignment(selectedRunList); 
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		
		// The redirect carries the search text (URL-encoded, blank when null), the bookmark and
		// the view mode so the page comes back as the user left it.
		return returnCompleteWithInlineRedirect("ShowTestCycleRunDetail.jspa?cycleId=" + cycleId + "&tpId=" + tpId+"&searchText=" + JiraUrlCodec.encode(StringUtils.defaultString(searchText))+"&bookMark="+bookMark+"&testCycleView="+this.testCycleView);
	}	
	
	/**
	 * Deletes runs one id at a time; a non-numeric id ends the loop, leaving the runs before it
	 * deleted.
	 */
	public String doDeleteRun()
	{
		log.debug("Delete test run :" + selectedRuns);
		try
		{
			if(selectedRuns != null && selectedRuns.length() > 0)
			{
				String[] selectedRunsArr = selectedRuns.split(",");
				for(String selectedRun : selectedRunsArr)
				{
					Integer runId = Integer.parseInt(selectedRun);
					testRunService.deleteTestRun(runId);
				}
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}		
		// This redirect passes neither bookMark nor testCycleView, so the next request starts with
		// their initial values, an empty bookmark and the flat view.
		return returnCompleteWithInlineRedirect("ShowTestCycleRunDetail.jspa?cycleId=" + cycleId + "&tpId=" + tpId+"&searchText=" + JiraUrlCodec.encode(StringUtils.defaultString(searchText)));
	}
	
	/**
	 * Returns INPUT to show the test case picker for the plan.
	 */
	public String doShowAdjustTestCase()
	{
		log.debug("Adjust Test Cases in Cycle against the Testplan:"+tpId+" in cycle:"+cycleId);
		return INPUT;
	}
	
	/**
	 * Makes the cycle's runs match the selected plan members in two phases: first a run is created
	 * for each selected member id, then every run whose test case is not among the selected
	 * members' test cases is deleted. For example, members 3 and 5 mapping to test cases 101 and
	 * 102, with runs for 101, 102 and 103, delete only the run for 103.
	 */
	public String doModifyTestCycle()
	{
		log.debug("Modifying Test Runs in the cycle:" + cycleId);
		log.debug("Received selected member Ids : " + selectedMemberIds);		
		if(selectedMemberIds !=null && selectedMemberIds.trim().length() > 0)
		{
			String[] memberIdArr = selectedMemberIds.split(",");
			for(String memberId : memberIdArr)
			{
				try
				{
					// A bad or unknown member id is logged and skipped so the remaining ids are
					// still processed.
					testRunService.createTestRun(Integer.valueOf(memberId), cycleId, true);
				}
				catch (NumberFormatException | InvalidDataException e)
				{
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
		}
		try
		{
			// Runs are read after the creation phase, so newly created runs are part of the
			// comparison and are kept.
			List<TestRunOutputBean> testRuns = testRunService.getTestRuns(cycleId);
			List<String> memberTCKeys = new ArrayList<>();
			// With an empty selection no keys are collected, so every run whose test case issue
			// still exists is deleted.
			if(selectedMemberIds !=null && selectedMemberIds.trim().length() > 0)
			{
				String[] memberIdArr = selectedMemberIds.split(",");
				for(String memberId : memberIdArr)
				{
					try
					{
						TestPlanMemberOutputBean tpMemberBean  = testplanMemberService.getTestPlanMember(Integer.valueOf(memberId));
						if(tpMemberBean != null)
						{
							// Test case ids are stored as strings so they can be compared with
							// String.valueOf of each run's test case id.
							memberTCKeys.add(String.valueOf(tpMemberBean.getTcId()));
						}
					}
					catch (InvalidDataException e)
					{
						log.error(e.getMessage());
						log.debug(e.getMessage(), e);
					}
				}
			}
			log.debug("Collected Member Testcase keys from selected memberIds:" + memberTCKeys );
			if(testRuns !=null && testRuns.size() > 0)
			{
				for(TestRunOutputBean tRun : testRuns)
				{
					if(!memberTCKeys.contains(String.valueOf(tRun.getTestCaseId())))
					{
						try
						{
							Issue testCase = issueManager.getIssueObject(tRun.getTestCaseId());
							// Runs whose test case issue no longer resolves are kept.
							if(testCase != null)
							{
								testRunService.deleteTestRun(tRun.getID());
							}
						}
						catch (InvalidDataException e)
						{
							log.error(e.getMessage());
							log.debug(e.getMessage(), e);
						}
					}
				}
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}		
		return returnCompleteWithInlineRedirect("ShowTestCycleRunDetail.jspa?cycleId=" + cycleId + "&tpId=" + tpId+"&searchText=" + JiraUrlCodec.encode(StringUtils.defaultString(searchText))+"&bookMark="+bookMark);
	}
	
	/**
	 * Builds the suite tree for picking test cases, with one root per top-level suite that
	 * contains a test case of the plan. Returns ERROR only when the plan issue is missing; other
	 * failures are logged and SUCCESS is returned with roots possibly null.
	 */
	public String doShowAdjustTestCaseTestSuite()
	{
		HttpServletRequest request = ExecutingHttpRequest.get();
		// A LinkedHashMap keeps the roots in the order they were first met while walking the
		// plan's test cases.
		Map<TestSuiteOutputBean, List<TestSuiteMemberOutputBean>> rootTestSuites = new LinkedHashMap<TestSuiteOutputBean, List<TestSuiteMemberOutputBean>>();
		try 
		{
			Issue testPlanIssue = this.issueManager.getIssueObject(tpId);
			if(testPlanIssue == null)
			{
				return ERROR;
			}
			List<Long> testPlanMembers = this.testplanMemberService.getTestCaseIds(tpId);
			if(testPlanMembers != null)
			{
				for(Long memberId : testPlanMembers)
				{
					Issue testCase = this.issueManager.getIssueObject(memberId);
					if(testCase != null)
					{
						List<TestSuiteOutputBean> testSuites = this.testSuiteService.getTestSuitesInTestCase(testCase.getId());
						for(TestSuiteOutputBean testSuite : testSuites)
						{
							TestSuiteMemberOutputBean testSuiteAsMember = testSuiteService.getMemberRepresentation(testSuite.getID());
							// A suite with no member representation is treated as a root itself,
							// and the entry for this test case inside it is added to its list.
							if(testSuiteAsMember == null)
							{
								List<TestSuiteMemberOutputBean> members = testSuite.getTestCaseMembers();
								if(members != null)
								{
									for(TestSuiteMemberOutputBean testCaseMember : members)
									{
										if(testCaseMember.getMemberId().longValue() == testCase.getId().longValue())
										{
											if(rootTestSuites.get(testSuite) == null)
											{
												List<TestSuiteMemberOutputBean> testCasemembers = new ArrayList<TestSuiteMemberOutputBean>();
												rootTestSuites.put(testSuite, testCasemembers);
											}
											rootTestSuites.get(testSuite).add(testCaseMember);
										}
									}
								}
							}
							else
							{
								// A nested suite is grouped under its root, and only its level-1
								// ancestor is added beneath that root.
								TestSuiteOutputBean rootTestSuite = testSuiteService.getRootTestSuite(testSuiteAsMember.getID());
								if(rootTestSuites.get(rootTestSuite) == null)
								{
									List<TestSuiteMemberOutputBean> members = new ArrayList<TestSuiteMemberOutputBean>();
									rootTestSuites.put(rootTestSuite, members);
								}
								//traverse through the path of suite membership and validate if level 1 suite is already a child for the root suite
								String rootPath = this.testSuiteService.getRootPath(testSuite.getID());
								if(StringUtils.isNotBlank(rootPath))
								{
									// The root path lists suite ids joined by "->"; element 1 is
									// the child of the root, e.g. "4->9->12" adds suite 9 under
									// root 4.
									String[] subTestSuiteIds = rootPath.split("->");
									if(subTestSuiteIds != null && subTestSuiteIds.length >= 2)
									{
										TestSuiteOutputBean level1TestSuite = this.testSuiteService.getTestSuite(Integer.valueOf(subTestSuiteIds[1]));
										TestSuiteMemberOutputBean level1Member = this.testSuiteService.getMemberRepresentation(level1TestSuite.getID());
										// Several test cases can lead to the same level-1 suite,
										// so it is added only when the list does not already
										// contain it.
										if(!rootTestSuites.get(rootTestSuite).contains(level1Member)){
											rootTestSuites.get(rootTestSuite).add(level1Member);
										}
									}
								}
							}
						}
					}
				}
				if(rootTestSuites != null && rootTestSuites.size() > 0)
				{
					roots = new ArrayList<TreeNode>();
					for(TestSuiteOutputBean rootTestSuite: rootTestSuites.keySet())
					{
						 // Each root becomes a tree at level 0 in "select" mode, named after the
						 // root suite id and carrying the cycle id for the picker.
						 TreeNode root = TestPlanMemberTreeHelper.createRoot("synapse-tree-test-suite-picker-"+rootTestSuite.getID(), "grouped-leaves", "test-plan", rootTestSuite, request.getContextPath(), Integer.valueOf("0"), synapseConfig, i18nHelper,"select", String.valueOf(this.cycleId));
						 ((TreeRoot) root).setShowName(true);
						 ((TreeRoot) root).setShowCaption(false);
						 ((TreeRoot) root).setFontLarge(false);
						 ((TreeRoot) root).setFontBold(true);
						 ((TreeRoot) root).setKey4(String.valueOf(testPlanIssue.getKey()));
						 List<TestSuiteMemberOutputBean> members = rootTestSuites.get(rootTestSuite);
						 if(members != null && members.size() > 0)
						 {
							 // Members are sorted by their natural ordering so the tree shows them
							 // in a stable order.
							 Collections.sort(members);
							 for(TestSuiteMemberOutputBean member : members)
							 {
								 // Suite members become sub-nodes only when they hold at least one
								 // plan member transitively; test case members become leaves.
								 if(member.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue()))
								 {
									int memberCount = this.testSuiteService.getTestSuiteMembersCountOfPlanTransitive(member.getTestSuiteRepresenation().getID(), testPlanIssue.getId());
									if(memberCount > 0)
									{
										TreeNode subNode = TestPlanMemberTreeHelper.createNode(root.getTreeName(), "grouped-leaves", "test-plan", root, member, request.getContextPath(), 1, synapseConfig, i18nHelper,"select", memberCount, String.valueOf(this.cycleId));
										subNode.setCssClass("test-cycle-suite");
										subNode.setKey4(String.valueOf(testPlanIssue.getKey()));
										root.addTreeItem(subNode);
									}
									
								 }
								 else
								 {
									 TreeLeaf leaf = TestPlanMemberTreeHelper.createLeaf(root.getTreeName(), "grouped-leaves", "test-plan", root, member, request.getContextPath(), 1, synapseConfig, i18nHelper,"select");
									 leaf.setCssClass("test-cycle-run");
									 leaf.setKey4(String.valueOf(testPlanIssue.getKey()));
									 root.addTreeItem(leaf);
								 }
							 }
						 }
						 roots.add(root);
					}
					
				}
			}
		} 
		catch (InvalidDataException e)
		{
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return SUCCESS;
	}
	
	/**
	 * Changes the cycle's runs from a suite-based selection in three phases: runs are added for
	 * all plan members found under each selected suite, then for each individually selected suite
	 * member, and finally runs for deselected members are deleted. A run is only created when the
	 * cycle has none for that test case, so repeated selections create no duplicates.
	 */
	public String doModifyTestCycleThruSuites()
	{
		log.debug("Modifying Test Runs in the cycle:" + cycleId);
		log.debug("Received selected member Ids : " + selectedMemberIds);
		log.debug("Received selected suite Ids : " + selectedTestSuiteIds);
		 
		if(StringUtils.isNotBlank(selectedTestSuiteIds))
		{
			String[] testSuiteIds = selectedTestSuiteIds.split(",");
			if(testSuiteIds != null && testSuiteIds.length > 0)
			{
				for(String suiteId : testSuiteIds)
				{
					try
					{
						// Collects every member of the suite and its sub-suites that belongs to
						// the plan.
						Collection<TestSuiteMemberOutputBean> planSuiteMembers = this.testSuiteService.getTestSuiteMembersOfPlanTransitive(Integer.valueOf(suiteId), tpId);
						if(planSuiteMembers != null && planSuiteMembers.size() > 0)
						{
							for(TestSuiteMemberOutputBean memberBean : planSuiteMembers)
							{
								if(memberBean != null)
								{
									// Member ids are test case ids here, so this lookup finds an
									// existing run for that test case in this cycle.
									TestRunOutputBean testRunBean = this.testRunService.getTestRun(cycleId, memberBean.getMemberId());
									if(testRunBean == null)
									{
										// createTestRun takes a test plan member id, so the test
										// case is mapped back to its plan member first; test cases
										// not in the plan are skipped.
										TestPlanMemberOutputBean testPlanMemberOutputBean = this.testplanMemberService.getTestPlanMember(tpId, memberBean.getMemberId());
										if(testPlanMemberOutputBean != null)
										{
											this.testRunService.createTestRun(testPlanMemberOutputBean.getID(),cycleId,true);
										}
									}
								}
							}
						}
					}
					catch (NumberFormatException | InvalidDataException e)
					{
						log.error(e.getMessage());
						log.debug(e.getMessage(), e);
					}
				}
			}
		}
		if(StringUtils.isNotBlank(selectedMemberIds))
		{
			String[] memberIdArr = selectedMemberIds.split(",");
			for(String member : memberIdArr)
			{
				try
				{
					// Blank entries, e.g. from "5,,7", are skipped instead of failing to parse.
					if(StringUtils.isNotBlank(member))
					{
						Integer memberId =Integer.valueOf(member) ;
						TestSuiteMemberOutputBean memberBean = testSuiteService.getMember(memberId);
						if(memberBean != null)
						{
							TestRunOutputBean testRunBean = this.testRunService.getTestRun(cycleId, memberBean.getMemberId());
							if(testRunBean == null)
							{
								TestPlanMemberOutputBean testPlanMemberOutputBean = this.testplanMemberService.getTestPlanMember(tpId, memberBean.getMemberId());
								if(testPlanMemberOutputBean != null)
								{
									this.testRunService.createTestRun(testPlanMemberOutputBean.getID(),cycleId,true);
								}
							}
						}
					}
				}
				catch (NumberFormatException | InvalidDataException e)
				{
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
		}
		try
		{
			List<TestRunOutputBean> testRuns = testRunService.getTestRuns(cycleId);
			List<String> deselectedMemberIds = new ArrayList<>();
			if(deselectedIds !=null && deselectedIds.trim().length() > 0)
			{
				String[] memberIdArr = deselectedIds.split(",");
				for(String member : memberIdArr)
				{
					if(StringUtils.isNotBlank(member))
					{
						try
						{
							// Suite member ids are turned into test case ids so they can be
							// matched against the runs' test case ids.
							TestSuiteMemberOutputBean suiteMember = this.testSuiteService.getMember(Integer.valueOf(member));
							if(suiteMember != null){
								deselectedMemberIds.add(String.valueOf(suiteMember.getMemberId())); 
							}
						}
						catch (InvalidDataException e)
						{
							log.error(e.getMessage());
							log.debug(e.getMessage(), e);
						}
					}
				}
			}
			// Runs are only deleted when something was deselected; unlike doModifyTestCycle,
			// unselected runs are otherwise left alone. For example, deselected suite member 20
			// with test case 101 removes the run for 101.
			if(StringUtils.isNotBlank(deselectedIds))
			{
				log.debug("Collected Member Testcase keys from selected memberIds:" + deselectedMemberIds);
				if(testRuns !=null && testRuns.size() > 0)
				{
					for(TestRunOutputBean tRun : testRuns)
					{
						if(deselectedMemberIds.contains(String.valueOf(tRun.getTestCaseId())))
						{
							try
							{
								testRunService.deleteTestRun(tRun.getID());
							}
							catch (InvalidDataException e)
							{
								log.error(e.getMessage());
								log.debug(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);		}		
		return returnCompleteWithInlineRedirect("ShowTestCycleRunDetail.jspa?cycleId=" + cycleId + "&tpId=" + tpId+"&searchText=" + JiraUrlCodec.encode(StringUtils.defaultString(searchText))+"&bookMark="+bookMark);
	}
	
	/**
	 * Parses every id before calling the service once with the whole list, so a non-numeric id
	 * aborts before any run is reloaded.
	 */
	public String doReloadTestRuns()
	{
		log.debug("Reload selected runs : " + selectedRuns);
		try
		{
			if(selectedRuns != null && selectedRuns.length() > 0)
			{
				String[] selectedRunsArr = selectedRuns.split(",");
				List<Integer> selectedRunList = new ArrayList<>();
				for(String selectedRun : selectedRunsArr)
				{
					Integer runId = Integer.parseInt(selectedRun);
					selectedRunList.add(runId);
				}
				testRunService.reloadTestRuns(selectedRunList);
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		
		return returnCompleteWithInlineRedirect("ShowTestCycleRunDetail.jspa?cycleId=" + cycleId + "&tpId=" + tpId+"&searchText=" + JiraUrlCodec.encode(StringUtils.defaultString(searchText))+"&bookMark="+bookMark+"&testCycleView="+this.testCycleView);
	}
	
	/**
	 * Returns an empty list when the service fails.
	 */
	public List<TestPlanMemberOutputBean> getTestPlanMembers()
	{
		log.debug("Retrieving test plan members");
		List<TestPlanMemberOutputBean> tpMembers = new ArrayList<>();
		try
		{
			tpMembers = testplanMemberService.getTestPlanMembers(tpId);
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return tpMembers;
	}
	
	/**
	 * Lists the test case id of every run in the cycle, or an empty list on failure.
	 */
	public List<Long> getTestRunIssueIds()
	{
		log.debug("Retrieving Test Case Keys of the test run in cycle:"+ cycleId);
		List<Long> testRunIssueIds = new ArrayList<>();
		try
		{
			List<TestRunOutputBean> testRuns = testRunService.getTestRuns(cycleId);
			if(testRuns !=null && testRuns.size() > 0)
			{
				for(TestRunOutputBean testRun : testRuns)
				{
					testRunIssueIds.add(testRun.getTestCaseId());
				}
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return testRunIssueIds;
	}
	
	/**
	 * Builds the defect list HTML for a whole cycle (category "cycle") or for one run (category
	 * "testRun" with testRunId). Any other category, a missing run id or a failure leaves the list
	 * null, and that null is passed to the helper.
	 */
	public String getCycleDefectsViewHtml()
	{
		List<Issue> issues = null;
		try
		{
			if(StringUtils.isNotBlank(category)) 
			{
				switch (category) 
				{
					case "cycle":
						log.debug("Cycle Id : " + cycleId);
						issues = testCycleService.getDefects(cycleId);
						break;
					case "testRun":
						if(StringUtils.isNotBlank(testRunId)) 
						{
							TestRunOutputBean testRunBean=testRunService.getTestRun(Integer.valueOf(testRunId));
							issues =testRunBean.getDefects();
						}
						break;
				}
			}
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		
		if(issues !=null)
		{
			// Defects are sorted with IssueComparator before rendering, so the output order does
			// not depend on the service's order.
			Collections.sort(issues, new IssueComparator());	
		}
		
		IssueViewHelper helper = new IssueViewHelper();
		return helper.getHtml(issues);
	}
	 
	public List<StatusLozenge> getAllStatuses()
	{
	    return StatusLozenge.getAllStatuses();
	}
	
	public Issue getTestPlan()
	{
		return this.issueManager.getIssueObject(tpId);
	}
	/**
	 * Falls back to an empty statistics bean so the view always gets an object.
	 */
	public DefectStatBean getDefectStat()
	{
		try
		{
			return this.testCycleService.getDefectStat(cycleId);
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		return new DefectStatBean();
	}
	// getters and setters
	
	
	public Integer getCycleId()
	{
		return cycleId;
	}
	
	public void setCycleId(Integer cycleId)
	{
		this.cycleId = cycleId;
	}
	
	public Long getTpId()
	{
		return tpId;
	}
	
	public void setTpId(Long tpId)
	{
		this.tpId = tpId;
	}
	
	public TestCycleService getTestCycleService()
	{
		return testCycleService;
	}
	/**
	 * Loads the cycle on first use and caches it; when loading fails the field stays null, so the
	 * next call tries again.
	 */
	public TestCycleDisplayBean getTestCycleBean()
	{
		if(testCycleBean == null)
		{
			testCycleBean = getCycleBean();
		}
		return testCycleBean;
	}
	
	private TestCycleDisplayBean getCycleBean()
	{
		try
		{
			return new TestCycleDisplayBean(testCycleService.getCycle(cycleId));
		}
		catch (InvalidDataException e)
		{
			return null;
		}
	}
	
	public List<TestRunDisplayBean> getTestCycleMembers()
	{
		return testCycleMembers;
	}
	
	/**
	 * True when the cycle already has runs or, failing that, when the test plan has members; e.g.
	 * 0 runs and 3 plan members gives true, while 0 and 0 gives false.
	 */
	public boolean hasCycleMembers()
	{
		int count = 0;
		try
		{
			count = testRunService.getTestRunCount(cycleId);
			if(count == 0)
			{
				Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(tpId);
				if(testPlan != null)
				{
					try {
						
						List<TestPlanMemberOutputBean> members = testplanMemberService.getTestPlanMembers(testPlan);
						if(members != null){
							count = members.size();
						}
					} catch (InvalidDataException e) {
						log.debug(e.getMessage(), e);
						log.error(e.getMessage());
					}
					
				}
			}
			
		} catch (InvalidDataException e) 
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
		if (count > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Any failure, including a missing plan, counts as having no members.
	 */
	public boolean hasPlanMembers()
	{
		log.debug("Checking if testplan has plan members with test plan id:" + tpId);
		try
		{
			Issue testPlan = this.issueManager.getIssueObject(tpId);
			int tpCount = testplanMemberService.getTestPlanMembersCount(testPlan);
			if(tpCount <= 0)
			{
				return false;
			}
			else return true;
		}
		catch (InvalidDataException e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			return false;
		}
		catch (Exception e)
		{
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			return false;
		}
		
	}
	
	public String getRunStatus()
	{
		return runStatus;
	}
	
	public boolean hasExecutePermission()
	{
		return this.permissionUtil.hasSynapsePermission(getTestPlan().getProjectObject(), SynapsePermission.EXECUTE_TESTRUNS);
	}
	public boolean hasManagePermission()
	{
		return this.permissionUtil.hasSynapsePermission(getTestPlan().getProjectObject(), SynapsePermission.MANAGE_TESTPLANS);
	}
	
	/**
	 * Read-only when the license is invalid, the test plan is resolved, or the user cannot edit
	 * the plan.
	 */
	public boolean isReadOnly() 
	{
		return !PluginUtil.hasValidLicense() || isTestPlanResolved() || (!permissionUtil.hasEditPermission(getTestPlan()));
	}
	
	/**
	 * Unlike isReadOnly, this ignores edit permission and instead requires execute permission and
	 * a cycle that is neither Completed nor Aborted.
	 */
	public boolean isExecutable(){
		boolean isReadOnly = !PluginUtil.hasValidLicense() || isTestPlanResolved();
		boolean isCycleReadOnly = isCycleReadOnly();
		boolean hasExecutePermission = this.hasExecutePermission();
		
		return !isReadOnly && !isCycleReadOnly && hasExecutePermission;
	}
	public boolean isDraft()
	{
		TestCycleDisplayBean testCycleDisplayBean = getTestCycleBean();
		if(testCycleDisplayBean != null){
			return "Draft".equals(testCycleDisplayBean.getStatus());
		}
		return false;
	}
	
	
	/**
	 * Any non-null resolution counts as resolved, whatever its value.
	 */
	private boolean isTestPlanResolved()
	{
		return getTestPlan().getResolution() != null;
	}

	/**
	 * Only the Completed and Aborted statuses lock the cycle; a missing cycle counts as editable.
	 */
	public boolean isCycleReadOnly()
	{
		TestCycleDisplayBean testCycleDisplayBean = getTestCycleBean();
		if(testCycleDisplayBean != null){
			return "Completed".equals(testCycleDisplayBean.getStatus()) || "Aborted".equals(testCycleDisplayBean.getStatus());
		}
		return false;
	}
	
	/**
	 * Cuts text longer than the limit and adds " ..."; e.g. "abcdefgh" with 5 gives "abcde ...",
	 * while blank text or text within the limit is returned unchanged.
	 */
	public String truncateString(String sourceString, int lengthToDispay)
	{
		if(StringUtils.isNotBlank(sourceString) && (sourceString.length() > lengthToDispay))
		{
			if(lengthToDispay > sourceString.length())
			{
				return sourceString.substring(0, lengthToDispay);
			}
			return sourceString.substring(0, lengthToDispay)+ " ...";
		}
		return sourceString;
	}
	
	public Issue getIssueObject(Long issueId)
	{
		return this.issueManager.getIssueObject(issueId);
	}
	
	/**
	 * Uses the date-only formatter set up in the constructor.
	 */
	public String formatDate(Date date)
	{
		return this.dateTimeFormatter.format(date);
	}
	public void setRunStatus(String runStatus)
	{
		this.runStatus = runStatus;
	}
	public String getRunTester()
	{
		return runTester;
	}
	public void setRunTester(String runTester)
	{
		this.runTester = runTester;
	}
	
	/**
	 * Status names come from the enum so the view compares against the same values the services
	 * use.
	 */
	public String getPassed()
	{
		return TestRunStatusEnum.PASSED.getName();
	}
	public String getFailed()
	{
		return TestRunStatusEnum.FAILED.getName();
	}
	public String getBlocked()
	{
		return TestRunStatusEnum.BLOCKED.getName();
	}
	public String getNa()
	{
		return TestRunStatusEnum.NOT_APPLICABLE.getName();
	}
	public String getNotTested()
	{
		return TestRunStatusEnum.NOT_TESTED.getName();
	}
	
	public List<Issue> getTestCycleTestCases()
	{
		return testCycleTestCases;
	}
	public void setTestCycleTestCases(List<Issue> testCycleTestCases)
	{
		this.testCycleTestCases = testCycleTestCases;
	}
	public String getCategory()
	{
		return category;
	}
	public void setCategory(String category)
	{
		this.category = category;
	}
	public String getTestRunId()
	{
		return testRunId;
	}
	public void setTestRunId(String testRunId)
	{
		this.testRunId = testRunId;
	}
	public String getSelectedRuns()
	{
		return selectedRuns;
	}
	public void setSelectedRuns(String selectedRuns)
	{
		this.selectedRuns = selectedRuns;
	}
	public String getSearchText()
	{
		return searchText;
	}
	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}
	public String getRunID()
	{
		return runID;
	}
	public void setRunID(String runID)
	{
		this.runID = runID;
	}
	public String getSelectedMemberIds()
	{
		return selectedMemberIds;
	}
	public void setSelectedMemberIds(String selectedMemberIds)
	{
		this.selectedMemberIds = selectedMemberIds;
	}
	public TimeTrackBean getTimeTrack(){
		return timeTrack;
	}
	
	/**
	 * Read from Jira's application properties on each call.
	 */
	public String getBaseUrl()
    {       
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }
	public String getBookMark()
	{
		return bookMark;
	}

	public void setBookMark(String bookMark)
	{
		this.bookMark = bookMark;
	}
	
	public ApplicationUser getUser()
	{
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}
	
	public boolean isTimeTrackingEnabled()
	{
		return synapseConfig.isTimeTrackingEnabled();
	}
	public Map<String, TesterExecutionStatisticsBean> getTestersdata()
	{
		return testersdata;
	}
	public void setTestersdata(Map<String, TesterExecutionStatisticsBean> testersdata)
	{
		this.testersdata = testersdata;
	}

    public String getTotalTestCasesCount() {
        return totalTestCasesCount;
    }

    public void setTotalTestCasesCount(String totalTestCasesCount) {
        this.totalTestCasesCount = totalTestCasesCount;
    }

	public List<AutomationAppOutputBean> getAutomationApps() {
		return automationApps;
	}

	public void setAutomationApps(List<AutomationAppOutputBean> automationApps) {
		this.automationApps = automationApps;
	}

	public List<AutomationBuildDetailOutputBean> getAutomationOuputBean() {
		return automationOuputBean;
	}

	public void setAutomationOuputBean(List<AutomationBuildDetailOutputBean> automationOuputBean) {
		this.automationOuputBean = automationOuputBean;
	}

	public String getTestCycleView() {
		return testCycleView;
	}

	public void setTestCycleView(String testCycleView) {
		this.testCycleView = testCycleView;
	}

	public Collection<TreeNode> getRoots() {
		return roots;
	}
	

	public String getSelectedTestSuiteIds() {
		return selectedTestSuiteIds;
	}
	

	public void setSelectedTestSuiteIds(String selectedTestSuiteIds) {
		this.selectedTestSuiteIds = selectedTestSuiteIds;
	}
	

	public String getDeselectedIds() {
		return deselectedIds;
	}
	

	public void setDeselectedIds(String deselectedIds) {
		this.deselectedIds = deselectedIds;
	}
	
	public ColumnConfigComponent getColumnConfigComponent() {
		return columnConfigComponent;
	}
	
	public ColumnConfigOutputBean getColumnConfigOutputBean(){
		return columnConfigOutputBean;
	}
	
	/**
	 * The value is read from the current HTTP request only once per action and then reused.
	 */
	public String getContextPath(){
		if(StringUtils.isBlank(this.contextPath)){
			final HttpServletRequest request = ExecutingHttpRequest.get();
			contextPath = request.getContextPath();
		}
		return contextPath;
	}
}
