/*
 * Validates a group request and creates the group through GroupManager. The user id must be
 * non-null and non-zero, the name must not be blank, and no group with that name may already exist
 * in the project.
 */
package com.zalviria.synapserm.service.impl;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.GroupInputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.manager.GroupManager;
import com.zalviria.synapserm.service.GroupService;

import org.apache.commons.lang3.StringUtils;

public class DefaultGroupService implements GroupService {
	
	private GroupManager groupManager;

	public DefaultGroupService(GroupManager groupManager) {
		this.groupManager = groupManager;
	}
	
	@Override
	public void addGroup(String groupName,Long projectId,Long userId) throws InvalidDataException {
		
		if (userId == null || userId == 0) {
			throw new InvalidDataException("Invalid User");
		}
		if(StringUtils.isBlank(groupName)) {
			throw new InvalidDataException("Invalid Group name");
		}
		// The name is checked and stored as given, untrimmed, unlike
		// DefaultBaselineService.addBaseline, which trims it first.
		GroupOutputBean groupOutputBean =  groupManager.getGroupByName(groupName,projectId);
		if(groupOutputBean!= null) {
			throw new InvalidDataException("Group name already exists");
		}
		GroupInputBean groupInputBean = new  GroupInputBean();
		groupInputBean.setGroupName(groupName);
		groupInputBean.setProjectId(projectId);
		groupInputBean.setUserId(userId);
		// The created group is not returned, because the interface method is void.
		groupManager.addGroup(groupInputBean);
	}


}
