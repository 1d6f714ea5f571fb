/*
 * Active Objects entity that joins one TestStep and one TestParam, both required references, with
 * a required integer reference. IterationParam rows are listed here through their
 * getTestStepParam.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestStepParam extends Entity {

    @NotNull TestStep getTestStep();
    void setTestRunStep(TestStep stepId);
    void setTestStep(TestStep testStep);

    @NotNull TestParam getTestParam();
    void setTestParam(TestParam paramId);

    /**
     * Required with no default, unlike RunParamValue.getParamRef, which defaults to 0.
     */
    @NotNull Integer getParamRef();
    void setParamRef(Integer e);

    @OneToMany(reverse = "getTestStepParam")
    IterationParam[] getIterationParams();
}
