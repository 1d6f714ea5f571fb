/*
 * Declares the testrunattachment entity, which stores a file name and an optional MIME type,
 * belongs to a required TestRun and may also point to a TestRunStep.
 */
package com.zalviria.synapse.ao.upgrade.v841;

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
