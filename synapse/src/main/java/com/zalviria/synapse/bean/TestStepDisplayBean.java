/*
 * Extends the test step output bean so that step, expected result and step data are returned as
 * wiki-rendered HTML, using the render context of the step's test case issue. Separate getters
 * return the unrendered text HTML-encoded instead.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.opensymphony.util.TextUtils;

public class TestStepDisplayBean extends TestStepOutputBean {

	/**
	 * Looked up once when the class loads and shared by all instances.
	 */
	private static IssueManager issueManager = ComponentAccessor.getIssueManager();
	private static RendererManager rendererManager = ComponentAccessor.getRendererManager();
	private static JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
	private IssueRenderContext issueRenderContext = null;

	/**
	 * Only the AO is taken from the given bean. The render context stays null when the tcId
	 * resolves to no issue, and the renderer then receives that null.
	 */
	public TestStepDisplayBean(TestStepOutputBean testStepOutputBean) {
		super(testStepOutputBean.testStepAO);
		Issue issue = issueManager.getIssueObject(testStepOutputBean.getTcId());
		if (issue != null)
			issueRenderContext = issue.getIssueRenderContext();
	}

	/**
	 * A null stored step gives "" instead of a render call.
	 */
	@Override
	public String getStep(){
		String text = super.getStep();
		String wikiRenderedText = "";
		if (text != null) {
			wikiRenderedText = renderer.render(text, issueRenderContext);
		}
		return wikiRenderedText;
	}

	@Override
	public String getExpectedResult(){
		String text = super.getExpectedResult();
		String wikiRenderedText = "";
		if (text != null) {
			wikiRenderedText = renderer.render(text, issueRenderContext);
		}
		return wikiRenderedText;
	}

	@Override
	public String getStepData() {
		String text = super.getStepData();
		String wikiRenderedText = "";
		if (text != null) {
			wikiRenderedText = renderer.render(text, issueRenderContext);
		}
		return wikiRenderedText;
	}

	/**
	 * Encodes the parent's raw wiki text rather than the rendered HTML.
	 */
	public String getStepHtmlEncoded() {
		String text = super.getStep();
		return TextUtils.htmlEncode(text);
	}

	public String getExpectedResultHtmlEncoded() {
		String text = super.getExpectedResult();
		return TextUtils.htmlEncode(text);
	}

	public String getStepDataHtmlEncoded() {
		String text = super.getStepData();
		return TextUtils.htmlEncode(text);
	}
}
