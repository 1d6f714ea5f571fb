/*
 * SequenceEntity subtype for a named iteration with a required order number and a plain Long test
 * case value. Its IterationParam rows point back through getTestIteration.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestIteration extends SequenceEntity {
  @NotNull
  public String getName();
  public void setName(String name);

  @NotNull
  public Integer getOrderNumber();
  public void setOrderNumber(Integer orderNumber);
  
  public Long getTestCase();
  public void setTestCase(Long tcId);

  @OneToMany(reverse = "getTestIteration")
  public IterationParam [] getIterationParams();
}
