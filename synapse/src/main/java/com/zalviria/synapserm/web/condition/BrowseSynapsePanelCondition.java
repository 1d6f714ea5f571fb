/*
 * Web-fragment condition that takes no configuration and shows its fragment in every context,
 * because shouldDisplay returns true without looking at the map.
 */
package com.zalviria.synapserm.web.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.log4j.Logger;

public class BrowseSynapsePanelCondition implements Condition {

    private static final Logger log = Logger.getLogger(BrowseSynapsePanelCondition.class);

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        return true;
    }
}
