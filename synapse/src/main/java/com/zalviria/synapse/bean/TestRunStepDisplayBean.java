/*
 * Extends the step output bean so a step's text, data and expected result come out with "<<name>>"
 * placeholders replaced by the run's parameter values. The constructor sorts the parent's
 * parameter values into three maps by paramRef, one map per text field. Each Raw getter unescapes
 * HTML, substitutes, and escapes the result again. Each Html getter substitutes and then renders
 * with the renderer and issueRenderContext inherited from the parent. A placeholder with no
 * matching value is left unchanged.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class TestRunStepDisplayBean extends TestRunStepOutputBean {

	/**
	 * Keyed by parameter name; a later value with the same name overwrites an earlier one.
	 */
	Map<String, RunParamValueOutputBean> stepParamValueMap = new HashMap<>();
	Map<String, RunParamValueOutputBean> stepDataParamValueMap = new HashMap<>();
	Map<String, RunParamValueOutputBean> expResultParamValueMap = new HashMap<>();

	public TestRunStepDisplayBean(TestRunStep testRunStep) {
		super(testRunStep);
		Collection<RunParamValueOutputBean> paramValues = super.getRunParamValues();
		if (paramValues != null && paramValues.size() > 0) {
			for (RunParamValueOutputBean paramValue : paramValues) {
				// paramRef 0 feeds the step map, 1 the step data map and 2 the expected result
				// map; any other value is ignored.
				switch (paramValue.getParamRef()) {
				case 0:
					stepParamValueMap.put(paramValue.getParamName(), paramValue);
					break;
				case 1:
					stepDataParamValueMap.put(paramValue.getParamName(), paramValue);
					break;
				case 2:
					expResultParamValueMap.put(paramValue.getParamName(), paramValue);
					break;
				default:
					break;
				}
			}
		}
	}

	public String getStepHtml() {
		String renderedText = super.getStepRaw();
		// Unescaping first lets placeholders stored as &lt;&lt;name&gt;&gt; match. For example,
		// "Open <<url>>" with url=a.com becomes "Open a.com" before rendering.
		String superStep = StringEscapeUtils.unescapeHtml(super.getStepRaw());
		List<String> params = PluginUtil.extractTestParams(superStep);
		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (stepParamValueMap.get(param) != null) {
					String paramVale = stepParamValueMap.get(param).getParamValue();
					superStep = superStep.replace("<<" + param + ">>", paramVale);
				}
			}
			// Here the unescaped text replaces the stored text whenever any placeholder was found,
			// even if none had a value.
			renderedText = superStep;
		}
		renderedText = renderer.render(renderedText, issueRenderContext);
		return renderedText;
	}

	@Override
	public String getStepRaw() {
		String superStep = super.getStepRaw();
		String step = StringEscapeUtils.unescapeHtml(superStep);
		List<String> params = PluginUtil.extractTestParams(step);

		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (stepParamValueMap.get(param) != null) {
					String paramVale = stepParamValueMap.get(param).getParamValue();
					step = step.replace("<<" + param + ">>", paramVale);
				}
			}
			// Escaped again so the raw form matches the parent's escaped text; with no
			// placeholders the stored text is returned untouched.
			return StringEscapeUtils.escapeHtml(step);
		}
		return superStep;
	}

	public String getStepDataHtml() {
		String renderedText = super.getStepDataRaw();
		String superStepData = StringEscapeUtils.unescapeHtml(super.getStepDataRaw());
		List<String> params = PluginUtil.extractTestParams(superStepData);
		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (stepDataParamValueMap.get(param) != null) {
					String paramVale = stepDataParamValueMap.get(param).getParamValue();
					superStepData = superStepData.replace("<<" + param + ">>", paramVale);
					// Unlike getStepHtml, the text is switched only after an actual replacement,
					// so text whose placeholders all lack values is rendered in its stored escaped
					// form.
					renderedText = superStepData;
				}
			}
		}
		renderedText = renderer.render(renderedText, issueRenderContext);
		return renderedText;
	}

	@Override
	public String getStepDataRaw() {
		String superStepData = super.getStepDataRaw();
		String stepData = StringEscapeUtils.unescapeHtml(superStepData);
		List<String> params = PluginUtil.extractTestParams(stepData);
		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (stepDataParamValueMap.get(param) != null) {
					String paramVale = stepDataParamValueMap.get(param).getParamValue();
					stepData = stepData.replace("<<" + param + ">>", paramVale);
				}
			}
			return StringEscapeUtils.escapeHtml(stepData);
		}
		return superStepData;
	}

	public String getExpectedResultHtml() {
		String renderedText =  super.getExpectedResultRaw();
		String superExpResult = StringEscapeUtils.unescapeHtml(super.getExpectedResultRaw());
		List<String> params = PluginUtil.extractTestParams(superExpResult);
		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (expResultParamValueMap.get(param) != null) {
					String paramVale = expResultParamValueMap.get(param).getParamValue();
					superExpResult = superExpResult.replace("<<" + param + ">>", paramVale);
					// Same rule as getStepDataHtml: the text changes only once a placeholder is
					// actually replaced.
					renderedText = superExpResult;
				}
			}
		}
		renderedText = renderer.render(renderedText, issueRenderContext);
		return renderedText;
	}

	@Override
	public String getExpectedResultRaw() {
		String superExpResult = super.getExpectedResultRaw();
		String expResult = StringEscapeUtils.unescapeHtml(superExpResult);
		List<String> params = PluginUtil.extractTestParams(expResult);
		if (params != null && params.size() > 0) {
			for (String param : params) {
				if (expResultParamValueMap.get(param) != null) {
					String paramVale = expResultParamValueMap.get(param).getParamValue();
					expResult = expResult.replace("<<" + param + ">>", paramVale);
				}
			}
			// Escaped again for the raw view; with no placeholders the stored expected result is
			// returned as is.
			return StringEscapeUtils.escapeHtml(expResult);
		}
		return superExpResult;
	}

}
