/*
 * Sequenced entity that names one iteration, with a required order number and an optional test
 * case id; IterationParam rows attach to it through getTestIteration.
 */
package com.zalviria.synapse.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestIteration extends SequenceEntity {

    @NotNull String getName();
    void setName(String name);

    @NotNull Integer getOrderNumber();
    void setOrderNumber(Integer orderNumber);

    Long getTestCase();
    void setTestCase(Long testCase);

    @OneToMany(reverse = "getTestIteration")
    IterationParam[] getIterationParams();
}
