/*
 * Declares issue version access: versions are listed and created per Long issue id, and a single
 * version is fetched by its Integer version id. DefaultBaselineService uses it to pin versions
 * into baselines.
 */
package com.zalviria.synapserm.service;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.VersionBean;

import java.util.List;

public interface VersionService {
	
	public List<VersionBean> getVersions(Long issueId) throws InvalidDataException ;
	
	/**
	 * Despite the singular name, this overload returns a List.
	 */
	public List<VersionBean> getVersion(Long id,Integer versionNumber) throws InvalidDataException;
	public VersionBean createVersion(Long issueId, String notes) throws InvalidDataException;
	
	public VersionBean editNotes(Long issueId, String notes, Integer versionNumber) throws InvalidDataException;
	
	public VersionBean getVersion(Integer versionId)throws InvalidDataException;
	
	public boolean isCurrentVersionLatest(Long issueId) throws InvalidDataException;

}
