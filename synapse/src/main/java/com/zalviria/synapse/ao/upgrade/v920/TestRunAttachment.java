/*
 * Active Objects entity in table testrunattachment for one file on a TestRun, optionally tied to a
 * single TestRunStep. The file name is required; the MIME type is optional.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunattachment")
public interface TestRunAttachment extends Entity {
  @NotNull
  public TestRun getTestRun();
  public void setTestRun(TestRun testRun);

  public TestRunStep getTestRunStep();
  public void setTestRunStep(TestRunStep testRunStep);
  
  @NotNull
  public String getFileName();
  public void setFileName(String fileName);
  
  public String getMimeType();
  public void setMimeType(String mimeType);
}
