/*
 * Picks and builds the email body builder for a subscription. It loads the subscription's filter,
 * maps the filter's module name to a report module, and constructs a builder for that module with
 * the services it needs. The services sit in fields filled only through the bean setters, so they
 * must all be set before getEmailBodyBuilder is called. Each call returns a fresh builder that
 * shares those same service instances. A null result means no builder: the filter was not found,
 * the module has no case, or an InvalidDataException was raised.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.adhoc.AdhocRunReportHelper;
import com.zalviria.synapse.report.defects.DefectMatrixReportHandler;
import com.zalviria.synapse.report.requirement.ReqBasedReportFactory;
import com.zalviria.synapse.report.testcycle.TestCycleReportHandler;
import com.zalviria.synapse.report.testexecution.TestExecutionReportFactory;
import com.zalviria.synapse.report.testsuite.TestSuiteReportHandler;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

import org.apache.log4j.Logger;

public class EmailBodyBuilderLookupFactory {
    private static final Logger log = Logger.getLogger(EmailBodyBuilderLookupFactory.class);
    /**
     * Within this class, passed only to TestPlanReportEmailBodyBuilder.
     */
    private TestPlanMemberService testPlanMemberService;
    /**
     * Loads the subscription's filter and is also passed to every builder created below.
     */
    private SynapseFilterService synapseFilterService;
    
    /**
     * Passed to TestCycleReportHandler, AdhocRunReportHelper, TestPlanReportEmailBodyBuilder and
     * DefectMatrixReportHandler.
     */
    private TestRunService testRunService;
    /**
     * Passed to TestCycleReportHandler, TestSuiteReportHandler and DefectMatrixReportHandler.
     */
    private TestCycleService testCycleService;
    /**
     * Passed only to TestSuiteReportHandler.
     */
    private TestSuiteService testSuiteService;
	/**
	 * Passed to ReqBasedReportEmailBodyBuilder and to both TestExecBasedReportEmailBodyBuilder
	 * cases.
	 */
	private JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Passed only to ReqBasedReportEmailBodyBuilder.
     */
    private ReqBasedReportFactory reqBasedReportFactory;
    /**
     * Passed to TestCycleReportHandler, AdhocRunReportHelper and TestPlanReportEmailBodyBuilder.
     */
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Passed to AdhocRunReportHelper, ReqBasedReportEmailBodyBuilder and
     * TestPlanReportEmailBodyBuilder.
     */
    private SynapseConfig synapseConfig;
    /**
     * Passed to every builder except ReqBasedReportEmailBodyBuilder and
     * TestExecBasedReportEmailBodyBuilder.
     */
    private I18nHelper i18nHelper;
    /**
     * Passed to TestCycleReportHandler and DefectMatrixReportHandler.
     */
    private IssueManager issueManager;
    /**
     * This field and issueViewUtil are passed only to TestCycleReportHandler.
     */
    private ConfigService configService;
    private IssueViewUtil issueViewUtil;
    /**
     * This field and searchService go to AdhocRunReportHelper and ReqBasedReportEmailBodyBuilder.
     */
    private JqlQueryParser jqlQueryParser;
    private SearchService searchService;
    /**
     * Passed to AdhocRunReportHelper, TestPlanReportEmailBodyBuilder, TestSuiteReportHandler and
     * DefectMatrixReportHandler.
     */
    private UserManager userManager;
    /**
     * Shared by both TestExecBasedReportEmailBodyBuilder cases, which differ only in the report
     * name string passed alongside it.
     */
    private TestExecutionReportFactory teBasedReportFactory;
    
    /**
     * A new builder is constructed on every call and nothing is cached, so callers must handle a
     * null return on each call.
     */
    public EmailBodyBuilder getEmailBodyBuilder(SubscriptionOutputBean subscription) {
        try {
            SynapseFilterOutputBean filter = synapseFilterService.getFilter(subscription.getFilterId());
            log.debug("Filter is :" + filter);
            // A missing filter gives the same null result as a module with no case below.
            if(filter == null) {
                return null;
            }
            // The enum lookup runs twice, once for this debug message and once for the switch.
            log.debug("SynapseFilterModuleEnum.getEnum(filter.getModuleName()) :" + SynapseFilterModuleEnum.getEnum(filter.getModuleName()));
            // Example: a filter whose module name maps to MODULE_EXEC_DATE_WISE_REPORT yields a
            // TestExecBasedReportEmailBodyBuilder carrying the name "ExecDateWiseReport".
            switch (SynapseFilterModuleEnum.getEnum(filter.getModuleName())) {
                case TEST_CYCLE_REPORT:
                    return new TestCycleReportHandler(issueManager, testCycleService, testRunService, configService, 
                            dateTimeFormatter, issueViewUtil, i18nHelper, synapseFilterService);
                case ADHOC_RUN_REPORT:
                    return new AdhocRunReportHelper(dateTimeFormatter, testRunService, i18nHelper, jqlQueryParser, searchService, synapseConfig, synapseFilterService, userManager);
                case MODULE_REQ_BASED_REPORT:
                    return new ReqBasedReportEmailBodyBuilder(jqlQueryParser, searchService, jiraAuthenticationContext, reqBasedReportFactory, synapseConfig, synapseFilterService);
                // Both execution cases build the same class with the same services; the trailing
                // name string is the only thing that tells the two apart.
                case MODULE_TEST_EXEC_BASED_REPORT:
                    return new TestExecBasedReportEmailBodyBuilder(jiraAuthenticationContext, teBasedReportFactory, synapseFilterService, "TestExecutionBasedReport");
                case MODULE_EXEC_DATE_WISE_REPORT:
                    return new TestExecBasedReportEmailBodyBuilder(jiraAuthenticationContext, teBasedReportFactory, synapseFilterService, "ExecDateWiseReport");
                case TEST_PLAN_REPORT:
                    return new TestPlanReportEmailBodyBuilder(testPlanMemberService, testRunService, synapseFilterService, dateTimeFormatter, synapseConfig, i18nHelper, userManager);
                case MODULE_TEST_SUITE_REPORT:
                    return new TestSuiteReportHandler(testSuiteService, testCycleService, i18nHelper, userManager, synapseFilterService);
                case MODULE_DEFECT_MATRIX_REPORT:
                    return new DefectMatrixReportHandler(testRunService, issueManager, testCycleService, i18nHelper, userManager, synapseFilterService);
                // Any module value without a case here gets no email body.
                default:
                    return null;
            }
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return null;
        }
    }
    
	public SynapseFilterService getSynapseFilterService() {
		return synapseFilterService;
	}

	/**
	 * Setters are the only way the services get filled, because the class has no constructor
	 * taking them.
	 */
	public void setSynapseFilterService(SynapseFilterService synapseFilterService) {
		this.synapseFilterService = synapseFilterService;
	}

	public TestPlanMemberService getTestPlanMemberService() {
		return testPlanMemberService;
	}

	public void setTestPlanMemberService(TestPlanMemberService testPlanMemberService) {
		this.testPlanMemberService = testPlanMemberService;
	}
	public DateTimeFormatter getDateTimeFormatter() {
		return dateTimeFormatter;
	}

	public void setDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
		this.dateTimeFormatter = dateTimeFormatter;
	}

	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}

	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public TestCycleService getTestCycleService() {
		return testCycleService;
	}

	public void setTestCycleService(TestCycleService testCycleService) {
		this.testCycleService = testCycleService;
	}

	public TestSuiteService getTestSuiteService() {
		return testSuiteService;
	}

	public void setTestSuiteService(TestSuiteService testSuiteService) {
		this.testSuiteService = testSuiteService;
	}

	public IssueManager getIssueManager() {
		return issueManager;
	}

	public void setIssueManager(IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	public ReqBasedReportFactory getReqBasedReportFactory() {
		return reqBasedReportFactory;
	}

	public void setReqBasedReportFactory(ReqBasedReportFactory reqBasedReportFactory) {
		this.reqBasedReportFactory = reqBasedReportFactory;
	}

	public TestExecutionReportFactory getTeBasedReportFactory() {
		return teBasedReportFactory;
	}

	public void setTeBasedReportFactory(TestExecutionReportFactory teBasedReportFactory) {
		this.teBasedReportFactory = teBasedReportFactory;
	}

	public ConfigService getConfigService() {
		return configService;
	}

	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	public IssueViewUtil getIssueViewUtil() {
		return issueViewUtil;
	}

	public void setIssueViewUtil(IssueViewUtil issueViewUtil) {
		this.issueViewUtil = issueViewUtil;
	}

	public JqlQueryParser getJqlQueryParser() {
		return jqlQueryParser;
	}

	public void setJqlQueryParser(JqlQueryParser jqlQueryParser) {
		this.jqlQueryParser = jqlQueryParser;
	}

	public SearchService getSearchService() {
		return searchService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public UserManager getUserManager() {
		return userManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return jiraAuthenticationContext;
	}

	public void setJiraAuthenticationContext(JiraAuthenticationContext jiraAuthenticationContext) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	public TestRunService getTestRunService() {
		return testRunService;
	}

	public void setTestRunService(TestRunService testRunService) {
		this.testRunService = testRunService;
	}

}
