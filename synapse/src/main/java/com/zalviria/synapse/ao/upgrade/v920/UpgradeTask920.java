/*
 * Active Objects upgrade task for model version 920 that gives each TestRun it reads a default
 * TestRunIteration and links all of that run's TestRunSteps to it. migrateTestRunSteps first
 * migrates the TestRunStep schema so the iteration link column exists, then reads runs in pages
 * ordered by ID. For each run, createTestRunIteration inserts the iteration with the run's status,
 * and updateTestRunStep saves the link on each step. Cached changes are flushed once per non-empty
 * page.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask920 implements ActiveObjectsUpgradeTask {
  private final static Logger log = Logger.getLogger(UpgradeTask920.class);

  @Override
  public ModelVersion getModelVersion() {
    return ModelVersion.valueOf("920");
  }

  @Override
  public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
    log.info("Running upgrade task 920");
    try {
      // Exceptions are logged and swallowed; the completion message below is logged whether or not
      // one was caught.
      migrateTestRunSteps(ao);
    } catch (Exception e) {
      log.warn("Upgrade task 920 has encountered an error" + e.getMessage());
      log.error(e.getMessage(), e);
    }
    log.info("Upgrade task 920 completed successfuly");
  }

  private void migrateTestRunSteps(final ActiveObjects activeObjects) {
    log.info("Migrating Test Run steps");
    activeObjects.migrate(TestRunStep.class);
    // Test Runs are processed page by page, each getting a default iteration for its steps.
    int testRunsCount = activeObjects.count(TestRun.class);
    log.info("Total Test Runs to be processed:"+testRunsCount);
    int pageSize = 500;
    // Ceiling division: 1200 runs with pageSize 500 gives 1200%500=200, so 2+1=3 pages; 1000 runs
    // gives exactly 2 pages; zero runs gives 0 pages, and the loop does not run.
    int pages = (testRunsCount%pageSize) == 0 ?
                (testRunsCount/pageSize) : (testRunsCount/pageSize) + 1;
    log.info("No. of pages : "+pages);
    int offset = 0;
    for(int index =0; index< pages; index++) {
      log.info("Processing page:"+ (index + 1));
      // Pages are read by offset, ordered by ID. The offset advances by pageSize
      // whether or not the page returned rows.
      TestRun[] testRuns = activeObjects.find(
          TestRun.class, 
          Query.select().order("ID ASC").offset(offset).limit(pageSize));
      if (testRuns != null && testRuns.length > 0) {
        int position = 0;
        for (TestRun testRun : testRuns) {
          // The position counts within the page and is added to the offset, so the third run of
          // the second page is logged as record 503.
          log.info("Processing Test Run record " + (offset + ++position));
          TestRunIteration testRunIteration=
              this.createTestRunIteration(activeObjects, testRun.getID(), testRun.getStatus());
          TestRunStep[] testRunSteps = testRun.getTestRunSteps();
          if (testRunSteps != null && testRunSteps.length > 0) {
            log.info("Total Test Run Steps to be processed:"+testRunSteps.length);
            for (TestRunStep testRunStep : testRunSteps) {
              this.updateTestRunStep(activeObjects, testRunStep, testRunIteration);
            }
          }
        }
        // Writes out cached entity changes once per page that returned rows.
        activeObjects.flushAll();
      }
      offset += pageSize;
    }
  }
 
  private TestRunIteration createTestRunIteration(
      final ActiveObjects activeObjects, 
      final Integer runId, 
      final String status) {
    // Column names follow Active Objects naming, so getTestRun maps to TEST_RUN_ID and
    // getTestIterationRefId maps to TEST_ITERATION_REF_ID.
    TestRunIteration testRunIteration = 
        activeObjects
            .create(TestRunIteration.class,

                new DBParam("TEST_RUN_ID", runId),
                new DBParam("TEST_ITERATION_REF_ID", 0),
                new DBParam("NAME", TestRunIterationOutputBean.ITERATION_NAME_DEFAULT),
                new DBParam("TYPE", TestRunIterationOutputBean.ITERATION_TYPE_DEFAULT),
                new DBParam("STATUS", status)

            );
    // Returns the created row, or null when create yields none.
    if (testRunIteration != null) {
      log.debug("Test Run Iteration created:" + testRunIteration.getID());
      return testRunIteration;
    }
    return null;
  }

  private void updateTestRunStep(final ActiveObjects activeObjects,
      final TestRunStep testRunStep, 
      final TestRunIteration testRunIteration) {
    // The save call persists the new link; without it, the change made by the setter is not
    // written.
    testRunStep.setTestRunIteration(testRunIteration);
    testRunStep.save();
    log.debug("Updated Test Run Step '"+ testRunStep.getID() + "' for Iteration '"+ 
                    testRunIteration.getID() +"'");
  }
}
