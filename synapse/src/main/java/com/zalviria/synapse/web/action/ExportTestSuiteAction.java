/*
 * Streams a suite's test cases as a CSV download. doExecute parses the id parameters and loads the
 * suite and project, returning ERROR with the invalid-suite message when either is missing or
 * unparsable. Otherwise it sets CSV response headers, writes a header row and one row per case
 * from TestSuiteService, and flushes.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.csvreader.CsvWriter;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestSuiteService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import webwork.action.ServletActionContext;

/**
 * Export link of a suite in the test suite tree (ExportTestSuite.jspa?testSuiteId=..&projectId=..):
 * the test cases of the suite and its nested suites as CSV, in the columns the test case import maps.
 */
public class ExportTestSuiteAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    private final TestSuiteService testSuiteService;
    private final ProjectManager projectManager;
    private String testSuiteId;
    private String projectId;

    public ExportTestSuiteAction(TestSuiteService testSuiteService, ProjectManager projectManager) {
        this.testSuiteService = testSuiteService;
        this.projectManager = projectManager;
    }

    @Override
    protected String doExecute() throws IOException {
        TestSuiteOutputBean testSuite;
        Project project;
        try {
            // A null or non-numeric id makes valueOf throw NumberFormatException, which the
            // RuntimeException catch turns into ERROR.
            testSuite = testSuiteService.getTestSuite(Integer.valueOf(testSuiteId));
            project = projectManager.getProjectObj(Long.valueOf(projectId));
        } catch (InvalidDataException | RuntimeException e) {
            addErrorMessage(getText("errormessage.testsuite.validation.invalid.testsuiteid", testSuiteId));
            return ERROR;
        }
        // A missing project gives the same suite-id message.
        if (testSuite == null || project == null) {
            addErrorMessage(getText("errormessage.testsuite.validation.invalid.testsuiteid", testSuiteId));
            return ERROR;
        }
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType("text/csv;charset=UTF-8");
        // The filename is project key, dash, suite name: project ABC and suite Login give
        // ABC-Login.csv.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + project.getKey() + "-" + testSuite.getName() + ".csv\"");
        CsvWriter csv = new CsvWriter(response.getWriter(), ',');
        // Header row; each later row fills these four columns in the same order.
        csv.writeRecord(new String[] { "Issue Key", "Summary", "Description", "Test Suite" });
        try {
            for (Issue testCase : testSuiteService.getTestCasesForTestSuite(testSuite.getID())) {
                // A null description is written as an empty cell, and the suite name repeats on
                // every row.
                csv.writeRecord(new String[] { testCase.getKey(), testCase.getSummary(),
                        testCase.getDescription() == null ? "" : testCase.getDescription(), testSuite.getName() });
            }
        } catch (InvalidDataException e) {
            addErrorMessage(e.getMessage());
            return ERROR;
        }
        // Flush pushes the buffered records to the response writer before the action returns.
        csv.flush();
        // NONE means no view is rendered, as the response body is the CSV.
        return NONE;
    }

    public String getTestSuiteId() {
        return testSuiteId;
    }

    public void setTestSuiteId(String testSuiteId) {
        this.testSuiteId = testSuiteId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
