package com.zalviria.synapse.web.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestRunService;

import org.apache.log4j.Logger;

/**
 * One run of a cycle (ShowTestRunDetail.jspa?runId=..&cycleId=..): its test case, status, steps and
 * attachments, where the run links, the assignment mail and the attachment upload lead.
 */
public class TestRunDetailAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(TestRunDetailAction.class);

	private final TestRunService testRunService;
	private final I18nHelper i18n;

	private Integer runId;
	private Integer cycleId;
	private TestRunOutputBean testRun;

	public TestRunDetailAction(TestRunService testRunService, I18nHelper i18n) {
		this.testRunService = testRunService;
		this.i18n = i18n;
	}

	@Override
	protected String doExecute() {
		try {
			testRun = runId == null ? null : testRunService.getTestRun(runId);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
		}
		// A run of another cycle than the link names is not shown.
		if (testRun == null || (cycleId != null && !cycleId.equals(testRun.getCycle().getID()))) {
			testRun = null;
			addErrorMessage(i18n.getText("synapse.web.panel.cycle.showrundetails.norecord.message", "TR" + runId));
			return ERROR;
		}
		return SUCCESS;
	}

	public TestRunOutputBean getTestRun() {
		return testRun;
	}

	public Integer getRunId() {
		return runId;
	}

	public void setRunId(Integer runId) {
		this.runId = runId;
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}
}
