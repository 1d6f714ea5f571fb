/*
 * Base class for tests that reach the plug-in through a running host. Before the first test of a
 * subclass, startHost starts a Host in a new temporary directory, serves it on a free port and
 * records the base URL. get, post and postJson build requests against that URL, and all of them go
 * through send. The other helpers read issues and plug-in components from the same host, so tests
 * can check over HTTP what they did directly or the other way round. The static state is shared by
 * every test of one subclass until stopHost stops the server.
 */
package com.zalviria.synapse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.host.Host;

/** Starts the host stand-in with the plug-in (fresh in-memory database, seed data) and talks to it over HTTP. */
public abstract class HostTestCase {
    protected static Host host;
    private static Server server;
    private static String base;

    @BeforeClass
    public static void startHost() throws Exception {
        // A new temporary directory per test class, so no files from an earlier class are seen.
        host = new Host(Files.createTempDirectory("host").toFile(), true);
        // Port 0 lets the system pick a free port.
        server = host.serve(0);
        // The port actually bound is read from the first connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        server.stop();
    }

    protected static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    protected static HttpResponse<String> post(String path, Map<String, String> form) throws IOException, InterruptedException {
        // Keys and values are URL-encoded as UTF-8 and joined with &. For example, {"summary": "a
        // b"} is sent as summary=a+b.
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    protected static HttpResponse<String> postJson(String path, String json) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** The body of a response that must be 200. */
    protected static String ok(HttpResponse<String> response) {
        // The reply body is the assertion message, so a failure shows what the server sent.
        org.junit.Assert.assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }

    /** A component of the running plug-in. */
    protected static <T> T component(Class<T> type) {
        return host.getContainer().getComponentOfType(type);
    }

    protected static com.atlassian.jira.issue.Issue issue(String key) {
        return com.atlassian.jira.component.ComponentAccessor.getIssueManager().getIssueObject(key);
    }

    protected static String typeId(String name) {
        return com.atlassian.jira.component.ComponentAccessor.getConstantsManager().getIssueConstantByName("IssueType", name).getId();
    }

    /** A new requirement of project SYN, reported by admin. */
    protected static com.atlassian.jira.issue.Issue createRequirement(String summary) throws Exception {
        com.atlassian.jira.user.ApplicationUser admin = com.atlassian.jira.component.ComponentAccessor.getUserManager().getUserByName("admin");
        com.atlassian.jira.issue.MutableIssue issue = com.atlassian.jira.component.ComponentAccessor.getIssueFactory().getIssue();
        issue.setProjectObject(com.atlassian.jira.component.ComponentAccessor.getProjectManager().getProjectObjByKey("SYN"));
        issue.setIssueTypeId(typeId("Requirement"));
        issue.setSummary(summary);
        issue.setReporter(admin);
        return com.atlassian.jira.component.ComponentAccessor.getIssueManager().createIssueObject(admin, issue);
    }

    /** The administrator maps the requirement and bug issue types on the configuration screen. */
    protected static void mapRequirementAndBugTypes() throws Exception {
        HttpResponse<String> saved = post("/secure/SaveConfiguration.jspa", Map.of("reqMappedType", typeId("Requirement"),
                "bugMappedType", typeId("Bug"), "mappedProjects", "-1", "mappedTester", "", "mappedTestLead", "",
                "maximumImport", "100", "maximumIssueResult", "100"));
        // Any status below 400 passes, so both a redirect and a page count as saved.
        org.junit.Assert.assertTrue(saved.body(), saved.statusCode() < 400);
    }

    /**
     * HttpClient follows no redirects by default, so tests see a 302 and its Location header as
     * they are.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // A client a request: a connection the host closed after an error is never reused.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
