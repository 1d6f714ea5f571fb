/*
 * Active Objects upgrade task for model version 912. It adds numeric user-id columns to seven
 * entities and fills them from the names, keys or numeric strings held in their deprecated string
 * columns. upgrade calls one migrate method per entity in a fixed order. Each method updates the
 * schema with ao.migrate, loads every row, resolves the stored value through Jira's UserManager
 * and saves the user's id. Rows that resolve to no user are not saved, except in migrateTestRun,
 * which saves every row.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Optional;
import org.apache.commons.lang3.StringUtils;

import org.apache.log4j.Logger;

public class UpgradeTask912 implements ActiveObjectsUpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask912.class);

	@Override
	public ModelVersion getModelVersion() {
		// The model version this task brings the data to.
		return ModelVersion.valueOf("912");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.info("Running upgrade task 912");
		// All seven steps share one try block, so an exception in one step skips every step after
		// it.
		try {
			migrateAutomationRunStep(ao);
			migrateCommonFilter(ao);
			migrateCustomDisplay(ao);
			migrateSubscriptionp(ao);
			migrateTestPlanMember(ao);
			migrateTestRun(ao);
			migrateTestRunHistory(ao);
			log.info("Upgrade task 912 completed successfuly");
		} catch (Exception e) {
			// The exception is logged twice, first as a warning with only its message and then as
			// an error with the stack trace, and is not rethrown, so upgrade returns normally.
			log.warn("Upgrade task 912 has encountered an error" +e.getMessage());
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Fills LastExecutorId from LastExecutedBy for each automation run step whose name matches a
	 * Jira user.
	 */
	private void migrateAutomationRunStep(ActiveObjects ao) {
		log.info("Migrating AutomationRunStep");
		// The schema update runs first so that the LastExecutorId column exists before any row
		// sets it and saves.
		ao.migrate(AutomationRunStep.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		// find with no query loads every row of the table into one array.
		AutomationRunStep[] automationRunSteps = ao.find(AutomationRunStep.class);
		// The null and length checks skip the loop when the table is empty.
		if(automationRunSteps != null && automationRunSteps.length > 0) {
			for(AutomationRunStep automationRunStep : automationRunSteps) {
				// For example, a LastExecutedBy that names a known user gets that user's numeric
				// id saved, while an unknown name leaves the row unsaved.
				ApplicationUser user = userManager.getUserByName(automationRunStep.getLastExecutedBy());
				if(user != null) {
					automationRunStep.setLastExecutorId(user.getId());
					automationRunStep.save();
				}
			}
		}
	}

	/**
	 * Fills UserId from the deprecated User string of each display.
	 */
	private void migrateCustomDisplay(ActiveObjects ao) {
		log.info("Migrating CustomDisplay");
		ao.migrate(CustomDisplay.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		CustomDisplay[] customDisplays = ao.find(CustomDisplay.class);
		if(customDisplays != null && customDisplays.length > 0) {
			for(CustomDisplay customDisplay : customDisplays) {
				// This step resolves the string with getUserByKey, not with the name lookup used
				// for the other string columns.
				ApplicationUser user = userManager.getUserByKey(customDisplay.getUser());
				if(user != null) {
					customDisplay.setUserId(user.getId());
					customDisplay.save();
				}
			}
		}
	}

	/**
	 * Reads the stored owner string as a user id and resolves it with getUserById, which returns
	 * an Optional rather than a nullable user.
	 */
	private void migrateSubscriptionp(ActiveObjects ao) {
		log.info("Migrating Subscription");
		ao.migrate(Subscription.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		Subscription[] subscriptions = ao.find(Subscription.class);
		if(subscriptions != null && subscriptions.length > 0) {
			for(Subscription subscription : subscriptions) {
				// The old value is parsed as a decimal user id. A null or non-numeric value matches
				// no user.
				Optional<ApplicationUser> optionalUser = StringUtils.isNumeric(subscription.getUser()) ? userManager.getUserById(Long.valueOf(subscription.getUser())) : Optional.empty();
				// Only a found user leads to a save; rows with no match keep whatever UserId the
				// schema gave them.
				if(optionalUser.isPresent()) {
					ApplicationUser user = optionalUser.get();
					subscription.setUserId(user.getId());
					subscription.save();
				}
			}
		}
	}

	/**
	 * Fills TesterId from TesterName by user-name lookup; members whose name matches no user are
	 * left unsaved.
	 */
	private void migrateTestPlanMember(ActiveObjects ao) {
		log.info("Migrating TestPlanMember");
		ao.migrate(TestPlanMember.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		TestPlanMember[] testPlanMembers = ao.find(TestPlanMember.class);
		if(testPlanMembers != null && testPlanMembers.length > 0) {
			for(TestPlanMember testPlanMember : testPlanMembers) {
				ApplicationUser user = userManager.getUserByName(testPlanMember.getTesterName());
				if(user != null) {
					testPlanMember.setTesterId(user.getId());
					testPlanMember.save();
				}
			}
		}
	}

	/**
	 * Fills two id columns for each run: TesterId from TesterName and ExecutorId from ExecutedBy.
	 */
	private void migrateTestRun(ActiveObjects ao) {
		log.info("Migrating TestRun");
		ao.migrate(TestRun.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		TestRun[] testRuns = ao.find(TestRun.class);
		if(testRuns != null && testRuns.length > 0) {
			for(TestRun testRun : testRuns) {
				// The tester and executor lookups are independent, so a run can end up with one
				// id, both or neither.
				ApplicationUser user = userManager.getUserByName(testRun.getTesterName());
				if(user != null) {
					testRun.setTesterId(user.getId());
				}
				// user is reused for the second lookup; a null result here does not undo the
				// TesterId set above.
				user = userManager.getUserByName(testRun.getExecutedBy());
				if(user != null) {
					testRun.setExecutorId(user.getId());
				}
				// Saved for every run, even when neither name matched.
				testRun.save();
			}
		}
	}

	/**
	 * Fills ExecutorId from the deprecated ExecutorName of each history entry.
	 */
	private void migrateTestRunHistory(ActiveObjects ao) {
		log.info("Migrating TestRunHistory");
		ao.migrate(TestRunHistory.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		TestRunHistory[] testRunHistories = ao.find(TestRunHistory.class);
		if(testRunHistories != null && testRunHistories.length > 0) {
			for(TestRunHistory testRunHistory : testRunHistories) {
				// Entries whose name matches no user are not saved and keep the schema's default
				// ExecutorId of -1.
				ApplicationUser user = userManager.getUserByName(testRunHistory.getExecutorName());
				if(user != null) {
					testRunHistory.setExecutorId(user.getId());
					testRunHistory.save();
				}
			}
		}
	}

	/**
	 * Runs second in upgrade and fills the not-null UserId, which defaults to -1, from the
	 * deprecated User string.
	 */
	private void migrateCommonFilter(ActiveObjects ao) {
		log.info("Migrating CommonFilter");
		ao.migrate(CommonFilter.class);
		UserManager userManager = ComponentAccessor.getUserManager();
		CommonFilter[] commonFilters = ao.find(CommonFilter.class);
		if(commonFilters != null && commonFilters.length > 0) {
			for(CommonFilter commonFilter : commonFilters) {
				// Uses the same numeric-id lookup as migrateSubscriptionp. A digit string too long
				// for a long makes Long.valueOf throw NumberFormatException, and the catch in
				// upgrade then ends every remaining step.
				Optional<ApplicationUser> optionalUser = StringUtils.isNumeric(commonFilter.getUser()) ? userManager.getUserById(Long.valueOf(commonFilter.getUser())) : Optional.empty();
				if(optionalUser.isPresent()) {
					ApplicationUser user = optionalUser.get();
					commonFilter.setUserId(user.getId());
					commonFilter.save();
				}
			}
		}
	}

}
