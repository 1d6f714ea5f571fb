/*
 * Imports test steps from an uploaded CSV file into the issue named by the issueId request
 * parameter. doPost joins every non-form upload part as UTF-8 text and runs validate over the
 * whole text. Only when validate returns "success" does it parse the text again, turning each row
 * into a TestStepInputBean and passing it to TestStepService. Column headers are looked up through
 * I18nHelper, so the CSV headers must match the localized labels. Each stored step also adds a
 * change item, and all the items are written as one history change group on the issue after the
 * last row; a request that is not multipart gets no response body.
 */
package com.zalviria.synapse.web.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.csvreader.CsvReader;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestStepService;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public class TestStepImportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(TestStepImportServlet.class);
	private TestStepService testStepService = null;
	private I18nHelper i18nHelper;
	private IssueManager issueManager; 
	private ConfigService configService;
	
	public TestStepImportServlet(TestStepService testStepService, I18nHelper i18nHelper, 
			IssueManager issueManager, ConfigService configService) {
		this.testStepService = testStepService;
		this.i18nHelper  = i18nHelper;
		this.issueManager = issueManager;
		this.configService = configService;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		String issueId = request.getParameter("issueId");
		log.debug("Importing test steps to issue :" + issueId);
		try {
			if (isMultipart) {
				FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				try {
					// Parsing consumes the request body. The contents of several file parts are
					// appended in order into one text, which is then treated as a single CSV.
					List<FileItem> multiparts = upload.parseRequest(request);
					StringBuffer fileContent = new StringBuffer();
					for (FileItem item : multiparts) {
						if (!item.isFormField()) {
							fileContent.append(item.getString("UTF-8"));
						}
					}
					log.debug("Read filecontent :" + fileContent);
					
					// Validate the file content
					String validationMessage = validate(fileContent.toString());
					// The client tells outcomes apart by the body text: either the literal
					// "success" or the localized message from validate.
					if ("success".equalsIgnoreCase(validationMessage)) {
						log.debug("Valid file content for import");
						// Long.valueOf throws when issueId is missing or not numeric. That only
						// happens once the file has passed validation, and the inner catch then
						// answers with status 500.
						Issue testCase = issueManager.getIssueObject(Long.valueOf(issueId));
						if (testCase != null) {
							
							// Both snapshots come from the same issue, with no edit in between.
							// The history entry's content comes from the change items built in the
							// loop.
							GenericValue before = testCase.getGenericValue();
							GenericValue after = testCase.getGenericValue();
							ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
							IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
							
							// This is a second, independent parse of the text validate already
							// read. readHeaders consumes the first row so that get can look values
							// up by header name.
							CsvReader csvReader = CsvReader.parse(fileContent.toString());
							csvReader.readHeaders();
							// Numbering restarts at 1 for each upload, whatever steps the issue
							// already has. It is used only in the history text.
							int counter = 1;
							ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
							// The step data column is read only when the mapping exists and its
							// value is exactly "true", case-sensitive. Otherwise the column is
							// ignored even if the file contains it.
							boolean showStepData = configMapBean != null && configMapBean.getValue().equals("true") ?
									true : false;
							while (csvReader.readRecord()) {
							    TestStepInputBean testStep = new TestStepInputBean();
								String step = csvReader.get(i18nHelper.getText("synapse.web.panel.label.ts.step"));
								String expResult = csvReader.get(i18nHelper.getText("synapse.web.panel.label.ts.expected.results"));
								if (showStepData) {
									String stepData = csvReader.get(i18nHelper.getText("synapse.web.panel.label.ts.stepdata"));
									testStep.setStepData(stepData);
								}
								testStep.setTcId(Long.valueOf(issueId));
								testStep.setStep(step);
								testStep.setExpectedResult(expResult);
								// Each row is stored as soon as it is read. If a later row throws,
								// the earlier rows stay stored, and the catch is reached before
								// any history group is written.
								testStepService.addStep(testStep, false);
								
								// The new-value text for the first row is "[<step label> 1]", a
								// newline, the step, a newline, "[<expected label>]", a newline,
								// then the expected result. Post-increment makes the second row 2.
								// Step data is not recorded in history.
								changeHolder.addChangeItem(new ChangeItemBean("custom",
					                     		i18nHelper.getText("synapse.common.label.teststep"), 
					                     		 null,  
					                     		 null,  
					                     		 null, 
					                     		"[" + 
					                     			i18nHelper.getText("synapse.web.panel.ts.history.label.step") + 
					                     			" " + 
					                     			counter++ + "]\n" +
					                     			step + "\n" + 
					                     			"[" + 
					                     			i18nHelper.getText("synapse.web.panel.ts.history.label.expectedresult") + 
					                     			"]\n" + 
					                     			expResult
					                     		));
							}
							
							// A single change group holds one item per imported row and is written
							// only after every row has been stored.
							ChangeLogUtils.createChangeGroup(user,before, after,changeHolder.getChangeItems() ,false);
							response.getWriter().write("success");
						} else {
							log.debug("Issue not found :" + issueId);
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
						}
					} else {
						log.debug("Invalid File!");
						response.getWriter().write(validationMessage);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
					// A 500 is sent only while the response is still uncommitted, so an error
					// after output has started is only logged.
					if (!response.isCommitted()) {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
	}

	/**
	 * Returns "success" or a localized error message, reading the whole file without storing
	 * anything. It stops at the first data row whose step column is blank. It returns the
	 * empty-file message when the header is followed by no rows. The expected-result column is not
	 * checked.
	 */
	private String validate(String fileContent) throws IOException {
		log.debug("Validating file content");
		CsvReader csvReader = CsvReader.parse(fileContent);
		csvReader.readHeaders();
		int recordCounter = 0;
		while (csvReader.readRecord()) {
			String step = csvReader.get(i18nHelper.getText("synapse.web.panel.label.ts.step"));
			if (StringUtils.isBlank(step)) {
				log.debug("Column step is blank");
				return i18nHelper.getText("synapse.web.panel.ts.invalidfile.message");
			}
			recordCounter++;
		}
		if (recordCounter == 0) {
			log.warn("Record count is 0");
			return i18nHelper.getText("synapse.web.panel.ts.emptyfile.message");
		}
		return "success";
	}
}
