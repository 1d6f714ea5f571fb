/*
 * Active Objects upgrade task for model version 913 that copies each CustomDisplay's String user
 * key into its numeric user ID. upgrade delegates to migrateCustomDisplay, which migrates the
 * schema first. It then resolves every row's key through Jira's UserManager and saves the matching
 * user's ID.
 */
package com.zalviria.synapse.ao.upgrade.v913;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.apache.log4j.Logger;

public class UpgradeTask913 implements ActiveObjectsUpgradeTask {
  private final static Logger log = Logger.getLogger(UpgradeTask913.class);

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("913");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
    log.info("Running upgrade task 913");
    // Exceptions are logged and swallowed, so a failure here does not propagate to the caller of
    // upgrade.
    try {
      migrateCustomDisplay(ao);
      log.info("Upgrade task 913 completed successfuly");
    } catch (Exception e) {
      log.warn("Upgrade task 913 has encountered an error" + e.getMessage());
      log.error(e.getMessage(), e);
    }
  }

  private void migrateCustomDisplay(ActiveObjects ao) {
    log.info("Migrating CustomDisplay");
    // Runs before find so that the user ID column exists when setUserId is saved.
    ao.migrate(CustomDisplay.class);
    UserManager userManager = ComponentAccessor.getUserManager();
    CustomDisplay [] customDisplays = ao.find(CustomDisplay.class);
    if (customDisplays!= null && customDisplays.length > 0) {
      for(CustomDisplay customDisplay :customDisplays) {
        ApplicationUser user = userManager.getUserByKey(customDisplay.getUser());
        if (user != null) {
          customDisplay.setUserId(user.getId());
          customDisplay.save();
        } else {
          // An unresolved key is handled only for a RunDialog row whose user is Application, which
          // gets ID 0; other unresolved rows are left unchanged.
          String module = customDisplay.getModule();
          if ("RunDialog".equals(module)) {
            String prefUser = customDisplay.getUser();
            if ("Application".equals(prefUser)) {
              customDisplay.setUserId(0L);
              customDisplay.save();
            }
          }
        }
      }
    }
  }
}
