/*
 * One required value string of a TestParam, ordered by the inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.schema.NotNull;

public interface TestParamValue extends SequenceEntity {
  @NotNull
  public TestParam getTestParam();
  public void setTestParam(TestParam testParam);

  @NotNull
  public String getValue();
  public void setValue(String value);
}
