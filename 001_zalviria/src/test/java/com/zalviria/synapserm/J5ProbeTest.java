package com.zalviria.synapserm;

import java.net.http.HttpResponse;
import org.junit.Test;
import com.zalviria.synapse.HostTestCase;

public class J5ProbeTest extends HostTestCase {
    static void show(String what, HttpResponse<String> r) {
        String b = r.body();
        System.out.println("==== " + what + " -> " + r.statusCode() + "\n" + (b.length() > 6000 ? b.substring(0, 6000) : b));
    }
    @Test
    public void probe() throws Exception {
        org.apache.log4j.BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ERROR);
        for (String l : System.getProperty("probe.debug", "").split(",")) if (!l.isEmpty()) org.apache.log4j.Logger.getLogger(l).setLevel(org.apache.log4j.Level.DEBUG);
        String t1 = com.atlassian.jira.component.ComponentAccessor.getConstantsManager().getIssueConstantByName("IssueType", "Requirement").getId();
        String t2 = com.atlassian.jira.component.ComponentAccessor.getConstantsManager().getIssueConstantByName("IssueType", "Bug").getId();
        show("config", post("/secure/SaveConfiguration.jspa", java.util.Map.of("reqMappedType", t1,
                "bugMappedType", t2, "mappedProjects", "-1", "mappedTester", "", "mappedTestLead", "",
                "maximumImport", "100", "maximumIssueResult", "100")));
        String[] paths = System.getProperty("probe", "/browse/SYN-4").split(",");
        for (String p : paths) {
            if (p.startsWith("POST:")) show(p, post(p.substring(5), java.util.Map.of()));
            else if (p.startsWith("JSON:")) { String[] s = p.substring(5).split("\\|", 2); show(p, postJson(s[0], s[1])); }
            else show(p, get(p));
        }
    }
}
