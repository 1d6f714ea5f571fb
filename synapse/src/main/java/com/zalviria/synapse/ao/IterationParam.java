/*
 * Active Objects entity that joins a TestIteration, a TestStepParam and a TestParamValue; all
 * three references are required, and TestIteration.getIterationParams lists these rows.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface IterationParam extends Entity {
    
    @NotNull TestIteration getTestIteration();
    void setTestIteration(TestIteration iter);
    
    @NotNull TestStepParam getTestStepParam();
    void setTestStepParam(TestStepParam stepParam);

    @NotNull TestParamValue getTestParamValue();
    void setTestParamValue(TestParamValue e);

    
}
