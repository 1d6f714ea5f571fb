/*
 * Replaces the test steps of one test case with rows from an uploaded UTF-8 CSV file and records
 * the imported steps in the issue's change history. doExecute checks the upload, runs validate
 * over the whole file and resolves tcId to an issue. It then deletes the existing steps, adds one
 * step per CSV record and passes the list it built to addChangeLog. A test-data column is read and
 * logged only when the synapse.config.testdata setting is exactly true; doExecute and addChangeLog
 * each check this separately. On success the action ends with an inline redirect to the path
 * captured by doDefault.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.csvreader.CsvReader;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class TestStepImportAction extends JiraWebActionSupport {

	private static final long serialVersionUID = -6277474788398493083L;

	private static final Logger log = Logger.getLogger(TestStepImportAction.class);

	/**
	 * Id of the test case issue; it is used both to look up the issue and as the owning case of
	 * every added step.
	 */
	private Long tcId;
	
	/**
	 * CsvReader column indexes are zero-based, so STEP_COLUMN 1 is the second column of each
	 * record.
	 */
	private static int STEP_COLUMN = 1;
	private static int EXPECTED_RESULT_COLUMN =2;
	private static int STEP_DATA_COLUMN =2;

	private final I18nHelper i18n;
	private final IssueManager issueManager;
	private final TestStepService testStepService;
	private final TestRunService testRunService;
	private final ConfigService configService;

	private final I18nHelper i18nHelper;

	private String synapseServletPath;
	public TestStepImportAction(I18nHelper i18n, IssueManager issueManager, TestStepService testStepService, ConfigService configService,
			I18nHelper i18nHelper, TestRunService testRunService) {
		this.i18n = i18n;
		this.issueManager = issueManager;
		this.testStepService = testStepService;
		this.configService = configService;
		this.i18nHelper = i18nHelper;
		this.testRunService = testRunService;
	}
	
	@Override
	public String doDefault() throws Exception {
		// Stores the request parameter named ServletActionContext as the target of the inline
		// redirect that doExecute returns on success.
		synapseServletPath = ServletActionContext.getRequest().getParameter("ServletActionContext");
		return super.doDefault();
	}

	protected String doExecute() {
		log.debug("Performing import of testcase steps");
		CsvReader csvReader = null;
		try {
			MultiPartRequestWrapper wrapper = ServletActionContext
					.getMultiPartRequest();
			File f = wrapper.getFile("importFile");
			log.debug("Content type:" + wrapper.getContentType("importFile"));
			log.debug("File Name:" + wrapper.getFilesystemName("importFile"));
			// A null file under importFile is reported with the size-limit message. invalidInput()
			// then sees the recorded error and the action returns INPUT.
			if (f == null) {
				addErrorMessage(i18n
						.getText("message.ts.import.size.exceed.jiralimit"));
			}
			if (invalidInput()) {
				return INPUT;
			}
			// The whole file is checked before any step is touched, so a rejected file leaves the
			// existing steps unchanged. validate returns either the literal success or a localized
			// message, which is shown as the error.
			String validationMessage = validate(f);
			if (!"success".equalsIgnoreCase(validationMessage)) {
				log.debug("Invalid File!");
				addErrorMessage(validationMessage);
				return INPUT;
			}

			log.debug("Valid file content for import");
			Issue testCase = getTestCaseIssue();
			if (testCase == null)
				return ERROR;
			GenericValue before = testCase.getGenericValue();
			GenericValue after = testCase.getGenericValue();
			IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
			csvReader = new CsvReader(new FileInputStream(f), Charset
					.forName("UTF-8"));
			csvReader.readHeaders();
			int counter = 1;
			TestStepInputBean testStep;
			ConfigMapOutputBean configMapBean = configService
					.getConfigMapping("synapse.config.testdata");
			// Test data is on only when the mapping exists and its value equals the string true
			// exactly. A missing mapping or any other value, TRUE included, turns it off.
			boolean showStepData = (configMapBean == null ? false
					: (configMapBean.getValue().equals("true") ? true : false));
			String stepData = null;
			if(showStepData){
				EXPECTED_RESULT_COLUMN = 3;
				STEP_DATA_COLUMN = 2;
			}
			TestCaseDetailsOutputBean caseDetailsOutputBean = testStepService
					.getTestCaseDetails(tcId);
			// Every existing step is removed before the CSV rows are added, so an import replaces
			// the step list instead of appending to it. stepNo counts 1, 2, 3 in the order the
			// service returned the steps.
			if (caseDetailsOutputBean != null
					&& caseDetailsOutputBean.getTestSteps() != null) {
				int stepNo = 1;
				if (caseDetailsOutputBean.getTestSteps() != null) {
					for (TestStepOutputBean stepBean : caseDetailsOutputBean
							.getTestSteps()) {
						testStepService
								.removeStep(stepBean.getID(), stepNo);
						stepNo++;
					}
				}
			}
			List<TestStepInputBean> testSteps = new ArrayList<TestStepInputBean>();
			// Records are read by header name, so the CSV header row must carry the same localized
			// labels the i18n keys resolve to. If those labels were Step and Expected Result, a
			// row Login,Home page shown would become step Login with expected result Home page
			// shown.
			while (csvReader.readRecord()) {
				testStep = new TestStepInputBean();
				String step = csvReader.get(i18nHelper
						.getText("synapse.web.panel.label.ts.step"));
				String expResult = csvReader.get(i18nHelper
						.getText("synapse.web.panel.label.ts.expected.results"));
				if (showStepData) {
					stepData = csvReader.get(i18nHelper
							.getText("synapse.web.panel.label.ts.stepdata"));
					testStep.setStepData(stepData);
				}
				testStep.setTcId(tcId);
				testStep.setStep(step);
				testStep.setExpectedResult(expResult);
				// The test case is flagged as modified through updateTestCaseChangeToRun once per
				// imported row, not once per import.
				testStepService.addStep(testStep, true);
				testRunService.updateTestCaseChangeToRun(tcId, "test-case-modified");
				testSteps.add(testStep);
			}
			// The beans keep file order, so the first CSV record becomes Step 1 in the history
			// entry.
			addChangeLog(testCase, testSteps, getLoggedInUser());

		} catch (InvalidDataException e) {
			this.addErrorMessage(i18nHelper.getText(
					"synapse.web.panel.ts.import.error.message", e.getMessage()));
			log.debug("Invalid data exception while importing test steps : "
					+ e.getMessage());
			return ERROR;
		} catch (FileNotFoundException e) {
			this.addErrorMessage(i18nHelper.getText(
					"synapse.web.panel.ts.import.error.message", e.getMessage()));
			log.debug("File not found exception while importing test steps : "
					+ e.getMessage());
			return ERROR;
		} catch (IOException e) {
			this.addErrorMessage(i18nHelper.getText(
					"synapse.web.panel.ts.import.error.message", e.getMessage()));
			log.debug("IOexception while importing test steps : "
					+ e.getMessage());
			return ERROR;
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}
		return returnCompleteWithInlineRedirect(synapseServletPath);
	}

	/**
	 * Builds one custom Test Step change item per imported step and writes all of them as a single
	 * change group for the user. Each item's text holds a [Step n] heading numbered from 1, then
	 * the step, the expected result and, when test data is on, the step data.
	 */
	@SuppressWarnings("unchecked")
	private void addChangeLog(Issue testCase, List<TestStepInputBean> testStepBeans,
			ApplicationUser user) {
		GenericValue before, after;
		before = testCase.getGenericValue();
		after = testCase.getGenericValue();
		IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
		ConfigMapOutputBean configMapBean = configService
		.getConfigMapping("synapse.config.testdata");
		boolean showStepData = (configMapBean == null ? false
				: (configMapBean.getValue().equals("true") ? true : false));
		for(int index=0;index<testStepBeans.size();index++ ){
			TestStepInputBean testStepBean = testStepBeans.get(index);
			if (showStepData)
				changeHolder
						.addChangeItem(new ChangeItemBean("custom","Test Step", null, null,null,"[Step " + (index+1) + "]\n"
								+ testStepBean.getStep() + "\n[Expected Result]\n"
								+ testStepBean.getExpectedResult() + "\n[Test Data]\n"
								+ testStepBean.getStepData()));
			else
				changeHolder
						.addChangeItem(new ChangeItemBean("custom","Test Step", null, null,null,"[Step " + (index+1) + "]\n"
								+ testStepBean.getStep() + "\n[Expected Result]\n"
								+ testStepBean.getExpectedResult()));
		}
		ChangeLogUtils.createChangeGroup(user, before, after, changeHolder
				.getChangeItems(), false);
	}

	/**
	 * Reads the file in its own pass and stops at the first record whose second column is blank,
	 * returning the invalid-file message. A file with a header but no records returns the
	 * empty-file message. Only a file with at least one record, each having a non-blank second
	 * column, returns success, and the reader is closed before each return.
	 */
	private String validate(File f) throws IOException {
		log.debug("Validating file content");
		CsvReader csvReader = new CsvReader(new FileInputStream(f), Charset
				.forName("UTF-8"));
		csvReader.readHeaders();
		int recordCounter = 0;
		while (csvReader.readRecord()) {
			String step = csvReader.get(STEP_COLUMN);
			if (StringUtils.isBlank(step)) {
				log.debug("Column step is blank");
				csvReader.close();
				return i18n.getText("synapse.web.panel.ts.invalidfile.message");
			}
			recordCounter++;
		}
		csvReader.close();
		if (recordCounter == 0) {
			log.warn("Record count is 0");
			return i18n.getText("synapse.web.panel.ts.emptyfile.message");
		}
		return "success";
	}

	private String getTestCaseIssueKey() {
		Issue issue = getTestCaseIssue();
		if (issue != null) {
			return issue.getKey();
		} else
			return "";
	}

	/**
	 * Returns null both when tcId is unset and when no issue has that id; doExecute treats either
	 * case as ERROR.
	 */
	public Issue getTestCaseIssue() {
		if (tcId != null) {
			Issue tcIssue = issueManager.getIssueObject(tcId);
			if (tcIssue != null) {
				return tcIssue;
			}
		}
		return null;
	}

	public Long getTcId() {
		return tcId;
	}

	public void setTcId(Long tcId) {
		this.tcId = tcId;
	}


	public String getSynapseServletPath() {
		return synapseServletPath;
	}

	public void setSynapseServletPath(String synapseServletPath) {
		this.synapseServletPath = synapseServletPath;
	}

}
