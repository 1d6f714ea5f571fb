package com.zalviria.synapse.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.HostTestCase;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

import standin.ao.HostActiveObjects;
import standin.host.Host;

/** Job 49: the plug-in's database upgrade tasks at the host's start. */
public class DatabaseUpgradeJobTest extends HostTestCase {
    private static final String ALL_TASKS = "[820, 821, 830, 840, 841, 842, 850, 860, 870, 900, 901, 910, 912, 913, 920]";

    private static HostActiveObjects database() {
        return (HostActiveObjects) ComponentAccessor.getComponent(ActiveObjects.class);
    }

    private static String modelVersion(Host running) {
        return database().readModelVersion(running.getDescriptor().getKey()).toString();
    }

    private static Long id(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key).getId();
    }

    @Test
    public void everyTaskRunsOnceAndDataOutlivesARestart() throws Exception {
        assertEquals(ALL_TASKS, database().getUpgradesRun().toString());
        assertEquals("920", modelVersion(host));

        File home = Files.createTempDirectory("host-home").toFile();
        Host first = new Host(home, false);
        assertEquals(ALL_TASKS, database().getUpgradesRun().toString());
        first.getContainer().getComponentOfType(ConfigService.class).setupIssueTypes();
        first.getContainer().getComponentOfType(TestCaseToRequirementLinkService.class)
                .linkRequirement("SYN-1", Arrays.asList("SYN-4"), ComponentAccessor.getUserManager().getUserByName("admin"));
        // written through the link service's manager, read through the requirement link manager
        assertEquals(Arrays.asList(id("SYN-1")), first.getContainer().getComponentOfType(ReqTestCaseLinkManager.class).getTestCaseIds(id("SYN-4")));

        Host restarted = new Host(home, false);
        assertTrue(database().getUpgradesRun().isEmpty());
        assertEquals("920", modelVersion(restarted));
        assertEquals(Arrays.asList(id("SYN-1")), restarted.getContainer().getComponentOfType(ReqTestCaseLinkManager.class).getTestCaseIds(id("SYN-4")));
        assertEquals(typeId("Requirement"), restarted.getContainer().getComponentOfType(ConfigService.class)
                .getConfigMapping("synapse.config.issuetype.requirement").getValue());
    }

}
