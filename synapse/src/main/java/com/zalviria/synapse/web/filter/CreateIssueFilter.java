/*
 * Captures the JSON body that a downstream handler writes when an issue is created, then reads its
 * issueKey and ties the new issue to Synapse data chosen by request parameters. doFilter wraps the
 * response so each write reaches the client and is also copied, then passes the copied body to
 * doSynapseFilter. That method first runs the parent filter's handling, then may add the issue to
 * a test suite or link it to a requirement, and finally records it as a test run or test run step
 * bug. Exceptions raised after the chain returns are only logged.
 */
package com.zalviria.synapse.web.filter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extends the requirement-side filter of the same name, so the parent's doSynapseFilter runs
 * before the test-side steps added here.
 */
public class CreateIssueFilter extends com.zalviria.synapserm.web.filter.CreateIssueFilter implements Filter {

    private final TestRunService testRunService;
    /**
     * Kept here as well as passed to the parent, because the bug, link and suite steps all look up
     * the created issue by its key.
     */
    private final IssueManager issueManager;
    private final TestCaseToRequirementLinkService tcrLinkService;
    private final SynapseConfig synapseConfig;
    private final TestSuiteService testSuiteService;
    private static final Logger log = Logger.getLogger(CreateIssueFilter.class);

    /**
     * Response wrapper that copies text written through getWriter into an in-memory buffer, so the
     * body can be read after the chain finishes while still reaching the client.
     */
    static class MyHttpServletResponseWrapper extends HttpServletResponseWrapper {
        private StringWriter sw = new StringWriter();
        PrintWriter pw = null;

        public MyHttpServletResponseWrapper(HttpServletResponse response) {
            super(response);
            log.debug("Wrapper Created");
        }

        /**
         * Each call builds a new PrintWriter over the real writer; only write(String) is
         * overridden, and each string it receives goes to the client first and then into sw.
         */
        public PrintWriter getWriter() throws IOException {
            log.debug("Writer invoked");
            pw = new PrintWriter(super.getWriter()) {
                public void write(String s) {
                    super.write(s);
                    sw.write(s);
                    log.debug("Writing content : " + s);
                }
            };
            return pw;
        }

        /**
         * Byte output is refused, so a downstream handler must write through getWriter for the
         * body to be captured.
         */
        public ServletOutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns all text captured so far; doFilter treats it as the response body.
         */
        public String toString() {
            return sw.toString();
        }

