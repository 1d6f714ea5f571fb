package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.ActiveJobInputBean;
import com.zalviria.synapse.bean.ActiveJobOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

/* 
	This interface is used to keep track of active jobs.
	Each entry is identified by the key (name) of the job and holds a value telling
	whether the job is running.
	If there is no entry for a job key yet, it should be created first.
*/

public interface ActiveJobService {
	/**
	 * Checks whether the job identified by the given key is already running
	 * @param key
	 * @return boolean
	 */
    public boolean isKeyAlreadyInProcess(String key) throws InvalidDataException;
    
    /**
     * Returns the entry stored for the given key (job)
     * @param key
     * @return ActiveJobOutputBean
     */
    public ActiveJobOutputBean getJobDetails(String key) throws InvalidDataException;
    
    /**
     * Updates the value stored for the given key
     * 
     * @param key
     * @param value
     */
    public void updateValueForGivenKey(String key, String value) throws InvalidDataException;
    
    /**
     * This will override the whole entry
     * @param activeJobBean
     */
    public void updateActiveJobBean(ActiveJobInputBean activeJobBean) throws InvalidDataException;
    
    /**
     * To create an entry for new job
     * @param key
     * @param url
     */
    void createKey(String key, String url)throws InvalidDataException;
    
    /** 
     * To delete the entry
     * @param key
     */
    public void deleteKey(String key) throws InvalidDataException; 
}
