package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.VersionBean;

import java.util.List;

public interface VersionManager {

	/**
	 * Returns all versions for a given issueId
	 */
	public List<VersionBean> getVersions(Long issueId);
	
	/**
	 * Returns the version for a given issueId in a list
	 */
	public List<VersionBean> getVersion(Long issueId, Integer versionNo);
	
	/**
	 * Creates version with given notes and issueId
	 * Raises an exception when there is a duplicate
	 */
	public VersionBean createVersion(Long issueId, String notes);

	/**
	 * Get the version details for a given versionId
	 */
	public VersionBean getVersion(Integer versionId);
	
	/**
	 * Replaces the notes text of the version and returns the updated bean.
	 */
	public VersionBean editNotes(Long issueId, String notes, Integer versionNo);
}
