/*
 * Gathers the plug-in's fixed lists and maps: cycle statuses, cycle actions, the status each
 * action leads to, supported automation app types and run status names. The static block fills
 * both maps in insertion order and wraps them unmodifiable before any getter can hand them out.
 * The two lists are unmodifiable as well, so a caller that tries to change any of these four gets
 * UnsupportedOperationException.
 */
package com.zalviria.synapse.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zalviria.synapse.enums.TestRunStatusEnum;

public final class PluginConstant {

	/**
	 * Largest automation artifact, in bytes, stored as a run attachment (10MB).
	 */
	public static final long SYNAPSE_ATTACHMENT_FILE_LIMIT = 10L * 1024 * 1024;

	private static final List<String> CYCLE_STATUSES = Collections.unmodifiableList(
			Arrays.asList("Draft", "Active", "Completed", "Aborted"));

	private static final List<String> CYCLE_ACTIONS = Collections.unmodifiableList(
			Arrays.asList("Start", "Complete", "Abort", "Resume"));

	private static final Map<String, String> CYCLE_ACTION_STATUS_MAP;

	private static final Map<String, String> SUPPORTED_APP_TYPES;

	static {
		// Each cycle action leads to the status TestCycleOutputBean.getApplicableCycleStatus names.
		Map<String, String> actionStatus = new LinkedHashMap<String, String>();
		actionStatus.put("Start", "Active");
		actionStatus.put("Complete", "Completed");
		actionStatus.put("Abort", "Aborted");
		// Resume and Start both lead to Active, so the values are not unique and the map cannot be
		// inverted into status to action.
		actionStatus.put("Resume", "Active");
		CYCLE_ACTION_STATUS_MAP = Collections.unmodifiableMap(actionStatus);

		// Type value stored on an automation app (as IntegrationServiceFactoryImpl matches it) to label.
		Map<String, String> appTypes = new LinkedHashMap<String, String>();
		appTypes.put("Bamboo", "Bamboo");
		appTypes.put("Jenkins", "Jenkins");
		SUPPORTED_APP_TYPES = Collections.unmodifiableMap(appTypes);
	}

	private PluginConstant() {
	}

	/**
	 * The stored names of every run status.
	 */
	public static List<String> getRunStatuses() {
		// Built fresh on each call in the enum's declaration order, so unlike the other getters
		// the caller gets a list it may change.
		List<String> statuses = new ArrayList<String>();
		for (TestRunStatusEnum status : TestRunStatusEnum.values()) {
			statuses.add(status.getName());
		}
		return statuses;
	}

	public static List<String> getCycleStatuses() {
		return CYCLE_STATUSES;
	}

	public static List<String> getCycleActions() {
		return CYCLE_ACTIONS;
	}

	public static Map<String, String> getCycleActionStatusMap() {
		return CYCLE_ACTION_STATUS_MAP;
	}

	public static Map<String, String> getSupportedAppTypes() {
		return SUPPORTED_APP_TYPES;
	}
}
