/*
 * Base for SAX handlers that give back what they parsed as an AutomationResultBean.
 */
package com.zalviria.synapse.handler;

import com.zalviria.synapse.automation.bean.AutomationResultBean;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SynapseAutomationHandler extends DefaultHandler {
	public abstract AutomationResultBean getAutomationResultBean(); 
}
