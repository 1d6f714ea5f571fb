/*
 * Entity for the testsuitelabel table attaching one required text label to a required TestSuite; a
 * suite may carry many labels.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuitelabel")
public interface TestSuiteLabel extends Entity {
    
    @NotNull
    TestSuite getTestSuite();
    void setTestSuite(TestSuite testSuite);
    
    @NotNull
    String getLabel();
    void setLabel(String label);
    
}
