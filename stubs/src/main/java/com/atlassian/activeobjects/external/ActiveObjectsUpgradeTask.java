package com.atlassian.activeobjects.external;

/** Stand-in for the host's ActiveObjects upgrade task (the issue-tracker host is served by no registry). */
public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
