/*
 * Sequenced entity that holds one required string value for a required TestParam.
 */
package com.zalviria.synapse.ao;

import net.java.ao.schema.NotNull;

public interface TestParamValue extends SequenceEntity { 
    
    @NotNull TestParam getTestParam();
    void setTestParam(TestParam param);

    @NotNull String getValue();
    void setValue(String e);
}
