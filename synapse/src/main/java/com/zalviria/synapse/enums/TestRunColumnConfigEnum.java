/*
 * Lists the five columns a test run table can show, each pairing a lookup key string with a
 * default display name that callers read through getKey and getName.
 */
package com.zalviria.synapse.enums;

public enum TestRunColumnConfigEnum {
	TEST_RUN_RESULT("synapse.common.label.result","Result"),
	TEST_RUN_TESTER("synapse.web.dlg.label.ty.tester","Tester"),
	TEST_RUN_COMMENTS("synapse.common.label.comments","Comments"),
	TEST_RUN_ATTACHMENT_COUNT("synapse.report.test.cycle.header.attachments","Attachments"),
	TEST_RUN_DEFECT_COUNT("synapse.report.test.cycle.header.bug","Defect(s)");
	
	private String key;
	private String name;
	
	private TestRunColumnConfigEnum(String key, String name) {
		this.key = key;
		this.name = name;
	}
	
	public String getKey() {
        return this.key;
    }
	
	public String getName() {
        return this.name;
    }

}
