/*
 * Chooses a new XML result handler for a test type name and turns any other name into a localized
 * InvalidDataException.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.handler.JunitAutomationXMLHandler;
import com.zalviria.synapse.handler.SeleniumAutomationXMLHandler;
import com.zalviria.synapse.handler.SynapseAutomationHandler;
import com.zalviria.synapse.service.AutomationParserHandlerFactory;

public class AutomationParserHandlerFactoryImpl implements AutomationParserHandlerFactory{

    private final I18nHelper i18n;

    public AutomationParserHandlerFactoryImpl(I18nHelper i18n){
        this.i18n = i18n;
    }
    @Override
    public SynapseAutomationHandler getHandler(String testType) throws InvalidDataException {
        // Matching is exact and case-sensitive, so junit in lower case or a null type falls to the
        // error branch; each call creates a new handler, so separate parses share no handler
        // state.
        if("JUNIT".equals(testType)) {
            return new JunitAutomationXMLHandler();
        }else if("SELENIUM".equals(testType)) {
            return new SeleniumAutomationXMLHandler();
        }else{
            throw new InvalidDataException(i18n.getText("synapse.automation.validation.invalid.app", testType));
        }

    }
}
