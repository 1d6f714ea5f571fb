/*
 * Entity for the testrunattachment table holding a required file name and an optional MIME type
 * for an attachment that must belong to a TestRun and may also belong to one of its TestRunSteps.
 */
package com.zalviria.synapse.ao.upgrade.v820;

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
