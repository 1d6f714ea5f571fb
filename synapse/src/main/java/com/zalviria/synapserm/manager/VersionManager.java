package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.VersionBean;

import java.util.List;

public interface VersionManager {

	/**
	 * Returns all versions for a given projectId
	 */
	public List<VersionBean> getVersions(Long projectId);
	
	/**
	 * Returns the version for a given projectId in a list
	 */
	public List<VersionBean> getVersion(Long projectId, Integer versionId);
	
	/**
	 * Creates version with given name and projectId
	 * Raises an exception when there is a duplicate
	 */
	public VersionBean createVersion(Long projectId, String name);

	/**
	 * Get the version details for a given versionId
	 */
	public VersionBean getVersion(Integer versionId);
	
	/**
	 * Replaces the notes text of the version and returns the updated bean.
	 */
	public VersionBean editNotes(Long id, String notes, Integer versionId);
}
