/*
 * Active Objects entity in table testcasedetails, keyed by a required TcId, with a Type column and
 * two child lists: TestStep and AutomationStep.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity {
  /**
   * Type defaults to 0, the value of MANUAL; AUTOMATION is 1.
   */
  public final static Integer MANUAL     = 0;
  public final static Integer AUTOMATION = 1;
  
  @NotNull
  public Long getTcId();
  public void setTcId(Long tcId);

  @NotNull
  @Default("0")
  public Integer getType();
  public void setType(Integer type);

  @OneToMany(reverse = "getTestCaseDetails")
  public TestStep [] getTestSteps();

  @OneToMany(reverse = "getTestCaseDetails")
  public AutomationStep [] getAutomationSteps();
  
}
