/*
 * Maps a status text to an AUI lozenge CSS class string by scanning the four constants in
 * declaration order. getAllStatuses returns them as a fixed-size list.
 */
package com.zalviria.synapse.bean;

import java.util.Arrays;
import java.util.List;

public enum BugLozenge {
	
	TO_DO("To do", "aui-lozenge aui-lozenge-subtle" ),
	IN_PROGRESS("In Progress", "aui-lozenge aui-lozenge-subtle aui-lozenge-current"),
	DONE("done", "aui-lozenge aui-lozenge-subtle aui-lozenge-success"),
	RUN_STATUS_NA("NA", "aui-lozenge aui-lozenge-subtle aui-lozenge-moved");
	
	private String status;
	private String lozenge;
	
	private BugLozenge(String status, String lozenge) {
		this.status = status;
		this.lozenge = lozenge;
	}

	public String getStatus() {
		return status;
	}

	public String getLozenge() {
		return lozenge;
	}

	/**
	 * Matching ignores case, so DONE, Done and done all return the DONE constant. A null or
	 * unknown status matches nothing and returns null, and callers must handle that.
	 */
	public static BugLozenge getStatusLozenge(String status) {
		for (BugLozenge sloz : BugLozenge.values()) {
			if(sloz.getStatus().equalsIgnoreCase(status)) {
				return sloz;
			}
		}
		return null;
	}
	
    public static List<BugLozenge> getAllStatuses() {
        return Arrays.asList(BugLozenge.values());
    }
}
