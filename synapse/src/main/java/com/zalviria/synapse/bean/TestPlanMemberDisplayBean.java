/*
 * Extends a plan member output bean with a TestPlanDisplayBean for the member's plan, reusing the
 * TestPlanMember wrapped by the bean passed in.
 */
package com.zalviria.synapse.bean;

public class TestPlanMemberDisplayBean extends TestPlanMemberOutputBean {
	private TestPlanDisplayBean tpDisplayBean;

	public TestPlanMemberDisplayBean(TestPlanMemberOutputBean testPlanMemberOutputBean) {
		super(testPlanMemberOutputBean.testPlanMember);
		tpDisplayBean = new TestPlanDisplayBean(testPlanMember.getTpId());
	}
	
	public TestPlanDisplayBean getTpDisplayBean() {
		return tpDisplayBean;
	}

}
