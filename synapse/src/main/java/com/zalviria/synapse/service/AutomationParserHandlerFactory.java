/*
 * Resolves a type string to a SynapseAutomationHandler, and may throw InvalidDataException
 * instead.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.handler.SynapseAutomationHandler;

public interface AutomationParserHandlerFactory {

	public SynapseAutomationHandler getHandler(String type) throws InvalidDataException;
}
