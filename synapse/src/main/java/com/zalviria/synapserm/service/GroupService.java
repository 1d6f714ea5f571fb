/*
 * Declares creation of a named group in a project by a user.
 */
package com.zalviria.synapserm.service;

import com.zalviria.synapse.core.exception.InvalidDataException;

public interface GroupService {

	void addGroup(String groupName, Long projectId, Long userId) throws InvalidDataException;

}
