/*
 * Builds the HTML for the ad hoc test run report, either as a subscription e-mail body or for a
 * direct call. buildBodyParam reads a subscription's stored filter into an
 * AdhocRunReportInputBean. getBodyContent passes that bean to getReportData, which loads ad hoc
 * runs, groups them by test case key and picks the test case issues, then hands the result to
 * getHtml to render a Velocity template. The template receives this helper as "this", so it can
 * call getIssue, formatTime, getDefectKeys and getComponents while rendering.
 */
package com.zalviria.synapse.report.adhoc;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.email.EmailBodyBuilder;
import com.zalviria.synapse.email.EmailBodyParam;
import com.zalviria.synapse.service.TestRunService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AdhocRunReportHelper extends EmailBodyBuilder{

    private static final Logger log = Logger.getLogger(AdhocRunReportHelper.class);
    private static final String ADHOC_RUN_REPORT_VIEW = "/templates/web/action/report/adhoctestrun/adhoctestrun-report-report.vm";
	
	private final I18nHelper i18n;
    private final IssueManager issueManager;
    /**
     * Taken from ComponentAccessor when the object is built rather than passed in, and handed to
     * the template as "fieldManager".
     */
    private final FieldManager fieldManager = ComponentAccessor.getFieldManager();
    private final DateTimeFormatter dateTimeFormatter;
    private final TestRunService testRunService;
    private final JqlQueryParser jqlQueryParser;
    private final SearchService searchService;
    private final SynapseConfig synapseConfig;
    /**
     * Set only by the eight-argument constructor; buildBodyParam reads both this and userManager,
     * so subscription use needs that constructor.
     */
    private SynapseFilterService synapseFilterService;
    private UserManager userManager;

    /**
     * Leaves synapseFilterService and userManager null, which is enough for getReportData, getHtml
     * and getBodyContent but not for buildBodyParam.
     */
    public AdhocRunReportHelper(DateTimeFormatter dateTimeFormatter,
            TestRunService testRunService, I18nHelper i18nHelper,JqlQueryParser jqlQueryParser,
            SearchService searchService, SynapseConfig synapseConfig){
        this.issueManager = ComponentAccessor.getIssueManager();
        this.dateTimeFormatter = dateTimeFormatter;
        this.testRunService = testRunService;
        this.i18n = i18nHelper;
        this.jqlQueryParser = jqlQueryParser;
        this.searchService = searchService;
        this.synapseConfig =  synapseConfig;
    }
	
    public AdhocRunReportHelper(DateTimeFormatter dateTimeFormatter,
            TestRunService testRunService, I18nHelper i18nHelper,JqlQueryParser jqlQueryParser,
            SearchService searchService, SynapseConfig synapseConfig, SynapseFilterService synapseFilterService, UserManager userManager){
        this.issueManager = ComponentAccessor.getIssueManager();
        this.dateTimeFormatter = dateTimeFormatter;
        this.i18n = i18nHelper;
        this.testRunService = testRunService;
        this.jqlQueryParser = jqlQueryParser;
        this.searchService = searchService;
        this.synapseConfig =  synapseConfig;
        this.synapseFilterService = synapseFilterService;
        this.userManager = userManager;
    }

    // traversing the bean values and constructing the html for the report
	public String getHtml(AdhocRunReportOutputBean adhocRunReportOutputBean) {
		log.debug("Constructing Html");
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory()
				.getDefaultVelocityParams();
		velocityParams.put("tcTestRunMap", adhocRunReportOutputBean.getTcTestRunMap());
		velocityParams.put("jql", adhocRunReportOutputBean.getJql());
		velocityParams.put("tcIssues", adhocRunReportOutputBean.getTcIssues());
		// Exposes this helper to the template so it can look up issues and format values while
		// looping over the runs.
		velocityParams.put("this", this);
        velocityParams.put("startDate", adhocRunReportOutputBean.getStartDate());
        velocityParams.put("endDate", adhocRunReportOutputBean.getEndDate());
        velocityParams.put("executionType", adhocRunReportOutputBean.getExecutionType());
        velocityParams.put("i18n", this.i18n);
        velocityParams.put("fieldManager", this.fieldManager);
        velocityParams.put("isExcelReport", adhocRunReportOutputBean.isExcelReport());
        velocityParams.put("timeTrackingEnabled", adhocRunReportOutputBean.isTimeTrackingEnabled());
        velocityParams.put("baseUrl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
		
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", ADHOC_RUN_REPORT_VIEW, null,
				velocityParams);
         
		log.debug("Returning html : " + html);
		return html;
	}
    		
	public Issue getIssue(Long issueId) {
		return this.issueManager.getIssueObject(issueId);
	}
	
    /**
     * A null timestamp gives an empty string; otherwise the value is shown in the COMPLETE style
     * for the logged-in user.
     */
    public String formatTime(Timestamp timeStamp){
        if(timeStamp != null){
            return dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(toDate(timeStamp));
        }
        return "";
    }
	
    /**
     * Keeps millisecond precision and drops any finer nanoseconds; a null argument throws a
     * NullPointerException.
     */
    public static Date toDate(Timestamp timestamp){
        long milliseconds = timestamp.getTime();
        return new Date(milliseconds);
    }

    /**
     * Drops the first and last characters and every space, so "[A-1, B-2]" becomes "A-1,B-2"; null
     * or whitespace-only input gives "".
     */
    public String getDefectKeys(String rawKeys){
        if (rawKeys != null && rawKeys.trim().length() > 0) {
            return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
        }
        return "";
    }

    /**
     * Joins component names with commas and no spaces, so components A and B give "A,B", and an
     * issue with no components gives "".
     */
    public String getComponents(Issue issue) {
        String componentString = "";
        for(ProjectComponent proj: issue.getComponents()){
            if(componentString == ""){
                componentString += proj.getName();
            }
            else{
                componentString += "," + proj.getName();
            }
        }
        return componentString;
    }

	@Override
	public EmailBodyParam buildBodyParam(Object param) {
		AdhocRunReportInputBean emailBodyParam = new AdhocRunReportInputBean();
        SubscriptionOutputBean subscriptionOutputBean = (SubscriptionOutputBean)param;
        String filterQuery;
        try{
            SynapseFilterOutputBean synapseFilter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
            if(synapseFilter != null){
                filterQuery = synapseFilter.getFilterQuery();
                log.debug("Adhoc Run Report filter query:" + filterQuery);
                String filterKeyValues[] = filterQuery.split(";:;");
                if(filterKeyValues[0].split(":").length == 2){
                    emailBodyParam.setExecutionType(filterKeyValues[0].split(":")[1]);
                }
                if(filterKeyValues[1].split(":").length == 2){
                    emailBodyParam.setStartDate(filterKeyValues[1].split(":")[1]);
                }
                if(filterKeyValues[2].split(":").length == 2){
                    emailBodyParam.setEndDate(filterKeyValues[2].split(":")[1]);
                }
                if(filterKeyValues[3].split(":").length == 2){
                    emailBodyParam.setJqlText(filterKeyValues[3].split(":")[1]);
                }
                if(filterKeyValues[4].split(":").length == 2){
                    emailBodyParam.setProjectKey(filterKeyValues[4].split(":")[1]);
                }
                // The filter's user value is parsed as a Long; if no user has that id, the bean's
                // user stays null.
                Optional<ApplicationUser> userOptional = userManager.getUserById(Long.valueOf(synapseFilter.getUser()));
                if(userOptional.isPresent()){
                    emailBodyParam.setUser(userOptional.get());
                }
                emailBodyParam.setExcelReport(false);
                emailBodyParam.setTimeTrackingEnabled(synapseConfig.isTimeTrackingEnabled());
            }
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }		
		
		return emailBodyParam;
	}

	@Override
	public <T extends EmailBodyParam> String getBodyContent(T emailBodyParam) {
        AdhocRunReportInputBean adhocRunReportInputBean = (AdhocRunReportInputBean)emailBodyParam;
		AdhocRunReportOutputBean adhocRunReportOutputBean = getReportData(adhocRunReportInputBean);
		return getHtml(adhocRunReportOutputBean);
	}

	/**
	 * Copies the criteria into a new output bean, loads ad hoc runs by date range and groups them
	 * by test case key. When JQL is given, the issue list comes from a search; otherwise it comes
	 * from the project key. With no runs, or on an early return, the map and issue list stay null.
	 */
	public AdhocRunReportOutputBean getReportData(AdhocRunReportInputBean adhocRunReportInputBean) {
        AdhocRunReportOutputBean outputBean = new AdhocRunReportOutputBean(); 
        outputBean.setContextPath(adhocRunReportInputBean.getContextPath());
        String projectKey = adhocRunReportInputBean.getProjectKey();
        outputBean.setProjectKey(projectKey);
        String executionType = adhocRunReportInputBean.getExecutionType();
        outputBean.setExecutionType(executionType);
        String startDate = adhocRunReportInputBean.getStartDate();
        outputBean.setStartDate(startDate);
        String endDate = adhocRunReportInputBean.getEndDate();
        outputBean.setEndDate(endDate);
        // Blank JQL becomes null, so the check further down takes the branch without a search.
        String jql = null;
        if(StringUtils.isNotBlank(adhocRunReportInputBean.getJqlText()))
        	jql = adhocRunReportInputBean.getJqlText();
        outputBean.setJql(jql);
        outputBean.setContextUser(adhocRunReportInputBean.getUser());
        outputBean.setExcelReport(adhocRunReportInputBean.isExcelReport());
        outputBean.setTimeTrackingEnabled(adhocRunReportInputBean.isTimeTrackingEnabled());
        Map<String, List<TestRunOutputBean>> tcTestRunMap = new HashMap<String, List<TestRunOutputBean>>();
        List<Issue> tcIssues = new ArrayList<Issue>();
        List<TestRunOutputBean> testRunBeans = null;
        try {
			// A blank start date loads every ad hoc run. Otherwise both dates go through
			// getTimeStamp, and a parse failure, for example an empty end date, leaves
			// testRunBeans null, so the report is empty.
			if(StringUtils.isBlank(startDate)){
				testRunBeans = testRunService.getAllAdhocTestRuns();
			}else{
				try {
					testRunBeans = testRunService.getAdhocTestRunsBetweenRange(getTimeStamp(startDate), getTimeStamp(endDate));
				} catch (ParseException e1) {
					log.debug("Date parse exception : "+e1.getMessage());
				}
			}
			if(testRunBeans != null) log.debug("Adhoc runs : "+testRunBeans.size());	
		} catch (InvalidDataException e1) {
			log.debug("Invalid data exception : "+e1.getMessage());
		}
        if(StringUtils.isNotBlank(jql)) {
            Query jqlQuery = null;
            try {
                jqlQuery = jqlQueryParser.parseQuery(jql);
            } catch (JqlParseException e) {
                log.debug("Error while parsing the jql search query : "+e.getMessage());
                // A JQL that fails to parse returns only the copied criteria, with no run map or
                // issues.
                return outputBean;
            }
            JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder(jqlQuery);
            List<TestRunOutputBean> tmpRunBean = null;
			if(testRunBeans != null && testRunBeans.size() > 0) {
				// Extends the user's query to "(user JQL) AND project = key AND (issue = ... OR
				// issue = ...)", so the search returns only test cases that have runs and belong
				// to the project.
				jqlClauseBuilder.and().project(projectKey);
				jqlClauseBuilder.and().sub();
				Issue testCase = null;
				// The first run whose test case still exists seeds the bracketed group, so the
				// chain of ORs added in the loop starts from an issue clause. That key appears
				// twice in the group, which does not change the result. If no run's test case
				// exists, the method returns early.
				for(TestRunOutputBean firstBean : testRunBeans){
					testCase = issueManager.getIssueObject(firstBean.getTestCaseId());
					if(testCase != null){
						break;
					}
				}
				if(testCase == null){
					return outputBean;
				}
				jqlClauseBuilder.issue(testCase.getKey());
	            for(TestRunOutputBean runBean : testRunBeans) {
	            	runBean.setContextUser(adhocRunReportInputBean.getUser());
	                testCase = issueManager.getIssueObject(runBean.getTestCaseId());
	                if(testCase == null){
	                	continue;
	                }
					// The first run seen for a key starts its list, and later runs are added only
					// when the execution type is "all". Runs R1 and R2 on T-1 give {T-1:[R1]} for
					// any other type and {T-1:[R1,R2]} for "all".
					tmpRunBean = tcTestRunMap.get(testCase.getKey());
					if(tmpRunBean == null){
						tmpRunBean = new ArrayList<TestRunOutputBean>();
						tmpRunBean.add(runBean);
					}else if(executionType.equals("all")){
						tmpRunBean.add(runBean);
					}
					tcTestRunMap.put(testCase.getKey(), tmpRunBean);
		            jqlClauseBuilder.or().issue(testCase.getKey());
	            }
	            jqlClauseBuilder.endsub();
	            outputBean.setTcTestRunMap(tcTestRunMap);
	            Query query = jqlClauseBuilder.buildQuery();
	            log.debug("query string for adhoc runs : "+query.getQueryString());
	            SearchResults tcResults;
	            try {
	                // Runs as the input user with no paging limit, so the issue list is every
	                // permitted match in search order. If the search fails, the run map is set but
	                // tcIssues stays null.
	                tcResults = searchService.search(adhocRunReportInputBean.getUser(), query, PagerFilter.getUnlimitedFilter());
	                log.debug("tcResults.getIssues() : "+tcResults.getIssues());
	                tcIssues = tcResults.getIssues();
	                if(tcIssues != null) log.debug("tcIssues size : "+tcIssues.size());
	                outputBean.setTcIssues(tcIssues);
	            } catch (SearchException e) {
	                log.debug("Exception while search results for the jql query: "+e.getMessage());
	            }
        	}else{ 
        		log.debug("No adhoc runs found for the search criteria");
        	}
        }else{
			// Without JQL, the map keeps runs from every project, but an issue joins tcIssues only
			// when its project key equals the requested one, and only once, when its key is first
			// seen.
			List<TestRunOutputBean> tmpRunBean = null;
        	if(testRunBeans != null && testRunBeans.size() > 0) {
        		for(TestRunOutputBean runBean : testRunBeans) {
            		runBean.setContextUser(adhocRunReportInputBean.getUser());
            		Issue testCase = issueManager.getIssueObject(runBean.getTestCaseId());
            		if(testCase == null){
            			continue;
            		}
    				tmpRunBean = tcTestRunMap.get(testCase.getKey());
    				if(tmpRunBean == null){
    					tmpRunBean = new ArrayList<TestRunOutputBean>();
    					tmpRunBean.add(runBean);
    					Issue tcIssue = issueManager.getIssueByKeyIgnoreCase(testCase.getKey());
		                if(tcIssue.getProjectObject().getKey().equals(projectKey)){
		                	log.debug("tcIssue : "+tcIssue.getKey());
		                	tcIssues.add(tcIssue);
		                }
		                
    				}else if(executionType.equals("all")){
    					tmpRunBean.add(runBean);
    				}
    				tcTestRunMap.put(testCase.getKey(), tmpRunBean);
        		}
                outputBean.setTcIssues(tcIssues);
                outputBean.setTcTestRunMap(tcTestRunMap);
        	}else{ 
        		log.debug("No adhoc runs found for the search criteria");
        	}
        }
		
		return outputBean;
	}
	
	/**
	 * Parses "yyyy-MM-dd" to midnight of that day in the JVM default time zone. The default
	 * lenient parsing rolls out-of-range fields over, such as month 13 into the next year, instead
	 * of failing, and text after the date is ignored.
	 */
	public Timestamp getTimeStamp(String startDate) throws ParseException{
		log.debug("Date string : "+startDate);
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Timestamp timeStampDate = null;
		Date date = formatter.parse(startDate);
		log.debug("Date : "+date);
		timeStampDate = new Timestamp(date.getTime());
		log.debug("timeStampDate : "+timeStampDate);
		return timeStampDate;
	}
    
}
