/*
 * Active Objects upgrade to model version 870 with two jobs. First it migrates the test-run tables
 * and backfills each TestRun's executedBy and executionOn from its latest "Status" history entry.
 * Then it migrates SynapseFilter and assigns each filter a category from its module name. The
 * test-run step walks runs in pages of 100 by ascending ID and flushes the entity cache after each
 * page.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask870 implements ActiveObjectsUpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask870.class);
	
	@Override
	public ModelVersion getModelVersion() {
		// Active Objects runs this task only when the stored model version is below 870.
		return ModelVersion.valueOf("870");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.info("Running upgrade task 870");

		// Runs before the filter pass; the two jobs touch separate tables and share no state.
		migrateTestRun(currentVersion, ao);
		
		// The table must be migrated to this schema before filterCategory can be written.
		ao.migrate(SynapseFilter.class);
		SynapseFilter[] filters = ao.find(SynapseFilter.class);
		if (filters != null && filters.length > 0) {
			for (SynapseFilter filter : filters) {
				// Modules not listed here keep their current category but are still saved.
				switch(SynapseFilterModuleEnum.getEnum(filter.getModuleName())) {
					case REQUIREMENT:
					case TRACEABILITY:
					case TEST_PLAN_SUMMARY_UNRESOLVED:
						filter.setFilterCategory("filter");
						break;
					case TEST_PLAN_REPORT:
					case TEST_CYCLE_REPORT:
					case REQ_COVERAGE_REPORT:
					case ADHOC_RUN_REPORT:
						filter.setFilterCategory("report");
						break;
				}
				filter.save();
			}
		}

		log.info("Upgrade task 870 completed successfuly");
	}
	
	/**
	 * The run tables are migrated first so that the executedBy and executionOn columns exist
	 * before the backfill writes them.
	 */
	private void migrateTestRun(final ModelVersion currentVersion,
			final ActiveObjects activeObjects) {
		activeObjects.migrate(TestRunHistory.class);
		activeObjects.migrate(TestRunStep.class);
		activeObjects.migrate(TestRunAttachment.class);
		activeObjects.migrate(TestRunBug.class);
		activeObjects.migrate(AutomationRunStep.class);
		activeObjects.migrate(TestRun.class);
		
		log.debug("migrate test run starts.....");
		int testRunsCount = activeObjects.count(TestRun.class);
		log.debug("testRunsCount : "+testRunsCount);
		// Ceiling division for pages of 100; for example, 250 runs give 250/100 = 2 plus 1 = 3
		// pages, and 0 runs give 0 pages.
		int pages = testRunsCount%100 == 0 ? testRunsCount/100 : (testRunsCount/100)+1; 
		log.debug("pages : "+pages);
		int offsetLastPointer = 0;
		for(int index = 0; index < pages; index++) {
			
			// Ordering by ID gives each offset a stable slice, so consecutive pages neither skip
			// nor repeat rows.
			final TestRun[] testRuns = activeObjects.find(TestRun.class, Query.select().order("ID ASC").offset(offsetLastPointer).limit(100));
			log.debug("testRuns....."+testRuns);
			if (testRuns != null && testRuns.length > 0) {
				log.debug("testRuns  ..... record "+(offsetLastPointer+1));
				for (TestRun run : testRuns) {
					log.debug("testRun....."+run.getID());
					log.debug("testCase....."+run.getTcId());
					// The issue lookup is used only to log the key; a missing issue does not stop
					// the backfill.
					Issue testCase = ComponentAccessor.getIssueManager().getIssueObject(run.getTcId());
					if(testCase != null) {
						log.debug("testCase key....."+testCase.getKey());
					}
					TestRunHistory[] histories = run.getTestRunHistory();
					log.debug("histories....."+histories);
					// Zero in dateToCompare means no "Status" entry has been seen yet, so the
					// first match is taken as the starting latest.
					Timestamp executedOn = null;
					long dateToCompare = 0;
					long dateLong = 0;
					String executedBy = null;
					if (histories != null) {
						List<TestRunHistory> history = Arrays.asList(histories);
						Iterator<TestRunHistory> iter = history.iterator();
						TestRunHistory historyBean = null;
						while(iter.hasNext()) {
							historyBean = iter.next();
							if(historyBean.getActivityType().equals("Status")) {
								if (dateToCompare == 0) {
									dateToCompare = historyBean.getExecutionTime().getTime();
									executedBy = historyBean.getExecutorName();
									executedOn = historyBean.getExecutionTime();
								} else {
									dateLong = historyBean.getExecutionTime().getTime();
									// A strict comparison means that, on equal times, the first
									// entry in array order wins. For example, times 5, 9, 9 pick
									// the first 9.
									if (dateToCompare < dateLong) {
										dateToCompare = dateLong;
										executedBy = historyBean.getExecutorName();
										executedOn = historyBean.getExecutionTime();
									}
								}
							}
						}
					}
					log.debug("got data to save.....");
					// Both values stay null when no "Status" history exists, which clears any
					// earlier value on save.
					run.setExecutedBy(executedBy);
					run.setExecutionOn(executedOn);
					run.save();
					log.debug("Saved data....."+run.getID());
				}
				// Flushing after each page keeps the cached entities from building up across the
				// whole table.
				activeObjects.flushAll();
			}
			offsetLastPointer+=100;
		}
		log.debug("migrate test run ends.....");
	}
}
