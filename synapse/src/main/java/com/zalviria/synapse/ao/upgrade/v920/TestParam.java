/*
 * SequenceEntity subtype for a named parameter with a required integer scope and scope reference
 * ID. It parents TestParamValue rows, which point back through getTestParam.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestParam extends SequenceEntity {
  @NotNull
  public String getName();
  public void setName(String name);
  
  @NotNull
  public Integer getScope();
  public void setScope(Integer scope);  

  @NotNull
  public Long getScopeRefId();
  public void serScopeRefId(Long scopeRefId);  
  public void setScopeRefId(Long scopeRefId);

  @OneToMany(reverse = "getTestParam")
  public TestParamValue [] getTestParamValues();
}
