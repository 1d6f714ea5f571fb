/*
 * Exposes one link between a test parameter and a test step. The step bean, the parameter bean and
 * the iteration values are built on first use and cached. The link's paramRef code names which
 * step field the parameter appears in. Instances sort by the step's stored sequence, and two
 * instances are equal when their ids match.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.ao.IterationParam;
import com.zalviria.synapse.ao.TestStepParam;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestStepParamOutputBean implements Comparable<TestStepParamOutputBean> {

	/**
	 * These paramRef codes match the case labels in getParamRefParsed: 0 for step, 1 for step
	 * data, 2 for expected result.
	 */
	public static final Integer TEST_STEP_PARAM_REF_STEP = 0;
	public static final Integer TEST_STEP_PARAM_REF_STEP_DATA = 1;
	public static final Integer TEST_STEP_PARAM_REF_EXP_RESULT = 2;

	private TestStepParam testStepParam;

	private TestParamOutputBean testParamOutputBean;

	private TestStepOutputBean testStepOutputBean;

	private Collection<IterationParamOutputBean> iterationParams;

	public TestStepParamOutputBean(TestStepParam testStepParam) {
		this.testStepParam = testStepParam;
	}

	@XmlElement
	public Integer getId() {
		return testStepParam.getID();
	}

	@XmlElement
	public TestStepOutputBean getTestStep() {
		if(testStepOutputBean == null)
			testStepOutputBean = new TestStepOutputBean(testStepParam.getTestStep());
		return testStepOutputBean;
	}

	@XmlElement
	public TestParamOutputBean getTestParam() {
		if(testParamOutputBean == null)
			testParamOutputBean = new TestParamOutputBean(testStepParam.getTestParam());
		return testParamOutputBean;
	}

	@XmlElement
	public Integer getParamRef() {
		return testStepParam.getParamRef();
	}

	/**
	 * Returns the localized label for the paramRef code, or "" for any code other than 0, 1 or 2.
	 */
	public String getParamRefParsed() {
		I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		switch(testStepParam.getParamRef()) {
			case 0:
				return i18nHelper.getText("synapse.web.panel.label.ts.step");
			case 1:
				return i18nHelper.getText("synapse.web.panel.label.ts.stepdata");
			case 2:
				return i18nHelper.getText("synapse.web.panel.label.ts.expected.results");
			default: return "";
		}
	}

	/**
	 * Always returns a non-null list, empty when the link has no iteration values, cached after
	 * the first call.
	 */
	@XmlElement
	public Collection<IterationParamOutputBean> getIterationParams() {
		if(iterationParams == null) {
			iterationParams = new ArrayList<IterationParamOutputBean>();
			IterationParam[] params = testStepParam.getIterationParams();
			if(params != null && params.length > 0) {
				for (IterationParam param : params) {
					iterationParams.add(new IterationParamOutputBean(param));
				}
			}
		}
		return iterationParams;
	}

	/**
	 * Compares the step sequences as Integers, building each step bean on first use.
	 */
	@Override
	public int compareTo(TestStepParamOutputBean other) {
		return this.getTestStep().getEntitySequence().compareTo(other.getTestStep().getEntitySequence());
	}

	/**
	 * Compares only the ids, so two beans for the same link are equal even if they are separate
	 * instances.
	 */
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof TestStepParamOutputBean)) {
			return false;
		}
		TestStepParamOutputBean othr = (TestStepParamOutputBean) other;
		if(this.getId().intValue() == othr.getId().intValue())
			return true;
		return false;
	}

	/**
	 * Example: id 25 gives 25/10 = 2, then 37*2+25 = 99. An id of 0 or below uses 1/10 = 0, so the
	 * hash equals the id itself.
	 */
	@Override
	public int hashCode() {
		int result = (this.getId() > 0 ? this.getId() : 1) / 10;
		int c = this.getId();
		result = 37 * result + c;
		return result;
	}
}
