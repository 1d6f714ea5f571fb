/*
 * Enumerates three requirement completion strategies, each carrying a short code and an i18n key.
 * getStrategyType maps a code back to a constant, and getName resolves the key to display text.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.Arrays;
import java.util.List;

public enum ReqCompletionCalculationStrategyType {
    LATEST_CYCLE_OF_LATEST_PLAN("LCOLP", "synapse.requirement.report.coverage.strategy.lcolp"),
    LATEST_TEST_RUN("LRUN", "synapse.requirement.report.coverage.strategy.lrun"),
    SPECIFIC_TEST_CYCLE("STC", "synapse.requirement.report.coverage.strategy.stc");

    private String code;
    /** Names are translated in getName() for whoever is logged in when it is called. */
    private String nameKey;

    private ReqCompletionCalculationStrategyType(String code, String nameKey){
        this.nameKey = nameKey;
        this.code = code;
    }

    /**
     * Arrays.asList wraps a fresh copy of values(), so the returned list is fixed-size: add or
     * remove throws UnsupportedOperationException.
     */
    public static List<ReqCompletionCalculationStrategyType> getAllStrategies(){
        return Arrays.asList(ReqCompletionCalculationStrategyType.values());
    }

    public String getCode() {
        return code;
    }

    /**
     * A new I18n helper is fetched from ComponentAccessor on every call, so this only works where
     * Jira components are available.
     */
    public String getName() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()).getText(nameKey);
    }

    /**
     * Linear scan with a case-sensitive equals on each constant's code: "LRUN" returns
     * LATEST_TEST_RUN, while "lrun", an unknown code or null returns null, and callers must handle
     * that null.
     */
    public static ReqCompletionCalculationStrategyType getStrategyType(String code) {
        for (ReqCompletionCalculationStrategyType strategy : values()) {
            if (strategy.getCode().equals(code)) {
                return strategy;
            }
        }
        return null;
    }
}
