/*
 * Sequenced entity that names a parameter with a required integer scope and scope reference id;
 * its values are the TestParamValue rows whose getTestParam points back here.
 */
package com.zalviria.synapse.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestParam extends SequenceEntity {
    
    @NotNull String getName();
    void setName(String name);

    @NotNull Integer getScope();
    void setScope(Integer scope);
        
    @NotNull Long getScopeRefId();
    void serScopeRefId(Long id);
    void setScopeRefId(Long id);

    @OneToMany(reverse = "getTestParam")
    TestParamValue[] getTestParamValues();
}
