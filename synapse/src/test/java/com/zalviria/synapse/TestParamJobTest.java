/*
 * Checks project test parameters, their values and a test case's data iterations through the
 * testParam REST endpoints and the pages that show them. Helpers create a parameter or a value and
 * return its id parsed from the JSON answer. stepParamIds reads step-parameter ids from the
 * iteration HTML, and send issues DELETE requests with a JSON body. Step parameters exist only
 * after steps holding a <<name>> placeholder are imported with TestStepsJobTest.multipart, so
 * tests import steps before adding an iteration. Ids returned by one call feed the next, so the
 * order of calls within a test matters.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;

/** Test parameters, their values and the data iterations of a test case (REST testParam/*, TestParamAction). */
public class TestParamJobTest extends HostTestCase {
    private static final String REST = "/rest/synapse/1.0/testParam/";
    /**
     * A codehaus Jackson mapper, shared by all tests, parses the REST answers into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void iterationOfAParameterisedStepShowsOnTheTestCasesParameters() throws Exception {
        long tc = id("SYN-1");
        int user = addParam("user");
        int alice = addValue(user, "alice");
        addValue(user, "bob");
        // Values come back as a JSON array in the order they were added, each with an id and a
        // value.
        JsonNode values = JSON.readTree(get(REST + "getTestParamValues?testParamId=" + user).body());
        assertEquals(2, values.size());
        assertEquals(alice, values.get(0).get("id").getIntValue());
        assertEquals("alice", values.get(0).get("value").getTextValue());
        assertEquals("bob", values.get(1).get("value").getTextValue());
        assertTrue(get(REST + "getTestParams?projectKey=SYN").body().contains("<td>user</td>"));

        // The placeholder appears in both the step and the expected result; the new-iteration row
        // then offers two step parameters.
        TestStepsJobTest.multipart("/plugins/servlet/testStepImport?issueId=" + tc, Map.of(), "Step,Expected Result\nSign in as <<user>>,Welcome <<user>>\n");
        List<String> stepParams = stepParamIds(tc);
        assertEquals(2, stepParams.size());
        // Both step parameters get the alice value; the JSON is built by hand from the ids read
        // above.
        HttpResponse<String> r = postJson(REST + "addTestIteration", "{\"testCaseId\":" + tc + ",\"testStepParamValues\":["
                + "{\"testStepParamId\":" + stepParams.get(0) + ",\"testParamValueId\":" + alice + "},"
                + "{\"testStepParamId\":" + stepParams.get(1) + ",\"testParamValueId\":" + alice + "}]}");
        assertEquals(r.body(), 200, r.statusCode());

        // through the test case's "Test Parameters" link
        Matcher link = Pattern.compile("id=\"synapse-test-params\" href=\"([^\"]+)\"").matcher(get("/browse/SYN-1").body());
        assertTrue(link.find());
        String page = get(link.group(1).replace("&amp;", "&")).body();
        assertTrue(page, page.contains("<tr><td>Sign in as &lt;&lt;user&gt;&gt;</td><td>user Step</td></tr>"));
        // The values column lists each chosen value followed by a space, hence "alice alice ".
        assertTrue(page, page.contains("<tr><td>1</td><td>Iteration 1</td><td>alice alice </td></tr>"));
        // a second iteration; deleting the first renumbers it
        postJson(REST + "addTestIteration", "{\"testCaseId\":" + tc + ",\"testStepParamValues\":["
                + "{\"testStepParamId\":" + stepParams.get(0) + ",\"testParamValueId\":" + (alice + 1) + "},"
                + "{\"testStepParamId\":" + stepParams.get(1) + ",\"testParamValueId\":" + (alice + 1) + "}]}");
        // The iterations answer is JSON with the HTML as an escaped string, so the pattern expects
        // a backslash before the quote; the first match is the first iteration.
        Matcher it = Pattern.compile("data-iteration-id=\\\\\"(\\d+)").matcher(get(REST + "getTestIterations?testCaseId=" + tc).body());
        assertTrue(it.find());
        assertEquals(200, send("DELETE", REST + "deleteTestIteration", "{\"testIterationId\":" + it.group(1) + "}").statusCode());
        page = get(link.group(1).replace("&amp;", "&")).body();
        assertTrue(page, page.contains("<tr><td>1</td><td>Iteration 1</td><td>bob bob </td></tr>"));
        // The alice iteration is gone from every row of the page.
        assertFalse(page, page.contains("alice"));

        // the steps panel colours the parameter
        assertTrue(get("/browse/SYN-1").body().contains("<p>Sign in as <span style=\"color: #0052cc;\">&lt;&lt;user&gt;&gt;</span></p>"));
    }

    @Test
    public void invalidNamesValuesAndBlankIterationValuesAreRefused() throws Exception {
        // The name is checked before anything is stored, and the refused name is echoed
        // HTML-escaped in the 500 body.
        HttpResponse<String> r = postJson(REST + "addTestParam", "{\"paramName\":\"<b>\",\"scope\":0,\"projectKey\":\"SYN\"}");
        assertEquals(500, r.statusCode());
        assertEquals("Invalid parameter name: &lt;b&gt;", r.body());
        int host = addParam("host");
        r = postJson(REST + "addTestParamValue", "{\"testParamId\":" + host + ",\"testParamValue\":\" \"}");
        // A value of one space is refused; the echo keeps the space, giving two spaces after the
        // colon.
        assertEquals("Invalid value:  ", r.body());
        // A testParamValueId of -1 is refused with the message asking for a value for each
        // parameter.
        r = postJson(REST + "addTestIteration", "{\"testCaseId\":" + id("SYN-2") + ",\"testStepParamValues\":[{\"testStepParamId\":1,\"testParamValueId\":-1}]}");
        assertEquals(500, r.statusCode());
        assertEquals("Enter a value for each parameter.", r.body());

        // a value and a parameter that no step uses can be deleted
        int value = addValue(host, "localhost");
        // Deleting a value that no iteration uses answers a body containing "success", and the
        // value drops out of the list.
        assertTrue(send("DELETE", REST + "deleteTestParamValue", "{\"testParamValueId\":" + value + "}").body().contains("success"));
        assertFalse(get(REST + "getTestParamValues?testParamId=" + host).body().contains("localhost"));
        assertTrue(send("DELETE", REST + "delteTestParam", "{\"paramId\":" + host + "}").body().contains("success"));
        assertFalse(get(REST + "getTestParams?projectKey=SYN").body().contains("<td>host</td>"));
    }

    @Test
    public void aStepWhoseParameterHasIterationValuesIsKeptUntilTheIterationIsDeleted() throws Exception {
        // An iteration holding a value for the pwd step parameter blocks replacing the steps; once
        // the iteration is deleted, the same import goes through.
        long tc = id("SYN-2");
        int pwd = addParam("pwd");
        int secret = addValue(pwd, "secret");
        TestStepsJobTest.multipart("/plugins/servlet/testStepImport?issueId=" + tc, Map.of(), "Step,Expected Result\nType <<pwd>>,Refused\n");
        String it = postJson(REST + "addTestIteration", "{\"testCaseId\":" + tc + ",\"testStepParamValues\":[{\"testStepParamId\":"
                + stepParamIds(tc).get(0) + ",\"testParamValueId\":" + secret + "}]}").body();
        Matcher m = Pattern.compile("data-iteration-id=\\\\\"(\\d+)").matcher(it);
        assertTrue(it, m.find());

        // The replacement CSV has no placeholder, so importing it would remove the parameterised
        // step.
        String csv = "#,Step,Expected Result\n1,Type nothing,Refused\n";
        String page = TestStepsJobTest.multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc), "synapseServletPath", "/browse/SYN-2"), csv).body();
        // The action renders its page with the refusal, and the panel still shows the old step.
        assertTrue(page, page.contains("Import failed: Parameter pwd is in use."));
        assertTrue(get("/browse/SYN-2").body().contains("<p>Type <span style=\"color: #0052cc;\">&lt;&lt;pwd&gt;&gt;</span></p>"));

        HttpResponse<String> r = send("DELETE", REST + "deleteTestIteration", "{\"testIterationId\":" + m.group(1) + "}");
        assertEquals(r.body(), 200, r.statusCode());
        // With the iteration gone, the same CSV imports and the action redirects.
        assertEquals(302, TestStepsJobTest.multipart("/secure/TestStepImport.jspa", Map.of("tcId", String.valueOf(tc), "synapseServletPath", "/browse/SYN-2"), csv).statusCode());
        assertTrue(get("/browse/SYN-2").body().contains("<td>1</td><td><p>Type nothing</p></td>"));
    }

    private static long id(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key).getId();
    }

    private static int addParam(String name) throws Exception {
        HttpResponse<String> r = postJson(REST + "addTestParam", "{\"paramName\":\"" + name + "\",\"scope\":0,\"projectKey\":\"SYN\"}");
        assertEquals(r.body(), 200, r.statusCode());
        // The new parameter's id is read as a JSON number under "id".
        return JSON.readTree(r.body()).get("id").getIntValue();
    }

    private static int addValue(int param, String value) throws Exception {
        HttpResponse<String> r = postJson(REST + "addTestParamValue", "{\"testParamId\":" + param + ",\"testParamValue\":\"" + value + "\"}");
        assertEquals(r.body(), 200, r.statusCode());
        // The new value's id arrives as text under "data1", hence the parse to int.
        return Integer.parseInt(JSON.readTree(r.body()).get("data1").getTextValue());
    }

    /** The step parameters the new-iteration row of the test case offers. */
    private static List<String> stepParamIds(long tc) throws Exception {
        // The "html" field holds the iterations table. Everything before the new-iteration row is
        // cut off, so the ids of existing iterations are not collected. If that row is absent,
        // indexOf gives -1 and substring throws.
        String html = JSON.readTree(get(REST + "getTestIterations?testCaseId=" + tc).body()).get("html").getTextValue();
        html = html.substring(html.indexOf("class=\"new-iteration\""));
        Matcher m = Pattern.compile("data-test-step-param-id=\"(\\d+)\"").matcher(html);
        List<String> ids = new ArrayList<>();
        // Ids are collected in document order, which the callers use to pick the first and second
        // step parameter.
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        // The base address is the URI of a GET to "/", and the path is resolved against it; each
        // call opens a new HttpClient.
        URI base = get("/").uri();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
