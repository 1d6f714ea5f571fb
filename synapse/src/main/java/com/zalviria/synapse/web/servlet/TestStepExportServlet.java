/*
 * Exports the test steps of the issue named by the issueKey parameter as a UTF-8 CSV download
 * named after the issue key. doService resolves the issue, reads its test steps through
 * TestStepService and reads a config flag through ConfigService. It then writes a localized header
 * row and one numbered row per step, with a step data column only when that flag is on. GET and
 * POST both go through doService.
 */
package com.zalviria.synapse.web.servlet;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.csvreader.CsvWriter;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestStepService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class TestStepExportServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
   private static final Logger log = Logger.getLogger(TestStepExportServlet.class);

   private TestStepService testStepService = null;
   private IssueManager issueManager = null;
   private I18nHelper i18nHelper = null;
   private ConfigService configService = null;
   
   public TestStepExportServlet(final TestStepService testStepService, final IssueManager issueManager,
           final I18nHelper i18nHelper, final ConfigService configService) {
       this.testStepService = testStepService;
       this.issueManager = issueManager;
       this.i18nHelper = i18nHelper;
       this.configService = configService;
   }
   
   public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
       doService(request, response);
   }

   public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
       doService(request, response);
   }

   public void doService(final HttpServletRequest request, final HttpServletResponse response)
           throws ServletException, IOException {
       final String issueKey = request.getParameter("issueKey");
       log.debug("Exporting test steps for issue :" + issueKey);

       final Issue issue = issueManager.getIssueObject(issueKey);
       // An unknown or missing key answers 404 before any CSV header is set.
       if (issue == null) {
           response.sendError(HttpServletResponse.SC_NOT_FOUND);
           return;
       }
       List<TestStepOutputBean> testSteps = null;
       CsvWriter csvWriter = null;
       // For issue key ABC-12 the download is named ABC-12-test-steps.csv.
       final String fileName = issue.getKey() + "-test-steps.csv";
       log.debug("Writing data into response with filename :" + fileName);

       try {
           final TestCaseDetailsOutputBean testCaseDetailsBean = testStepService.getTestCaseDetails(issue);
           // A null details bean leaves testSteps null, which yields a file holding only the byte
           // order mark.
           if (testCaseDetailsBean != null) {
               testSteps = testCaseDetailsBean.getTestSteps();
           }
           final ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
           // Step data is shown only when the config entry exists and its value is exactly the
           // string true; TRUE or a missing entry hides the column.
           final boolean showStepData = configMapBean != null && configMapBean.getValue().equals("true");
           log.debug("showStepData" + showStepData);

           response.setContentType("application/csv");
           response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
           final OutputStream os = response.getOutputStream();
           
           // Write BOM
           os.write(0xef);
           os.write(0xbb);
           os.write(0xbf);
           // The writer is created after the byte order mark is on the stream, so the mark
           // precedes the header row, and both use UTF-8.
           csvWriter = new CsvWriter(os, ',', StandardCharsets.UTF_8);
           if (testSteps != null) {
               csvWriter.write(i18nHelper.getText("synapse.web.panel.label.ts.no"));
               csvWriter.write(i18nHelper.getText("synapse.web.panel.label.ts.step"));
               // The header and each data row must use the same showStepData test, or the data
               // would shift under the wrong column titles.
               if(showStepData) {
                   csvWriter.write(i18nHelper.getText("synapse.web.panel.label.ts.stepdata"));
               }
               csvWriter.write(i18nHelper.getText("synapse.web.panel.label.ts.expected.results"));
               csvWriter.endRecord();
               // Rows are numbered from 1 in the order the step list returns them.
               int linecounter = 1;
               for (final TestStepOutputBean testStepBean : testSteps) {
                   // Stored text is HTML-unescaped before writing, so &lt;b&gt; in a step becomes
                   // <b> in the CSV.
                   final String step = StringEscapeUtils.unescapeHtml(testStepBean.getStep());
                   final String expectedResult = StringEscapeUtils.unescapeHtml(testStepBean.getExpectedResult());
                   final String stepData = StringEscapeUtils.unescapeHtml(testStepBean.getStepData());
                   csvWriter.write(String.valueOf(linecounter++));
                   csvWriter.write(step, true);
                   if(showStepData) {
                       csvWriter.write(stepData, true);
                   }
                   csvWriter.write(expectedResult, true);
                   csvWriter.endRecord();
               }
           }
           log.debug("Successfully exported!");
       } catch (InvalidDataException e) {
           log.error(e.getMessage());
           log.debug(e.getMessage(), e);
       } finally {
           // The finally block runs on both success and failure, and the writer is still null if
           // the failure came before it was created.
           if (csvWriter != null) {
               csvWriter.close();    
           }
       }
   }
}
