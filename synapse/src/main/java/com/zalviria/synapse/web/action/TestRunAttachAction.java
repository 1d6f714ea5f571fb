/*
 * Handles a multipart upload that attaches one file either to a test run or to a single step of a
 * run, then redirects back to the run detail dialog. Request parameters arrive through the setters
 * before doExecute runs. srcType picks the kind of target and runId or runStepId names it, while
 * cycleId, source and iterationId are passed through into the redirect URL. doShowAttachmentList
 * selects the attachment view, whose list comes from getTestRunAttachments.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.AttachmentFile;
import com.zalviria.synapse.service.TestRunService;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class TestRunAttachAction extends JiraWebActionSupport {

	private static final long serialVersionUID = -6277474788398493083L;
	private static final Logger log = Logger.getLogger(TestRunAttachAction.class);

	private Integer runId;
	private Integer runStepId;
	private Integer cycleId;
	private String srcType;
	private String source;

	private Integer iterationId;
 
	private final TestRunService testRunService;
	private final I18nHelper i18n;

	public TestRunAttachAction(TestRunService testRunService, I18nHelper i18n) {
		this.testRunService = testRunService;
		this.i18n = i18n;
	}
	
	@Override
	public String doDefault() throws Exception {
		return super.doDefault();
	}

	protected String doExecute() throws Exception {
		log.debug("Performing file attachment to test run");
		MultiPartRequestWrapper wrapper = ServletActionContext
				.getMultiPartRequest();
		File f = wrapper.getFile("fileAttachment");
		// A missing file under the fileAttachment field is reported with the upload-size message.
		// Once that error is recorded, invalidInput() reports it and the action returns INPUT
		// before anything is stored.
		if (f == null) {
			addErrorMessage(i18n
					.getText("message.testrun.attachment.size.exceed.jiralimit"));
		}
		if (invalidInput()) {
			return INPUT;
		}
		log.debug("Content type:" + wrapper.getContentType("fileAttachment"));
		log.debug("File Name:" + wrapper.getFilesystemName("fileAttachment"));
		File inputFile = wrapper.getFile("fileAttachment");
		log.debug("Contents successfully read");

		AttachmentFile attachment = new AttachmentFile(wrapper.getFilesystemName("fileAttachment"),
				wrapper.getContentType("fileAttachment"), inputFile);
		// Only the exact values run and runStep store the file. Any other srcType is logged and
		// nothing is stored, but the redirect below still happens.
		if ("run".equals(srcType)) {
			testRunService.addTestRunAttachment(runId, attachment);
			log.debug("Run Attachment created!");
		} else if ("runStep".equals(srcType)) {
			testRunService.addTestRunStepAttachment(runStepId, attachment);
			log.debug("RunStep Attachment created!");
		} else {
			log.debug("Invalid attachment source received");
		}
		// The marker defaults to runSection and becomes the step id only for runStep uploads. For
		// example, runStepId 7 gives &attachmentPageMarker=7.
		String attachmentPageMarker = "&attachmentPageMarker=runSection";
		if("runStep".equals(srcType))
			attachmentPageMarker="&attachmentPageMarker="+runStepId; 
		log.debug("source : "+source);
		return getRedirect("/secure/ShowTestRunDetail.jspa?runId=" + runId
				+ "&cycleId="+ cycleId + "&inline=true&decorator=dialog" + attachmentPageMarker + "&source="+source+"&iterationId="+iterationId);
	}

	/**
	 * Only logs the call and selects the showAttachments view; the list itself comes from
	 * getTestRunAttachments.
	 */
	public String doShowAttachmentList() {
		log.debug("Retrieving attachment list for runid:" + runId);
		return "showAttachments";
	}

	public List<TestRunAttachmentOutputBean> getTestRunAttachments() {
		// An InvalidDataException from the service is caught and turned into an empty list instead
		// of being propagated.
		try {
			return testRunService.getTestRunAttachments(runId);
		} catch (InvalidDataException e) {
			return Collections.emptyList();
		}

	}

	public Integer getRunId() {
		return runId;
	}

	public void setRunId(Integer runId) {
		this.runId = runId;
	}
	
	public Integer getRunStepId() {
		return runStepId;
	}

	public void setRunStepId(Integer runStepId) {
		this.runStepId = runStepId;
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Integer getIterationId() {
		return iterationId;
	}

	public void setIterationId(Integer iterationId) {
		this.iterationId = iterationId;
	}

}
