/*
 * Produces the requirement-based report text for a subscription email in two steps. buildBodyParam
 * reads the subscription's saved filter, a semicolon-separated list of key:value pairs, into a
 * ReqBasedReportEmailBodyParam holding project, plan, cycle, date range, JQL and the filter owner.
 * getBodyContent then runs as that owner. It searches issues of the configured requirement types,
 * narrowed by the filter JQL, and sorts them by key. The TestCaseExecutionReport handler gathers
 * test runs and statistics, and the email views of four handlers, all built from those same
 * statistics, are concatenated. Handled report failures yield null.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comparator.IssueKeyComparator;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.ReqBasedReportResultBean;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler;
import com.zalviria.synapse.report.requirement.ReqBasedReportFactory;
import com.zalviria.synapse.report.requirement.ReqBasedReportInputBean;
import com.zalviria.synapse.report.requirement.ReqBasedReportStatisticsBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReqBasedReportEmailBodyBuilder extends EmailBodyBuilder {

    private static final Logger log = Logger.getLogger(ReqBasedReportEmailBodyBuilder.class);

    private JqlQueryParser jqlQueryParser;

    private SearchService searchService;

    private JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Supplies report handlers by name; getBodyContent asks it for four different ones.
     */
    private ReqBasedReportFactory basedReportFactory;

    /**
     * Source of the requirement issue type names that getRequirementsForJQL turns into the type
     * clause.
     */
    private SynapseConfig synapseConfig;

    private SynapseFilterService synapseFilterService;

    public ReqBasedReportEmailBodyBuilder(JqlQueryParser jqlQueryParser, SearchService searchService,
            JiraAuthenticationContext jiraAuthenticationContext, ReqBasedReportFactory basedReportFactory,
            SynapseConfig synapseConfig, SynapseFilterService synapseFilterService) {
        this.basedReportFactory = basedReportFactory;
        this.synapseFilterService = synapseFilterService;
        this.jqlQueryParser = jqlQueryParser;
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.synapseConfig = synapseConfig;
    }

    @Override
    public <T extends EmailBodyParam> String getBodyContent(T param) {
        log.debug("ReqBasedReportEmailBodyBuilder " + param);
        // The cast needs a param built by this class's buildBodyParam; any other EmailBodyParam
        // type throws ClassCastException.
        ReqBasedReportEmailBodyParam emailBodyParam = (ReqBasedReportEmailBodyParam) param;
        ApplicationUser previousUser = jiraAuthenticationContext.getLoggedInUser();
        try {
            // The param's user becomes the logged-in user before any search or report work, so
            // handlers that read the authentication context see that user. The previous user is
            // restored when this method returns.
            jiraAuthenticationContext.setLoggedInUser(emailBodyParam.getUser());
            // Only this handler fetches test runs and computes statistics; the three handlers
            // fetched later just render views from its statBeanMap.
            AbstractReqBasedReportHandler reportHandler = basedReportFactory
                    .getReportHandler("TestCaseExecutionReport");
            log.debug("emailBodyParam.getJql() " + emailBodyParam.getJql());
            SearchResults reqResults = getRequirementsForJQL(emailBodyParam.getJql(), emailBodyParam.getUser());
            log.debug("reportHandler " + reportHandler);
            List<Issue> orderedList = reqResults.getIssues();
            log.debug("orderedList " + orderedList);
            // Sorts the search result list in place by issue key, so requirement rows come out in
            // key order; the combined query keeps no ORDER BY from the filter JQL.
            Collections.sort(orderedList, new IssueKeyComparator());
            log.debug("orderedList sort " + orderedList);
            // A plan key that matches no issue leaves testPlanIssue null, so the input bean gets a
            // null plan id and the result bean gets no plan key.
            Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueObject(emailBodyParam.getPlanKey());
            ReqBasedReportInputBean reportInputBean = new ReqBasedReportInputBean();
            reportInputBean.setCycleId(emailBodyParam.getCycleId());
            reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId() : null);
            reportInputBean.setExecutionStartDate(emailBodyParam.getFromDate());
            reportInputBean.setExecutionEndDate(emailBodyParam.getToDate());
            log.debug("reportInputBean " + reportInputBean);

            // Test runs come back in a map keyed by Long, and getStatisticsBean turns that map
            // into statistics beans, also keyed by Long.
            Map<Long, List<TestRunOutputBean>> testRunOutputBeansMap = reportHandler.getTestRunsForReport(orderedList,
                    reportInputBean);
            log.debug("testRunOutputBeansMap " + testRunOutputBeansMap);
            Map<Long, ReqBasedReportStatisticsBean> statBeanMap = reportHandler.getStatisticsBean(testRunOutputBeansMap);
            log.debug("statBeanMap " + statBeanMap);
            // The result bean carries the filter inputs (JQL, dates, plan, cycle) into every
            // getEmailView call alongside the statistics.
            ReqBasedReportResultBean basedReportResultBean = new ReqBasedReportResultBean();
            basedReportResultBean.setJql(emailBodyParam.getJql());
            basedReportResultBean.setFromDate(emailBodyParam.getFromDate());
            basedReportResultBean.setToDate(emailBodyParam.getToDate());
            if (testPlanIssue != null) {
                basedReportResultBean.setPlanKey(testPlanIssue.getKey());
            }
            if (emailBodyParam.getCycleId() != null) {
                // Widens the Integer cycle id to long, e.g. 42 becomes 42L; a null cycle leaves
                // the bean's cycle unset.
                basedReportResultBean.setCycleId((long) emailBodyParam.getCycleId().intValue());
            }
            // Sections are appended in a fixed order: execution, case status, defect, defect
            // status. Views are joined by plain string concatenation with no separator added here.
            String reportView = reportHandler.getEmailView(statBeanMap, basedReportResultBean);
            reportHandler = basedReportFactory.getReportHandler("TestCaseStatusReport");
            reportView += reportHandler.getEmailView(statBeanMap, basedReportResultBean);
            reportHandler = basedReportFactory.getReportHandler("DefectReport");
            reportView += reportHandler.getEmailView(statBeanMap, basedReportResultBean);
            reportHandler = basedReportFactory.getReportHandler("DefectStatusReport");
            reportView += reportHandler.getEmailView(statBeanMap, basedReportResultBean);
            log.debug("reportView " + reportView);
            return reportView;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        } catch (SearchException e) {
            log.debug(e.getMessage(), e);
        } catch (JqlParseException e) {
            log.debug(e.getMessage(), e);
        } finally {
            jiraAuthenticationContext.setLoggedInUser(previousUser);
        }
        // Reached only when one of the three handled exceptions was caught.
        return null;
    }

    /**
     * Builds and runs the requirement search as the given user and returns every match, because
     * the pager filter is unlimited. A parse failure or search failure is thrown on to
     * getBodyContent.
     */
    private SearchResults getRequirementsForJQL(String reqJql, ApplicationUser user)
            throws SearchException, JqlParseException {
        List<String> requirementIds = synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
        String issueType = "(";
        if (requirementIds != null && requirementIds.size() > 0) {
            // i counts only names that resolved, so the first resolved id never gets a leading
            // comma even after skipped names. For example, names A (unknown), B (id 10) and C (id
            // 11) give issuetype in (10,11).
            int i = 0;
            for (String id : requirementIds) {
                IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager()
                        .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
                if (reqIssueConstant == null) {
                    continue;
                }
                if (i == 0) {
                    issueType += reqIssueConstant.getId();
                } else {
                    issueType += ("," + reqIssueConstant.getId());
                }
                i++;
            }
        }
        issueType += ")";
        String queryString = "issuetype in " + issueType;
        Query reqJqlQuery = jqlQueryParser.parseQuery(queryString);
        // A blank filter JQL leaves the search limited to the requirement types alone.
        if (StringUtils.isNotBlank(reqJql)) {
            Query userQuery = jqlQueryParser.parseQuery(reqJql);
            // Only the where clauses are ANDed together, so any ORDER BY in the filter JQL is
            // dropped. JQL with no where clause, such as a bare ORDER BY, leaves the type clause
            // on its own.
            if (userQuery.getWhereClause() != null) {
                reqJqlQuery = JqlQueryBuilder.newBuilder().where().addClause(reqJqlQuery.getWhereClause()).and()
                        .addClause(userQuery.getWhereClause()).buildQuery();
            }
        }
        log.debug("reqJqlQuery..after order by" + reqJqlQuery.toString());
        log.debug("jiraAuthenticationContext.getLoggedInUser()" + user);
        // Searches as the passed user rather than through the authentication context, though
        // getBodyContent has set both to the same user.
        SearchResults reqResults = searchService.search(user, reqJqlQuery, PagerFilter.getUnlimitedFilter());
        log.debug("reqResults issues" + reqResults.getIssues());
        return reqResults;
    }

    /**
     * Create the entity params bean from the parameters set within the subscription entity.
     */
    @Override
    public EmailBodyParam buildBodyParam(Object param) {
        log.debug("buildBodyParam : " + param);
        SubscriptionOutputBean subscriptionBean = (SubscriptionOutputBean) param;
        log.debug("SubscriptionEmailParam : " + subscriptionBean);
        ReqBasedReportEmailBodyParam bodyParam = new ReqBasedReportEmailBodyParam();
        SynapseFilterOutputBean filter = null;
        try {
            log.debug("subscriptionBean.getSubscription(): " + subscriptionBean);
            log.debug("subscriptionBean.getSubscription().getFilterId() : " + subscriptionBean.getFilterId());
            // A lookup that throws InvalidDataException is logged and leaves filter null, so the
            // returned param has no fields set and no user.
            filter = synapseFilterService.getFilter(subscriptionBean.getFilterId());
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }
        log.debug("filter : " + filter);
        if (filter != null) {
            String filterQuery  = filter.getFilterQuery();
            // A filter query looks like projectKey:ABC;testCycle:7;jqlSearchText:project = ABC. It
            // is split on semicolons, and each entry is split on colons.
            String[] filterEntries = filterQuery.split(";");
            if (filterEntries != null && filterEntries.length > 0) {
                for (String keyValue : filterEntries) {
                    String[] data = keyValue.split(":");
                    // An entry is applied only when it splits into exactly two parts with a
                    // non-blank value. A value holding a colon is therefore dropped, and one
                    // holding a semicolon is cut at it, which JQL text can contain. Keys must
                    // match exactly, unknown keys are ignored, and a repeated key overwrites the
                    // earlier one.
                    if (data.length == 2 && StringUtils.isNotBlank(data[1])) {
                        switch (data[0]) {
                            case "projectKey":
                                bodyParam.setProjectKey(data[1]);
                                break;
                            case "testPlan":
                                bodyParam.setPlanKey(data[1]);
                                break;
                            case "testCycle":
                                // A non-numeric cycle value throws NumberFormatException, which
                                // nothing here catches.
                                bodyParam.setCycleId(Integer.valueOf(data[1]));
                                break;
                            case "fromDate":
                                bodyParam.setFromDate(data[1]);
                                break;
                            case "toDate":
                                bodyParam.setToDate(data[1]);
                                break;
                            case "jqlSearchText":
                                log.debug("data[1] : " + data[1]);
                                bodyParam.setJql(data[1]);
                                break;
                        }
                    }
                }
                // The filter owner, looked up by numeric id, becomes the user getBodyContent runs
                // as; an unknown id leaves the user unset.
                Optional<ApplicationUser> userOptional = ComponentAccessor.getUserManager().getUserById(Long.valueOf(filter.getUser()));
                if (userOptional.isPresent()) {
                    bodyParam.setUser(userOptional.get());
                }
            }
        }
        log.debug("returning body param : " + bodyParam);
        return bodyParam;
    }
}
