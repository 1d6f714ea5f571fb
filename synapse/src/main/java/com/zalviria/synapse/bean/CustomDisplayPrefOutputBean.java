package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.CustomDisplayPref;

/**
 * 
 * Read-only view of a CustomDisplayPref AO entity
 *
 */
public class CustomDisplayPrefOutputBean {
    /**
     * All getters read through to this entity rather than a copy.
     */
    private CustomDisplayPref customDisplayPrefAO; //AO bean
    
    public CustomDisplayPrefOutputBean(CustomDisplayPref customDisplayPrefAO) {
        this.customDisplayPrefAO = customDisplayPrefAO;
    }
    
    /**
     * @return value of field
     */
    public String getFieldName() {
        return customDisplayPrefAO.getField();
    }
    
    /**
     * @return id of the preference
     */
    public int getId() {
        return customDisplayPrefAO.getID();
    }
    
    /**
     *@return the custom display Id which belongs to the preference
     **/
    public int getCustomDisplayId() {
        // This needs the preference to have a custom display. If that is null, this throws instead
        // of returning an id.
        return customDisplayPrefAO.getCustomDisplay().getID();
    }
    
    /**
	 *@return the order of the field
	 **/
	public int getSequence() {
		return customDisplayPrefAO.getSequence();
	}
}