        /**
         * Closes only the capture buffer, not the underlying response; closing a StringWriter
         * leaves its contents readable.
         */
        public void close() {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The parent gets the issue manager, config and requirement services; the test run, link and
     * suite services are used only in this class.
     */
    public CreateIssueFilter(TestRunService testRunService, IssueManager issueManager, TestCaseToRequirementLinkService tcrLinkService, SynapseConfig synapseConfig, RequirementService requirementService, TestSuiteService testSuiteService, RequirementSuiteService requirementSuiteService) {
        super(issueManager, synapseConfig, requirementService, requirementSuiteService);
        this.testRunService = testRunService;
        this.issueManager = issueManager;
        this.tcrLinkService = tcrLinkService;
        this.synapseConfig = synapseConfig;
        this.testSuiteService = testSuiteService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        MyHttpServletResponseWrapper wrapper = new MyHttpServletResponseWrapper((HttpServletResponse) response);
        // The chain runs first, so the issue has been created and its JSON response written before
        // anything here reads it.
        chain.doFilter(request, wrapper);
        try {
            String content = wrapper.toString();
            log.debug("Content : " + content);
            wrapper.close();
            // Only bodies that are not blank, and whose content type contains exactly
            // application/json;charset=UTF-8, are processed; other responses pass through
            // untouched.
            if (response.getContentType() != null && response.getContentType().contains("application/json;charset=UTF-8") && StringUtils.isNotBlank(content)) {
                doSynapseFilter(request, response, content);
            }
        } catch (NumberFormatException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
        catch (Exception e){
            log.error(e.getMessage());
            log.debug(e.getMessage(),e);
        }
    }

    /**
     * Parent handling runs first, then SYN_AGENT selects at most one extra step, and bug recording
     * is attempted in every case, doing nothing unless synRunId is set.
     */
    public void doSynapseFilter(ServletRequest request, ServletResponse response, String content) {
        super.doSynapseFilter(request,response,content);
        String synapseAgent = request.getParameter("SYN_AGENT");
        String synapseAgentRunId = request.getParameter("synRunId");
        log.debug("Synapse Agent : " + synapseAgentRunId);
        String requirementKey = request.getParameter("synReqKey");
        if (StringUtils.isNotBlank(synapseAgent)) {
            // Agent values other than the two cases below fall through with no extra step.
            switch (synapseAgent) {
                case "SYN_AGENT_006": //Created issue is added to the parent test suite
                    String testSuiteId = request.getParameter("parentTsId");
                    processIssueCreationInTestSuite(content, testSuiteId);
                    break;
                case "SYN_AGENT_009": //Created test case is linked to the requirement
                    processTestCaseIssue(content, requirementKey);
                    break;
            }
        }

        String synapseAgentStepId = request.getParameter("synStepId");
        processBugCreation(content, synapseAgentRunId, synapseAgentStepId);
    }

    public void destroy() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Looks up the issue named by issueKey and attaches it as a bug to run synapseAgentRunId, or
     * to one step of it when a real step id is given. Example: synRunId=42 with synStepId
     * undefined, blank or create_link calls addTestRunBug(42, id, null); synStepId=7 calls
     * getTestRunStep(7), then addTestRunStepBug(7, id, iterationName).
     */
    private void processBugCreation(String content, String synapseAgentRunId, String synapseAgentStepId) {
        try {
            if (StringUtils.isNotBlank(synapseAgentRunId)) {
                JSONObject responseJson = new JSONObject(content);
                for (Iterator<String> jsonKeys = responseJson.keys(); jsonKeys.hasNext(); ) {
                    String key = jsonKeys.next();
                    if ("issueKey".equals(key)) {
                        Object bugKeyJson = responseJson.get(key);
                        if (bugKeyJson instanceof String) {
                            String bugKey = (String) bugKeyJson;
                            if (StringUtils.isNotBlank(bugKey)) {
                                Issue issue = issueManager.getIssueByCurrentKey(bugKey);
                                // A step id of undefined, in any case, is treated as blank, so it
                                // falls back to a run-level bug.
                                synapseAgentStepId = StringUtils.isNotBlank(synapseAgentStepId) && "undefined".equalsIgnoreCase(synapseAgentStepId) ? "" : synapseAgentStepId;
                                if ("create_link".equalsIgnoreCase(synapseAgentStepId) || StringUtils.isBlank(synapseAgentStepId)) {
                                    testRunService.addTestRunBug(Integer.valueOf(synapseAgentRunId), issue.getId(), null);
                                    log.debug("Created bug for the Test Run " + synapseAgentRunId);
                                } else {
                                    // Integer.valueOf throws NumberFormatException for a
                                    // non-numeric run or step id; it is not caught in this method
                                    // and reaches doFilter.
                                    TestRunStepOutputBean tRunStep = testRunService.getTestRunStep(Integer.valueOf(synapseAgentStepId));
                                    // An unknown step id gives no bug and no log entry.
                                    if (tRunStep != null) {
                                        TestRunIterationOutputBean tIteration = tRunStep.getTestRunIteration();
                                        testRunService.addTestRunStepBug(Integer.valueOf(synapseAgentStepId), issue.getId(), tIteration.getName());
                                        log.debug("Created bug for the Test Run Step " + synapseAgentRunId);

                                    }
                                }
                                // A JSON object holds at most one issueKey, so the loop stops once
                                // it has been handled.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (InvalidDataException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (JSONException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Links the created issue to requirementKey only if its issue type is one of the ids
     * configured for Test Case; other types are logged with a warning and left unlinked.
     */
    private void processTestCaseIssue(String content, String requirementKey) {
        try {
            JSONObject responseJson = new JSONObject(content);
            for (Iterator<String> jsonKeys = responseJson.keys(); jsonKeys.hasNext(); ) {
                String key = jsonKeys.next();
                if ("issueKey".equals(key)) {
                    Object bugKeyJson = responseJson.get(key);
                    if (bugKeyJson instanceof String) {
                        String createdIssueKey = (String) bugKeyJson;
                        if (StringUtils.isNotBlank(createdIssueKey)) {
                            Issue issue = issueManager.getIssueByCurrentKey(createdIssueKey);
                            if (synapseConfig.getIssueTypeIds("Test Case").contains(issue.getIssueType().getId())) {
                                List<String> reqKeys = new ArrayList<>();
                                // linkRequirement takes a list, so the single key is wrapped in
                                // one.
                                reqKeys.add(requirementKey);
                                tcrLinkService.linkRequirement(createdIssueKey, reqKeys);
                                log.debug("Linked Test Case " + createdIssueKey + " to the Requirement " + requirementKey);
                                break;
                            } else {
                                log.warn("Issue newly created " + createdIssueKey + " is not of type Test Case, hence not linked");
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (InvalidDataException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Adds the created issue to suite parentTsId as a TESTCASE member, without checking its issue
     * type.
     */
    private void processIssueCreationInTestSuite(String content, String testSuiteId) {
        try {
            String createdIssueKey = getCreatedIssueKey(content);
            if (StringUtils.isNotBlank(createdIssueKey)) {
                Issue issue = issueManager.getIssueByCurrentKey(createdIssueKey);
                if (issue != null) {
                    // parseInt throws NumberFormatException for a missing or non-numeric
                    // parentTsId; it is caught below and logged, and the issue is not added to any
                    // suite.
                    testSuiteService.addMember(Integer.parseInt(testSuiteId), issue.getId(), TestSuiteMemberTypeEnum.TESTCASE);
                }
            }
        } catch (JSONException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (NumberFormatException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (InvalidDataException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Returns the issueKey value when it is a JSON string, or null when the key is absent or holds
     * another type; malformed JSON throws JSONException to the caller.
     */
    private String getCreatedIssueKey(String content) throws JSONException {
        JSONObject responseJson = new JSONObject(content);
        for (Iterator<String> jsonKeys = responseJson.keys(); jsonKeys.hasNext(); ) {
            String key = jsonKeys.next();
            if ("issueKey".equals(key)) {
                Object bugKeyJson = responseJson.get(key);
                if (bugKeyJson instanceof String) {
                    return (String) bugKeyJson;
                }
            }
        }
        return null;
    }
}
