/*
 * Maps a requirement suite's enabled state to the stored integer, 1 for enabled and 0 for
 * disabled.
 */
package com.zalviria.synapserm.enums;

public enum ReqSuiteStateEnum {

    ENABLED(1),
    DISABLED(0);

    private Integer value;

    ReqSuiteStateEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static ReqSuiteStateEnum getTestSuiteEnum(Integer value) {
        // Only 0 yields DISABLED; every other number maps to ENABLED, and a null argument fails
        // when unboxed.
        if(value == 0){
            return DISABLED;
        }
        return ENABLED;
    }



}
