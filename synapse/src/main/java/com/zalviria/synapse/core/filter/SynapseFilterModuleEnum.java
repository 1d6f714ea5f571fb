/*
 * Pairs each filter module with its stored name string and an i18n label key. getEnum turns a
 * stored name back into a constant, and getLabel translates the key for whoever is logged in.
 * toString gives the stored name, so string concatenation yields that key.
 */
package com.zalviria.synapse.core.filter;

import com.atlassian.jira.component.ComponentAccessor;

public enum SynapseFilterModuleEnum {
	
	/**
	 * The first argument is the name matched by getEnum; the second is the label key passed to
	 * getText.
	 */
	REQUIREMENT ("requirement-module", "synapse.module.label.requirement.management"), 
	TRACEABILITY ("traceability-module", "synapse.module.label.traceability"),
	
	TEST_PLAN_SUMMARY_UNRESOLVED ("test-plan-summary-unresolved-module", "synapse.module.label.test.plan.unresolved"),
	
	TEST_PLAN_REPORT ("test-plan-report-module", "synapse.module.label.test.plan.report"),
	TEST_CYCLE_REPORT ("test-cycle-report-module", "synapse.module.label.test.cycle.report"),
	REQ_COVERAGE_REPORT ("req-coverage-report-module", "synapse.module.label.req.coverage.report"),
	
	
	ADHOC_RUN_REPORT ("adhoc-run-report-module", "synapse.module.label.adhoc.run.report"),
	MODULE_REQ_BASED_REPORT	("req-based-report-module", "synapse.module.label.req.based.report"),
	MODULE_TEST_EXEC_BASED_REPORT ("test-execution-based-report-module", "synapse.module.label.test.exec.report"),
	MODULE_EXEC_DATE_WISE_REPORT ("test-execution-datewise-based-report-module", "synapse.module.label.test.exec.date.report"),
	MODULE_DEFECT_MATRIX_REPORT ("defect-matrix-report-module", "synapse.module.label.defect.matrix.report"),
	
	MODULE_TEST_SUITE_REPORT ("test-suite-report-module", "synapse.module.label.defect.test.suite.report"),
	
	MODULE_TC_BURNDOWN_REPORT ("testcase-burndown-report-module", "synapse.testcase.burndown.report");

	
	private String name;
	/** The label's i18n key: labels are translated per call in getLabel for the current user. */
	private String label;
	
	SynapseFilterModuleEnum (String name, String label){
		this.name = name;
		this.label = label;
	}
		
	public String getName(){
		return this.name;	
	}

	public String getLabel(){
		// Fetches the logged-in user on every call, so one constant can give different text per
		// request.
		return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()).getText(this.label);	
	}
	
	/**
	 * Matches on the name string, not the constant name; returns null for an unknown or null key.
	 */
	public static SynapseFilterModuleEnum getEnum(String key){
		for(SynapseFilterModuleEnum enumValue: SynapseFilterModuleEnum.values()){
			if(enumValue.getName().equals(key)){
				return enumValue;
			}	
		}
		
		return null;
	}

	@Override
	public String toString(){
		// REQUIREMENT prints as requirement-module, so valueOf on this output throws
		// IllegalArgumentException; use getEnum to convert back.
		return getName();
	}
}
