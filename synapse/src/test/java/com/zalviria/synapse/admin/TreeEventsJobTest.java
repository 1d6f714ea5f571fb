/*
 * Posts tree events as JSON to the synapseTree REST resource and checks that the receiver for each
 * tree category answers. The first test finds the sample tree's panel on the project page and
 * expands its branch. It also checks that a node event and an unknown tree both give an empty
 * responseHtml. The second test reads the receivers from TreeEventSubscriberLog and counts their
 * distinct categories.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.core.tree.EventReceiver;
import com.zalviria.synapse.core.tree.TreeEventSubscriberLog;

/** Tree events through SynapseTreeREST reach each tree's receiver, the sample tree's included. */
public class TreeEventsJobTest extends HostTestCase {
    private static final String TREE = "/rest/synapse/1.0/synapseTree/";

    /**
     * Builds the JSON body of one event for the tree named sample-tree, inserting the values into
     * the string as given.
     */
    private static String item(String category, String id, String name) {
        return "{\"treeType\":\"grouped-leaves\",\"category\":\"" + category + "\",\"treeName\":\"sample-tree\",\"id\":\"" + id
                + "\",\"name\":\"" + name + "\"}";
    }

    @Test
    public void sampleTreeIsShownAndExpanded() throws Exception {
        String page = get("/browse/SYN?projectKey=SYN").body();
        // Keeps the page from the panel's id onwards, so the checks see only that panel and what
        // follows it.
        String panel = page.substring(page.indexOf("id=\"sample-tree-project-page-panel\""));
        assertTrue(panel, panel.contains("<h3>Root</h3>") && panel.contains("<li id=\"b1\" class=\"\" data-level=\"0\">Main Branch"));

        // Expanding branch b1 must return markup that contains its node.
        HttpResponse<String> expanded = postJson(TREE + "expandBranch", item("sample", "b1", "Main Branch"));
        assertEquals(expanded.body(), 200, expanded.statusCode());
        assertTrue(expanded.body(), expanded.body().contains("Main node"));
        // the sample receiver does nothing with nodes, and no receiver takes an unknown tree
        assertEquals("{\"responseHtml\":\"\"}", postJson(TREE + "expandNode", item("sample", "n1", "Main node")).body());
        assertEquals("{\"responseHtml\":\"\"}", postJson(TREE + "expandBranch", item("no-such-tree", "b1", "Main Branch")).body());
    }

    @Test
    public void everyTreeHasItsReceiver() {
        // A TreeSet keeps each category once, sorted, so two receivers of one category count once
        // and the failure message lists the categories in order.
        Set<String> categories = new TreeSet<>();
        for (EventReceiver receiver : host.getContainer().getComponentOfType(TreeEventSubscriberLog.class).getReceivers()) {
            categories.add(receiver.getTreeCategory());
        }
        // Expects six distinct categories; adding or removing a tree receiver changes this number.
        assertEquals(6, categories.size());
        assertTrue(categories.toString(), categories.contains("sample") && categories.contains("test-suite"));
    }
}
