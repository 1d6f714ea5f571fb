/*
 * Attachment record naming a file and its MIME type for a test run. The test run step is optional,
 * so a file can belong to the run alone.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunattachment")
public interface TestRunAttachment extends Entity {
	
	@NotNull  
	TestRun getTestRun();
	
	void setTestRun(TestRun testRun);
	
	TestRunStep getTestRunStep();
	
	void setTestRunStep(TestRunStep testRunStep);
	
	@NotNull
	String getFileName();
	
	void setFileName(String fileName);
	
	String getMimeType();
	
	void setMimeType(String mimeType);
	
}
