/*
 * Exercises the global configuration page: showing it, saving a full form, reading saved values
 * back through ConfigService and re-showing a refused form with its errors. form() builds a new
 * valid form on each call, so a test can change fields without affecting the other. The first test
 * also checks the custom field "Latest Execution Status" and its options for the Test Case type,
 * and that a second show does not create the field again.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.service.ConfigService;

/** The global configuration (ConfigurationAction, ConfigService). */
public class ConfigurationJobTest extends HostTestCase {


    /**
     * A valid form: requirement and bug mapped to different issue types, project SYN, limits of 50
     * and 70, and tester notification on.
     */
    private static Map<String, String> form() {
        Map<String, String> form = new HashMap<>();
        form.put("reqMappedType", typeId("Requirement"));
        form.put("bugMappedType", typeId("Bug"));
        form.put("mappedProjects", "" + ComponentAccessor.getProjectManager().getProjectObjByKey("SYN").getId());
        form.put("mappedTester", "10000");
        form.put("mappedTestLead", "10002");
        form.put("notifyTester", "true");
        form.put("maximumImport", "50");
        form.put("maximumIssueResult", "70");
        return form;
    }

    /**
     * Reads a stored configuration value by key straight from ConfigService, without going through
     * the page.
     */
    private static String value(String key) {
        return host.getContainer().getComponentOfType(ConfigService.class).getConfigMapping(key).getValue();
    }

    @Test
    public void configurationIsSetUpSavedAndReadBack() throws Exception {
        HttpResponse<String> shown = get("/secure/ShowConfiguration.jspa");
        assertEquals(200, shown.statusCode());
        // the set-up mapped the requirement and bug types and made the run status field on test cases
        assertTrue(shown.body(), shown.body().contains("<option value=\"" + typeId("Requirement") + "\" selected>Requirement"));
        // The field is found by name; null means it was never created, which the next assertion
        // catches.
        CustomField status = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects().stream()
                .filter(f -> f.getName().equals("Latest Execution Status")).findFirst().orElse(null);
        assertNotNull(status);
        // The cast picks the IssueContextImpl constructor that takes a project ID, since a bare
        // null would match more than one overload; a null project with the Test Case type asks for
        // the options of that issue type with no project.
        List<String> options = ComponentAccessor.getComponent(OptionsManager.class)
                .getOptions(status.getRelevantConfig(new IssueContextImpl((Long) null, typeId("Test Case"))))
                .stream().map(Option::getValue).collect(Collectors.toList());
        assertTrue(options.toString(), options.containsAll(List.of("Passed", "Failed", "Blocked")));

        HttpResponse<String> saved = post("/secure/SaveConfiguration.jspa", form());
        // A valid save answers with a 302 redirect rather than a page.
        assertEquals(saved.body(), 302, saved.statusCode());
        assertEquals("50", value("synapse.config.maximum.tc.import"));
        assertEquals("true", value("synapse.config.notify.tester"));
        // The form sends no legacy automation field, and the stored value is "N".
        assertEquals("N", value("synapse.config.legacy.automation"));

        String page = get("/secure/ShowConfiguration.jspa").body();
        assertTrue(page, page.contains("name=\"maximumImport\" value=\"50\""));
        assertTrue(page, page.contains("name=\"maximumIssueResult\" value=\"70\""));
        assertTrue(page, page.contains("name=\"notifyTester\" value=\"true\" checked"));
        assertTrue(page, page.contains("<option value=\"10000\" selected>Users"));
        assertTrue(page, page.contains("<option value=\"10002\" selected>Administrators"));
        assertTrue(page, page.contains("\" selected>SYN - Synapse Demo"));
        // enableTestData was not sent, so its box is shown unchecked.
        assertFalse(page, page.contains("name=\"enableTestData\" value=\"true\" checked"));
        // a second show does not make the field again
        assertEquals(1, ComponentAccessor.getCustomFieldManager().getCustomFieldObjects().stream()
                .filter(f -> f.getName().equals("Latest Execution Status")).count());
    }

    @Test
    public void invalidFormIsShownAgainWithItsErrors() throws Exception {
        Map<String, String> form = form();
        // Mapping bugs to Requirement clashes with the requirement mapping, a blank import limit
        // is not a valid count, and the project is dropped, so three errors are expected.
        form.put("bugMappedType", typeId("Requirement"));
        form.put("maximumImport", " ");
        form.remove("mappedProjects");
        HttpResponse<String> refused = post("/secure/SaveConfiguration.jspa", form);
        // A refused form comes back as the page itself with 200 instead of the redirect.
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("Issue type Requirement is already mapped."));
        assertTrue(refused.body(), refused.body().contains("Select a project."));
        assertTrue(refused.body(), refused.body().contains("Enter a valid maximum import count."));
        // the form keeps what was picked
        assertTrue(refused.body(), refused.body().contains("<option value=\"" + typeId("Requirement") + "\" selected>Requirement"));
    }
}
