/*
 * Active Objects entity that holds one parameter name and value captured for a TestRunStep inside
 * a TestRunIteration.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface RunParamValue extends Entity {
    
    @NotNull TestRunIteration getTestRunIteration();
    void setTestRunIteration(TestRunIteration iter);
    
    @NotNull TestRunStep getTestRunStep();
    void setTestRunStep(TestRunStep stepParam);

    @NotNull String getParamName();
    void setParamName(String e);

    @NotNull String getParamValue();
    void setParamValue(String e);

    /**
     * Defaults to 0 when not set; TestRunIteration and TestRunStep both list these rows through
     * getRunParamValues.
     */
    @NotNull @Default("0") Integer getParamRef();
    void setParamRef(Integer e);
    
}
