/*
 * Servlet filter that lets an issue-creation request complete, captures the text written to the
 * response, and links the created issue to an existing requirement when the reply is non-blank
 * JSON. doFilter wraps the response so that strings passed to write reach both the client and a
 * buffer. After the chain returns, doSynapseFilter picks a relation from the SYN_AGENT parameter.
 * processRequirement then reads issueKey from the captured JSON and calls the requirement and
 * suite services. Linking runs after the reply has been written and its errors are only logged, so
 * it does not change what the client gets.
 */
package com.zalviria.synapserm.web.filter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.filter.SynapseCreateIssueFilter;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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

public class CreateIssueFilter extends SynapseCreateIssueFilter implements Filter {

    private final IssueManager issueManager;
    private final SynapseConfig synapseConfig;
    private final RequirementService requirementService;
    private final RequirementSuiteService requirementSuiteService;
    private static final Logger log = Logger.getLogger(CreateIssueFilter.class);

    // Passes written text through to the real response while keeping a copy of it
    static class MyHttpServletResponseWrapper extends HttpServletResponseWrapper {

        /**
         * Buffer shared by every writer this wrapper hands out; toString returns its accumulated
         * text.
         */
        private StringWriter sw = new StringWriter();
        PrintWriter pw = null;

        public MyHttpServletResponseWrapper(HttpServletResponse response) {
            super(response);
            log.debug("Wrapper Created");
        }

        /**
         * Each call builds a new PrintWriter over the real writer. Only write(String), which
         * print(String) also goes through, is copied into the buffer; text sent through the
         * char-array or single-char write methods reaches the client but not the buffer.
         */
        @Override
        public PrintWriter getWriter() throws IOException {
            log.debug("Writer invoked");
            pw = new PrintWriter(super.getWriter()) {
                @Override
                public void write(String s) {
                    super.write(s);
                    sw.write(s);
                    log.debug("Writing content : " + s);
                }
            };
            return pw;
        }

        /**
         * Byte-stream output is refused, so a downstream servlet that calls getOutputStream fails
         * with UnsupportedOperationException; only writer-based replies pass through.
         */
        public ServletOutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return sw.toString();
        }

        /**
         * Closing a StringWriter has no effect on its content, so the buffer stays readable
         * afterwards.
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

    public CreateIssueFilter(IssueManager issueManager, SynapseConfig synapseConfig,
                             RequirementService requirementService, RequirementSuiteService requirementSuiteService) {
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.requirementService = requirementService;
        this.requirementSuiteService = requirementSuiteService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final MyHttpServletResponseWrapper wrapper = new MyHttpServletResponseWrapper(
                (HttpServletResponse) response);
        // The rest of the chain runs first, so the full reply has been written through to the real
        // response before it is inspected.
        chain.doFilter(request, wrapper);
        String content;
        try {
            content = wrapper.toString();
            wrapper.close();
            // The content type must contain this exact substring, spacing and case included. A
            // null content type throws NullPointerException, which the catch below logs.
            if (response.getContentType().contains("application/json;charset=UTF-8") && StringUtils.isNotBlank(content)) {
                doSynapseFilter(request, response, content);
            }
        } catch (NumberFormatException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {}

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    /**
     * Scans the top-level keys of the reply for "issueKey" and works only on the first match.
     * Example: the reply {"issueKey":"ABC-12"} with synReqKey ABC-3 and relation "parent" resolves
     * both issues. If ABC-12 has a requirement type, addParent is then called with ABC-3's ids
     * first and ABC-12's second.
     */
    private void processRequirement(String content, String requirementKey, String relation) {
        try {
            JSONObject responseJson = new JSONObject(content);
            Iterator<String> jsonKeys = responseJson.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                if ("issueKey".equals(key)) {
                    Object bugKeyJson = responseJson.get(key);
                    if (bugKeyJson instanceof String) {
                        String createdIssueKey = (String) bugKeyJson;
                        if (StringUtils.isNotBlank(createdIssueKey)) {
                            Issue newlyCreatedReq = issueManager.getIssueByCurrentKey(createdIssueKey);
                            Issue currentIssue = issueManager.getIssueByCurrentKey(requirementKey);
                            // The created issue is linked only if its type id is among the ids
                            // configured for "Requirement"; otherwise a warning is logged.
                            List<String> requirementTypes = synapseConfig.getIssueTypeIds("Requirement");
                            if (createdIssueKey != null && currentIssue != null) {
                                if (requirementTypes.contains(newlyCreatedReq.getIssueType().getId())) {
                                    // Any relation other than "parent", ignoring case, falls to
                                    // the child branch.
                                    if ("parent".equalsIgnoreCase(relation)) {
                                        ReqSuiteMemberOutputBean parentSuite =
                                                requirementSuiteService.getParent(currentIssue.getId(), currentIssue.getProjectId());
                                        // If the current requirement belongs to a suite, the suite
                                        // membership is handed over. The current issue is removed
                                        // from the suite, the new parent is linked, and the new
                                        // parent joins that same suite.
                                        if (parentSuite != null) {
                                            requirementSuiteService.deleteRelation(parentSuite.getReqSuiteOutputBean().getId(), currentIssue.getId());
                                            requirementService.addParent(currentIssue.getId(), currentIssue.getProjectId(), newlyCreatedReq.getId(),
                                                    newlyCreatedReq.getProjectId());
                                            requirementSuiteService.addRequirementMember(parentSuite.getReqSuiteOutputBean().getId(), newlyCreatedReq.getId(),
                                                    newlyCreatedReq.getProjectId());
                                        } else {
                                            requirementService.addParent(currentIssue.getId(), currentIssue.getProjectId(), newlyCreatedReq.getId(),
                                                    newlyCreatedReq.getProjectId());
                                        }
                                        log.debug("Linked Requirement " + createdIssueKey + " as parent to the Requirement " + requirementKey);
                                    } else {
                                        requirementService.addChild(currentIssue.getId(), currentIssue.getProjectId(), newlyCreatedReq.getId(),
                                                newlyCreatedReq.getProjectId());
                                        log.debug("Linked Requirement " + createdIssueKey + " as child to the Requirement " + requirementKey);
                                    }
                                } else {
                                    log.warn("Parent Requirement tried to create newly " + createdIssueKey
                                            + " is not of type Requirement, hence not linked");
                                }
                            }
                        }
                    }
                    // Returns after the first "issueKey" key whatever its value, so later keys are
                    // never read; a reply without that key links nothing.
                    return;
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

    @Override
    public void doSynapseFilter(ServletRequest request, ServletResponse response, String content) {
        // SYN_AGENT_007 selects the "parent" relation and SYN_AGENT_008 the "child" relation; a
        // blank or other agent value does nothing.
        String synapseAgent = request.getParameter("SYN_AGENT");
        String requirementKey = request.getParameter("synReqKey");
        if (StringUtils.isNotBlank(synapseAgent)) {
            switch (synapseAgent) {
                case "SYN_AGENT_007":
                    processRequirement(content, requirementKey, "parent");
                    break;
                case "SYN_AGENT_008":
                    processRequirement(content, requirementKey, "child");
                    break;
                default:
                    break;
            }
        }
    }
}
