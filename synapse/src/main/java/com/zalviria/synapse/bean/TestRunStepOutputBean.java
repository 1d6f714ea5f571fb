/*
 * Exposes one test run step for serialization and page rendering. The raw text getters pass the
 * stored step, step data, expected result and actual result through unchanged. The rendered
 * getters turn the same text into Jira wiki HTML, using the test case issue's render context, or
 * the test plan issue's context when the test case issue is missing. Linked bugs, attachments,
 * parameter values and the iteration bean are built on the first getter call and cached in fields.
 * Because of that caching, toString shows only what earlier getter calls have filled.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.zalviria.synapse.ao.RunParamValue;
import com.zalviria.synapse.ao.TestRunAttachment;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
public class TestRunStepOutputBean {
	/**
	 * Every getter reads this step at each call, so output follows the step's current values.
	 */
	protected TestRunStep testRunStep;
	/**
	 * Null when no issue exists for the run's tcId; the render context then falls back to the test
	 * plan issue.
	 */
	protected Issue testCase;
	private TestRunIterationOutputBean testRunIterationOutputBean;
	private Collection<RunParamValueOutputBean> runParamValues;
	/**
	 * Filled by the constructor, but each rendering getter resolves its own local context and
	 * renderer.
	 */
	IssueRenderContext issueRenderContext = null;
	JiraRendererPlugin renderer = null;
	/**
	 * Stays null until getTestRunStepBugsWrapper finds at least one linked bug.
	 */
	@XmlElement
	private Collection<IssueWrapperBean> testRunStepBugsWrapper;

	/**
	 * Stays null until getTestRunStepAttachments is called, and is never null after that.
	 */
	@XmlElement
	private Collection<TestRunAttachmentOutputBean> testRunStepAttachments;

	/**
	 * The fallback calls getIssueRenderContext on the test plan issue directly, so it needs the
	 * cycle's tpId to resolve to an existing issue.
	 */
	public TestRunStepOutputBean(TestRunStep testRunStep) {
		this.testRunStep = testRunStep;
		testCase = ComponentAccessor.getIssueManager().getIssueObject(
				testRunStep.getTestRun().getTcId());
		if (testCase != null)
			issueRenderContext = testCase.getIssueRenderContext();
		else {
			Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(
					testRunStep.getTestRun().getTestCycle().getTpId());
			issueRenderContext = testPlan.getIssueRenderContext();
		}

		renderer = ComponentAccessor.getRendererManager().getRendererForType(
				"atlassian-wiki-renderer");
	}

	@XmlElement
	public Integer getID() {
		return testRunStep.getID();
	}

	@XmlElement
	public String getStep() {
		// A null, empty or whitespace-only step returns "" and is never passed to the renderer.
		if (StringUtils.isBlank(testRunStep.getStep())) {
			return "";
		}
		// Resolved again on every call using the same test-case-then-test-plan rule as the
		// constructor.
		IssueRenderContext issueRenderContext = null;
		if (testCase != null)
			issueRenderContext = testCase.getIssueRenderContext();
		else {
			Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(
					testRunStep.getTestRun().getTestCycle().getTpId());
			issueRenderContext = testPlan.getIssueRenderContext();
		}
		JiraRendererPlugin renderer = ComponentAccessor.getRendererManager()
				.getRendererForType("atlassian-wiki-renderer");
		return renderer.render(testRunStep.getStep(),
				issueRenderContext);
	}

	@XmlElement
	public String getExpectedResult() {
		// Uses the same blank check and render path as getStep, applied to the expected result.
		if (StringUtils.isBlank(testRunStep.getExpectedResult())) {
			return "";
		}
		IssueRenderContext issueRenderContext = null;
		if (testCase != null)
			issueRenderContext = testCase.getIssueRenderContext();
		else {
			Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(
					testRunStep.getTestRun().getTestCycle().getTpId());
			issueRenderContext = testPlan.getIssueRenderContext();
		}
		JiraRendererPlugin renderer = ComponentAccessor.getRendererManager()
				.getRendererForType("atlassian-wiki-renderer");
		return renderer.render(
				testRunStep.getExpectedResult(), issueRenderContext);
	}

	@XmlElement
	public String getActualResult() {
		// Uses the same blank check and render path as getStep, applied to the actual result.
		if (StringUtils.isBlank(testRunStep.getActualResult())) {
			return "";
		}
		IssueRenderContext issueRenderContext = null;
		if (testCase != null)
			issueRenderContext = testCase.getIssueRenderContext();
		else {
			Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(
					testRunStep.getTestRun().getTestCycle().getTpId());
			issueRenderContext = testPlan.getIssueRenderContext();
		}
		JiraRendererPlugin renderer = ComponentAccessor.getRendererManager()
				.getRendererForType("atlassian-wiki-renderer");
		return renderer.render(testRunStep.getActualResult(),
				issueRenderContext);
	}

	/**
	 * Unlike getStep, this returns the stored wiki text unrendered and can return null.
	 */
	@XmlElement
	public String getStepRaw() {
		return testRunStep.getStep();
	}

	@XmlElement
	public String getExpectedResultRaw() {
		return testRunStep.getExpectedResult();
	}

	@XmlElement
	public String getActualResultRaw() {
		return testRunStep.getActualResult();
	}

	@XmlElement
	public String getStatus() {
		return testRunStep.getStatus();
	}
	
	/**
	 * Maps the stored status through TestRunStatusEnum, and an unmatched status comes back as its
	 * own string; for example, a stored "X" that no enum value matches returns "X".
	 */
	public String getStatusKey() {
		TestRunStatusEnum runStatus = TestRunStatusEnum.getEnum(getStatus());
		if(runStatus != null)
			return runStatus.getKey();
		return testRunStep.getStatus();
	}
	
	/**
	 * Returns null when the stored status matches no enum value.
	 */
	public TestRunStatusEnum getStatusEnum() {
		return TestRunStatusEnum.getEnum(getStatus());
	}

	@XmlElement
	public String getStepData() {
		// Uses the same blank check and render path as getStep, applied to the step data.
		if (StringUtils.isBlank(testRunStep.getStepData())) {
			return "";
		}
		IssueRenderContext issueRenderContext = null;
		if (testCase != null)
			issueRenderContext = testCase.getIssueRenderContext();
		else {
			Issue testPlan = ComponentAccessor.getIssueManager().getIssueObject(
					testRunStep.getTestRun().getTestCycle().getTpId());
			issueRenderContext = testPlan.getIssueRenderContext();
		}
		JiraRendererPlugin renderer = ComponentAccessor.getRendererManager()
				.getRendererForType("atlassian-wiki-renderer");
		return renderer.render(testRunStep.getStepData(),
				issueRenderContext);
	}

	@XmlElement
	public String getStepDataRaw() {
		return testRunStep.getStepData();
	}

	/**
	 * Builds the list of linked bugs on the first call that finds any. A step with no bugs leaves
	 * the field null, returns null, and repeats the check on each call.
	 */
	public Collection<IssueWrapperBean> getTestRunStepBugsWrapper() {
		if (testRunStepBugsWrapper == null) {
			// A HashSet drops duplicate issues when two links point to the same bug.
			Set<Issue> issueList = new HashSet<Issue>();
			TestRunBug[] tRunBugs = testRunStep.getTestRunStepBugs();
			if (tRunBugs != null && tRunBugs.length > 0) {
				IssueManager issueManager = ComponentAccessor.getIssueManager();
				PermissionUtil permissionUtil = (PermissionUtil) ComponentAccessor
						.getOSGiComponentInstanceOfType(com.zalviria.synapse.core.util.PermissionUtil.class);
				for (TestRunBug tRunBug : tRunBugs) {
					// Links whose bug issue no longer resolves are skipped.
					Issue issue = issueManager
							.getIssueObject(tRunBug.getBugId());
					// only bugs the current user may view are exposed
					if (issue != null
							&& permissionUtil.hasViewPermission(issue)) {
						issueList.add(issue);
					}
				}
				// The field is still set when the permission filter leaves the set empty, so later
				// calls return that cached empty wrapper.
				testRunStepBugsWrapper = PluginUtil.getIssueWrapper(issueList);
			}
		}
		return testRunStepBugsWrapper;
	}

	/**
	 * Always returns a non-null list, empty when the step has no attachments, in the order of the
	 * step's attachment array.
	 */
	public Collection<TestRunAttachmentOutputBean> getTestRunStepAttachments() {
		if (testRunStepAttachments == null) {
			testRunStepAttachments = new ArrayList<TestRunAttachmentOutputBean>();
			TestRunAttachment[] testRunAttachments = testRunStep.getTestRunAttachments();
			if (testRunAttachments != null && testRunAttachments.length > 0) {
				for (TestRunAttachment testRunAttachment : testRunAttachments) {
					TestRunAttachmentOutputBean testRunAttachmentOutputBean = new TestRunAttachmentOutputBean(
							testRunAttachment);
					testRunStepAttachments.add(testRunAttachmentOutputBean);
				}
			}
		}
		return testRunStepAttachments;
	}

	@Override
	public String toString() {
		// Prints the bug and attachment fields as cached, which shows null for any collection
		// whose getter has not run yet.
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(testRunStep.getID()).append(",");
		// Calls getName on the step's iteration without a null check, so the step must have an
		// iteration.
		buff.append("iteration:")
				.append(testRunStep.getTestRunIteration().getName())
				.append(",");
		buff.append("step:").append(testRunStep.getStep()).append(",");
		buff.append("expectedResult:").append(testRunStep.getExpectedResult())
				.append(",");
		buff.append("actualResult:").append(testRunStep.getActualResult())
				.append(",");
		buff.append("status:").append(testRunStep.getStatus()).append(",");

		buff.append("testRunStepBugsWrapper:")
				.append(testRunStepBugsWrapper).append(",");
		buff.append("testRunStepAttachments:")
				.append(testRunStepAttachments).append("}");
		return buff.toString();
	}
	
	/**
	 * Returns "" when the stored status has no matching StatusLozenge.
	 */
	public String getLozenge() {
		StatusLozenge lozenge = StatusLozenge.getStatusLozenge(testRunStep.getStatus());
		if(lozenge != null)
			return lozenge.getLozenge();
		return "";
	}
	
	/**
	 * Returns the same unrendered value as getActualResultRaw.
	 */
	public String getActualResultWikiText() {
		return testRunStep.getActualResult();
	}
	
	public Integer getTestRunId() {
		return testRunStep.getTestRun().getID();
	}
	
	public Long getTestCaseId() {
		return testRunStep.getTestRun().getTcId();
	}
	
	/**
	 * Built once from the step's iteration and reused on later calls.
	 */
	public TestRunIterationOutputBean getTestRunIteration() {
		if(testRunIterationOutputBean == null)
			testRunIterationOutputBean = new TestRunIterationOutputBean(testRunStep.getTestRunIteration());
		return testRunIterationOutputBean;
	}
	
	/**
	 * Always returns a non-null list, empty when the step has no parameter values, in the order of
	 * the step's array.
	 */
	public Collection<RunParamValueOutputBean> getRunParamValues() {
		if(runParamValues == null) {
			runParamValues = new ArrayList<RunParamValueOutputBean>();
			RunParamValue[] paramValues = testRunStep.getRunParamValues();
			if( paramValues != null && paramValues.length > 0) {
				for(RunParamValue runParamValue : paramValues) {
					runParamValues.add(new RunParamValueOutputBean((runParamValue)));
				}
			}
		}
		return runParamValues;
	}
}
