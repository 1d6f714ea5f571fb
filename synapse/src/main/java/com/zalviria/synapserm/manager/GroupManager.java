/*
 * Adds groups and finds them by name together with a Long id; addGroup reports success as a
 * boolean.
 */
package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.GroupInputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;

public interface GroupManager {
	
	public boolean addGroup(GroupInputBean group);
	
	public GroupOutputBean getGroupByName(String name, Long id);
}
