/*
 * Active Objects entity in table testsuitelabel that attaches one required label string to a
 * required TestSuite; TestSuite.getLabels reads these rows.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuitelabel")
public interface TestSuiteLabel extends Entity {

    @NotNull TestSuite getTestSuite();
    void setTestSuite(TestSuite testSuite);

    @NotNull String getLabel();
    void setLabel(String label);
}
