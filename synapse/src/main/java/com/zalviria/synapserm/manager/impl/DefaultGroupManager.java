/*
 * Creates groups and finds a group by name within a project through ActiveObjects. The creator and
 * project come from the input bean, and the creation time from the system clock.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapserm.ao.Group;
import com.zalviria.synapserm.bean.GroupInputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.manager.GroupManager;
import com.zalviria.synapserm.util.PluginUtil;

import java.sql.Timestamp;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultGroupManager implements GroupManager
{
	private static final String NAME = "NAME";
	private final ActiveObjects activeObjects;

	public DefaultGroupManager(final ActiveObjects activeObjects)
	{
		this.activeObjects = activeObjects;
	}

	@Override
	public boolean addGroup(final GroupInputBean groupInputBean) {
		// The result of create is not checked, so the method reports true whenever create returns
		// without throwing.
		activeObjects.create(Group.class,
				new DBParam(NAME, groupInputBean.getGroupName()),
				new DBParam("PROJECT", groupInputBean.getProjectId()),
				new DBParam("CREATED_DATE", new Timestamp(System.currentTimeMillis())),
				new DBParam("CREATED_BY", groupInputBean.getUserId()));
		return true;
	}

	@Override
	public GroupOutputBean getGroupByName(final String groupName, final Long projectId)
	{
		// Column names are double-quoted on PostgreSQL so the upper-case names match; other
		// databases get them bare.
		String quotedString = NAME;
		if(PluginUtil.isPostgreSql())
		{
			quotedString = "\""+NAME+"\"";
		}

		String quotedProject = "PROJECT";
		if(PluginUtil.isPostgreSql())
		{
			quotedProject = "\"PROJECT\"";
		}

		// The match ignores case, the first matching row wins, and null is returned when no group
		// matches.
		final Group[] groups = activeObjects.find(Group.class,
				Query.select().where("UPPER("+quotedString+") = ? AND "+quotedProject+" = ?", groupName.toUpperCase(), projectId));
		if(groups != null && groups.length > 0)
		{
			return new GroupOutputBean(groups[0]);
		}
		return null;
	}
}// End of DefaultGroupManager.java Class
