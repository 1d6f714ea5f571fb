/*
 * Read-only view over a Group entity. Its equality and hash depend only on the group id, so beans
 * for the same group collapse into one in sets and map keys. Its string form is the group name.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.Group;

import java.sql.Timestamp;

public class GroupOutputBean {
	public GroupOutputBean(Group groupAO) {
		this.group = groupAO;
	}
	
	private Group group;
	
	public Integer getId() { return group.getID();}
	public String getName() { return group.getName();}
	public Timestamp getCreatedDate() { return group.getCreatedDate();}
	public Long getCreatedBy() { return group.getCreatedBy();}
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof GroupOutputBean)){
			return false;
		}
		GroupOutputBean othr = (GroupOutputBean) o;
		if(this.getId().intValue()==othr.getId().intValue()){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		int hashMultiplier = 37;
		// For id 137, c is 137 and result is 13, so the hash is 37*13+137 = 618.
		int c = this.getId() > 0 ? this.getId() : 1;
		int result = c / 10;		
		int temp = this.getId();
		result = hashMultiplier*result + temp;
		return result;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
}
