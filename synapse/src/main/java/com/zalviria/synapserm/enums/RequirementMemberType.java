/*
 * Maps the member kind of a requirement to a stored integer, 0 for a suite and 1 for an issue.
 */
package com.zalviria.synapserm.enums;

public enum RequirementMemberType {

    SUITE(0),
    ISSUE(1);
    RequirementMemberType(Integer typeValue){
        this.typeValue = typeValue;
    }

    private Integer typeValue;

    /**
     * Values other than 0 or 1 return null, so callers must handle an unrecognised type code.
     */
    public static RequirementMemberType getRequirementMemberType(Integer value){
        if(value == 1){
            return ISSUE;
        }else if(value == 0){
            return SUITE;
        }
        return null;
    }

    public Integer getTypeValue() {
        return typeValue;
    }
}
