/*
 * Entity for the teststep table: a step of a test case id with required step text and an optional
 * expected result, both unlimited length, plus inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {
    
    @NotNull
    Long getTcId();
    void setTcId(Long tcId);
    
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getStep();
    void setStep(String Step);
    
    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    void setExpectedResult(String expectedResult);
    
}
