/*
 * Tests test steps: CSV import through the testStepImport servlet and the TestStepImport action,
 * how steps show on the test case page and its step field, and the change-history audit. It also
 * covers the CSV export and the optional Step Data column. multipart builds the form-data request
 * both import paths take, with the CSV as a file part named importFile; other test classes reuse
 * it. The servlet answers plain text. The action redirects to synapseServletPath on success and
 * renders a page with the reason on failure. The Step Data test turns the test data setting on and
 * back off in a finally block.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestStepService;

/** Test steps on a test case page, their audit, and the steps CSV import (servlet, action) and export. */
public class TestStepsJobTest extends HostTestCase {

    @Test
    public void stepsAddedShowOnTheTestCasePageAndAreAudited() throws Exception {
        Issue tc = issue("SYN-1");
        // The servlet takes the issue id in the query and answers "success"; its header row has no
        // # column.
        HttpResponse<String> r = multipart("/plugins/servlet/testStepImport?issueId=" + tc.getId(), Map.of(),
                "Step,Expected Result\nOpen the sign-in page,The form shows\nType <b>admin</b>,Accepted\n");
        assertEquals("success", r.body());

        String page = get("/browse/SYN-1").body();
        String panel = section(page, "id=\"test-step-panel\"");
        assertTrue(panel, panel.contains("<td>1</td><td><p>Open the sign-in page</p></td><td><p>The form shows</p></td>"));
        // Step text is HTML-escaped on the panel, so <b> shows as text rather than bold.
        assertTrue(panel, panel.contains("<td>2</td><td><p>Type &lt;b&gt;admin&lt;/b&gt;</p></td><td><p>Accepted</p></td>"));
        // no licence: the panel is read-only, so no import link; export stays
        assertFalse(panel, panel.contains("ShowTestStepImport.jspa"));
        assertTrue(panel, panel.contains("testStepExport?issueKey=SYN-1"));
        // the step calculated field
        String field = section(page, "<b>Test Steps:</b>");
        assertTrue(field, field.contains("<th>#</th><th>Step</th><th>Expected Result</th>"));
        assertTrue(field, field.contains("<td>1</td><td><p>Open the sign-in page</p></td><td><p>The form shows</p></td>"));

        // each added step is audited on the issue's history, then the import's summary
        List<ChangeItemBean> items = ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(tc, "Test Step");
        // Two steps give four items. Items 0 and 1 are per step, with an empty Test Data section.
        // Items 2 and 3 are the import summary without it, and both keep the raw <b> unescaped.
        assertEquals(4, items.size());
        assertEquals("[Step #1]\n[Step]\nOpen the sign-in page\n[Test Data]\n\n[Expected Result]\nThe form shows", items.get(0).getToString());
        assertEquals("[Step #2]\n[Step]\nType <b>admin</b>\n[Test Data]\n\n[Expected Result]\nAccepted", items.get(1).getToString());
        assertEquals("[Step 1]\nOpen the sign-in page\n[Expected Result]\nThe form shows", items.get(2).getToString());
        assertEquals("[Step 2]\nType <b>admin</b>\n[Expected Result]\nAccepted", items.get(3).getToString());
    }

    @Test
    public void automationIdentifierShowsOnThePanel() throws Exception {
        Issue tc = issue("SYN-2");
        // The identifier is set directly through the service, and the panel shows it verbatim.
        host.getContainer().getComponentOfType(TestStepService.class).updateAutomationTestIdentifier("com.example.SignInTest#wrongPassword", tc.getId());
        String panel = section(get("/browse/SYN-2").body(), "id=\"automation-testing-panel\"");
        assertTrue(panel, panel.contains("com.example.SignInTest#wrongPassword"));
    }

    @Test
    public void importServletRefusesABlankStepOrAnEmptyFile() throws Exception {
        Issue tc = issue("SYN-2");
        // The export taken before the refused imports is compared afterwards to show they changed
        // nothing.
        String before = get("/plugins/servlet/testStepExport?issueKey=SYN-2").body();
        // A row with an empty step gives "Invalid file.", and a header with no rows gives "The
        // file is empty.".
        assertEquals("Invalid file.", multipart("/plugins/servlet/testStepImport?issueId=" + tc.getId(), Map.of(), "Step,Expected Result\n,Nothing\n").body());
        assertEquals("The file is empty.", multipart("/plugins/servlet/testStepImport?issueId=" + tc.getId(), Map.of(), "Step,Expected Result\n").body());
        assertEquals(before, get("/plugins/servlet/testStepExport?issueKey=SYN-2").body());
    }

