/*
 * Checks the plug-in's Active Objects upgrade tasks across several host starts that share one home
 * directory. It first checks the run list and model version already recorded. A Host on a new temp
 * home then runs every task again, and a second Host on the same home runs none, yet reads back
 * the data written before it. Lowering the stored version in AO_MODEL_VERSION over plain JDBC
 * before the next start makes chosen tasks run again, so their effects can be checked. The steps
 * must stay in this order, because each new Host starts from the database the steps before it
 * left.
 */
package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;
import com.zalviria.synapse.manager.SynapseSubscriptionManager;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestPlanMemberService;

import standin.ao.HostActiveObjects;
import standin.host.Host;

/** The plug-in's database upgrade tasks at the host's start. */
public class DatabaseUpgradeJobTest extends HostTestCase {
    /**
     * The expected run list, compared in its toString form, so a missing, extra or reordered task
     * fails the equality.
     */
    private static final String ALL_TASKS = "[820, 821, 830, 840, 841, 842, 850, 860, 870, 900, 901, 910, 912, 913, 920]";

    /**
     * Casts the host's ActiveObjects component to HostActiveObjects, which exposes the run list,
     * the stored model version per plug-in key and a JDBC connection to the same database.
     */
    private static HostActiveObjects database() {
        return (HostActiveObjects) ComponentAccessor.getComponent(ActiveObjects.class);
    }

    /**
     * Reads the model version stored under the running host's plug-in key, as a string such as
     * "920".
     */
    private static String modelVersion(Host running) {
        return database().readModelVersion(running.getDescriptor().getKey()).toString();
    }

    /**
     * Resolves an issue key to its numeric id through the issue manager.
     */
    private static Long id(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key).getId();
    }

    @Test
    public void everyTaskRunsOnceAndDataOutlivesARestart() throws Exception {
        // Taken before any new Host is built, so these checks cover the upgrade recorded before
        // this test.
        assertEquals(ALL_TASKS, database().getUpgradesRun().toString());
        assertEquals("920", modelVersion(host));

        // A new temp directory gives the first Host an empty database. Each later Host reuses the
        // same home and so sees everything written before it.
        File home = Files.createTempDirectory("host-home").toFile();
        Host first = new Host(home, false);
        assertEquals(ALL_TASKS, database().getUpgradesRun().toString());
        // Maps the plug-in's issue types. The requirement mapping stored here is read back after
        // the restart.
        first.getContainer().getComponentOfType(ConfigService.class).setupIssueTypes();
        first.getContainer().getComponentOfType(TestCaseToRequirementLinkService.class)
                .linkRequirement("SYN-1", Arrays.asList("SYN-4"), ComponentAccessor.getUserManager().getUserByName("admin"));
        // written through the link service's manager, read through the requirement link manager
        assertEquals(Arrays.asList(id("SYN-1")), first.getContainer().getComponentOfType(ReqTestCaseLinkManager.class).getTestCaseIds(id("SYN-4")));

        // This start finds version 920 already stored, so the run list is empty and both the link
        // and the mapping must come from the stored data.
        Host restarted = new Host(home, false);
        assertTrue(database().getUpgradesRun().isEmpty());
        assertEquals("920", modelVersion(restarted));
        assertEquals(Arrays.asList(id("SYN-1")), restarted.getContainer().getComponentOfType(ReqTestCaseLinkManager.class).getTestCaseIds(id("SYN-4")));
        assertEquals(typeId("Requirement"), restarted.getContainer().getComponentOfType(ConfigService.class)
                .getConfigMapping("synapse.config.issuetype.requirement").getValue());

        // from an older model version, task 900 writes the link history of every mapped requirement, though no user is signed in
        ConfigMapInputBean allProjects = new ConfigMapInputBean();
        allProjects.setKey("synapse.config.project.mapping");
        allProjects.setValue("-1");
        allProjects.setType("PROJECT");
        restarted.getContainer().getComponentOfType(ConfigService.class).addConfig(Arrays.asList(allProjects));
        // Setting the stored version back to 870 makes the next start treat the database as older,
        // so task 900 runs again. Try-with-resources closes the statement and connection before
        // that Host starts.
        try (Connection c = database().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE AO_MODEL_VERSION SET VERSION = '870'");
        }
        Host older = new Host(home, false);
        // Uses the run list as the message, so a failure shows which tasks did run.
        assertTrue(database().getUpgradesRun().toString(), database().getUpgradesRun().contains(ModelVersion.valueOf("900")));
        List<ChangeItemBean> items = ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue("SYN-4"), "Add Test Cases");
        // SYN-4 must have exactly one "Add Test Cases" item, and its new value must be the SYN-1
        // link made earlier.
        assertEquals(1, items.size());
        assertEquals("SYN-1", items.get(0).getToString());

        // task 912 fills the user ids of the tables after a subscription whose old user column is empty
        ((standin.services.HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext())
                .setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
        TestPlanMemberService members = older.getContainer().getComponentOfType(TestPlanMemberService.class);
        // Adds SYN-2 to plan SYN-3 and assigns the first returned member to "tester", so there is
        // a tester id to clear and refill.
        members.assignTestPlanMember(members.addMembers(id("SYN-3"), Arrays.asList("SYN-2")).get(0).getID(), "tester");
        older.getContainer().getComponentOfType(SynapseSubscriptionManager.class).addSubscription("Weekly", 1L, "TestExecBasedReport", 1, "0 0 8 ? * MON", "tester", true);
        // The quoted "USER" keeps the column name from being read as the SQL keyword USER. Version
        // 910 makes the next start run task 912 over the rows just emptied.
        try (Connection c = database().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE AO_5F1E2D_SUBSCRIPTION SET \"USER\" = NULL");
            s.executeUpdate("UPDATE AO_5F1E2D_TESTPLANMEMBER SET TESTER_ID = NULL");
            s.executeUpdate("UPDATE AO_MODEL_VERSION SET VERSION = '910'");
        }
        // This Host is not kept; only the upgrade its start runs matters.
        new Host(home, false);
        // The first TestPlanMember row must hold tester's user id again, even though its TESTER_ID
        // was set to NULL before this start.
        assertEquals(ComponentAccessor.getUserManager().getUserByName("tester").getId(), database().find(TestPlanMember.class)[0].getTesterId());
    }

}
