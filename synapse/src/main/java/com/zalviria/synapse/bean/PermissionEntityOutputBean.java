/*
 * Read-only JAXB view over a Permission entity that exposes its permission name, role and
 * configured flag by delegating each getter to the entity. toString builds a compact
 * brace-delimited summary from the same three values.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.Permission;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PermissionEntityOutputBean {

    private Permission permissionAO;

    /**
     * The entity is required; a null argument only surfaces as a NullPointerException when a
     * getter or toString is first called.
     */
    public PermissionEntityOutputBean(Permission permissionAO){
    	this.permissionAO = permissionAO;
    }
	@XmlElement
    public String getPermission() {
        return permissionAO.getPermission();
    }
	@XmlElement
    public String getRole() {
        return permissionAO.getRole();
    }
	@XmlElement
    public boolean isConfigured() {
        return permissionAO.isConfigured();
    }
    
	@Override
	public String toString() {
		// Produces text shaped like {permission:…,role:…,configured:true}, with values neither
		// quoted nor escaped, so it is a readable summary rather than parseable JSON.
		StringBuffer buff = new StringBuffer();
		buff.append("{")
			.append("permission:")
			.append(permissionAO.getPermission())
			.append(",")
			.append("role:")
			.append(permissionAO.getRole())
			.append(",")
			.append("configured:")
			.append(permissionAO.isConfigured())
			.append("}");
		return buff.toString();
	}
	
	public Integer getID(){
		return permissionAO.getID();
	}
}