    @Test
    public void exportThenImportActionReplacesTheSteps() throws Exception {
        Issue tc = issue("SYN-2");
        // One known step is stored through the action so the export below is predictable; the
        // action's CSV starts with a # column.
        multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc.getId()), "synapseServletPath", "/browse/SYN-2"), "#,Step,Expected Result\n1,Old step,Old result\n");
        String csv = get("/plugins/servlet/testStepExport?issueKey=SYN-2").body();
        // The export starts with a byte order mark and quotes the # header; carriage returns are
        // dropped before comparing.
        assertEquals("\ufeff\"#\",Step,Expected Result\n1,Old step,Old result\n", csv.replace("\r", ""));

        // The import form carries the case id and the return path as fields, which the post below
        // sends back.
        String form = get("/secure/ShowTestStepImport.jspa?tcId=" + tc.getId()).body();
        assertTrue(form, form.contains("name=\"tcId\" value=\"" + tc.getId() + "\""));
        assertTrue(form, form.contains("name=\"synapseServletPath\" value=\"/browse/SYN-2\""));
        HttpResponse<String> r = multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc.getId()), "synapseServletPath", "/browse/SYN-2"),
                "#,Step,Expected Result\n1,Enter a wrong password,An error shows\n2,Press Sign in again,Still refused\n");
        assertEquals(r.body(), 302, r.statusCode());
        // A missing Location header becomes "" and fails the check rather than throwing.
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/browse/SYN-2"));
        String panel = section(get("/browse/SYN-2").body(), "id=\"test-step-panel\"");
        assertFalse(panel, panel.contains("Old step"));
        assertTrue(panel, panel.contains("<td>2</td><td><p>Press Sign in again</p></td><td><p>Still refused</p></td>"));
        // the replaced step is audited as deleted
        List<ChangeItemBean> items = ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(tc, "Test Step");
        // The deletion audit keeps the old step in fromString; items without a fromString are
        // skipped.
        assertTrue(items.stream().anyMatch(i -> i.getFromString() != null && i.getFromString().startsWith("[Step #1]\n[Step]\nOld step")));
    }

    @Test
    public void importActionShowsWhyAFileIsRefused() throws Exception {
        Issue tc = issue("SYN-2");
        // A refused file renders the import page with the reason in a paragraph instead of
        // redirecting.
        String page = multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc.getId())), "#,Step,Expected Result\n1,,x\n").body();
        assertTrue(page, page.contains("<p>Invalid file.</p>"));
        page = multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc.getId())), "#,Step,Expected Result\n").body();
        assertTrue(page, page.contains("<p>The file is empty.</p>"));
    }

    @Test
    public void stepDataColumnWhileTestDataIsEnabled() throws Exception {
        Issue tc = issue("SYN-2");
        // The Step Data column exists only while the setting is "true"; the finally block resets
        // it even if an assert fails.
        testData("true");
        try {
            multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc.getId()), "synapseServletPath", "/browse/SYN-2"),
                    "#,Step,Step Data,Expected Result\n1,Type the name,alice,Accepted\n");
            String page = get("/browse/SYN-2").body();
            assertTrue(page, section(page, "id=\"test-step-panel\"").contains("<td>1</td><td><p>Type the name</p></td><td><p>alice</p></td><td><p>Accepted</p></td>"));
            assertTrue(page, section(page, "<b>Test Steps:</b>").contains("<td>1</td><td><p>Type the name</p></td><td><p>alice</p></td><td><p>Accepted</p></td>"));
            // The export then carries Step Data between Step and Expected Result.
            assertEquals("\ufeff\"#\",Step,Step Data,Expected Result\n1,Type the name,alice,Accepted\n",
                    get("/plugins/servlet/testStepExport?issueKey=SYN-2").body().replace("\r", ""));
        } finally {
            testData("false");
        }
    }

    private static void testData(String value) {
        // The setting is stored under its config key by passing a one-item list to
        // ConfigService.addConfig.
        ConfigMapInputBean bean = new ConfigMapInputBean();
        bean.setKey("synapse.config.testdata");
        bean.setValue(value);
        host.getContainer().getComponentOfType(ConfigService.class).addConfig(List.of(bean));
    }


    /**
     * Returns the text from start to the first "</div>" after it, or to the page end; fails the
     * test with the page if start is absent.
     */
    private static String section(String page, String start) {
        int i = page.indexOf(start);
        assertTrue(start + " not in " + page, i >= 0);
        int end = page.indexOf("</div>", i);
        return page.substring(i, end < 0 ? page.length() : end);
    }

    static HttpResponse<String> multipart(String path, Map<String, String> fields, String csv) throws Exception {
        // Field values and the CSV must not contain this fixed boundary string, or the body would
        // be split wrongly.
        String b = "----j1boundary";
        StringBuilder body = new StringBuilder();
        // Each form field becomes its own part, ahead of the file part.
        fields.forEach((k, v) -> body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        // The file part is named importFile, with filename steps.csv and type text/csv; the final
        // delimiter ends with "--" as multipart requires.
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"steps.csv\"\r\nContent-Type: text/csv\r\n\r\n")
                .append(csv).append("\r\n--").append(b).append("--\r\n");
        // The base address is the URI of a GET to "/", and the path is resolved against it; each
        // call opens a new HttpClient.
        URI base = get("/").uri();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
