/*
 * Keeps progress records in the ActiveJobs table, keyed by the KEY column and holding a VALUE
 * string, an optional URL and a file path. createKey seeds a row with VALUE "0.1". The update
 * methods overwrite VALUE, and the file path too when given an input bean. The read methods report
 * whether the key exists or wrap its first row in an output bean. Every lookup filters on KEY with
 * a bound parameter.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.ActiveJobs;
import com.zalviria.synapse.bean.ActiveJobInputBean;
import com.zalviria.synapse.bean.ActiveJobOutputBean;
import com.zalviria.synapse.manager.ActiveJobManager;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultActiveJobManager implements ActiveJobManager {

    private static final Logger log = Logger.getLogger(DefaultActiveJobManager.class);

    private final ActiveObjects activeObjects ;

    public DefaultActiveJobManager(ActiveObjects activeObjects){
        this.activeObjects = activeObjects;
    }

    @Override
    public boolean isKeyAlreadyInProcess(String key) {
        // Returns true as soon as any row carries the key; duplicate rows are not told apart.
        ActiveJobs[] statuses = activeObjects.find(ActiveJobs.class, Query.select().where("KEY = ? ", new Object[]{key}));
        if (statuses != null && statuses.length>0 ){
            return true;
        }
        return false;
    }

    @Override
    public ActiveJobOutputBean getJobDetails(String key) {
        ActiveJobs[] statuses = activeObjects.find(ActiveJobs.class, Query.select().where("KEY = ? ", new Object[]{key}));
        if (statuses != null && statuses.length>0 ){
            // With duplicate keys only the first row found is returned; null means no row matched.
            return new ActiveJobOutputBean(statuses[0]);
        }
        return null;
    }

    @Override
    public void updateValueForGivenKey(String key, String value) {
        log.debug("update starts : key "+key);
        log.debug("update starts : value "+value);

        ActiveJobs[] statuses = activeObjects.find(ActiveJobs.class, Query.select().where("KEY = ? ", new Object[]{key}));
        // If the key exists, only its first row is updated. Otherwise a new row is created with a
        // null URL and VALUE "0.1", and the value passed in is not stored on this call.
        if (statuses != null && statuses.length>0 ){

            ActiveJobs status = statuses[0];
            log.debug("found the record"+status);
            // A failed save is logged at debug level and not rethrown to the caller.
            try {
                status.setValue(value);
                status.save();
            }catch (Exception e){
                log.debug("Update Exception "+e.getMessage(),e);
            }
            log.debug("saved successfully"+status);
        }else {
            //Key does not exist
            createKey(key,null);
        }

    }

    @Override
    public void createKey(String key,String url) {
        // Every new row starts at VALUE "0.1" whatever the caller intends; url may be null.
        activeObjects.create(ActiveJobs.class, new DBParam("KEY",key), new DBParam("VALUE","0.1"), new DBParam("URL",url));
    }

    @Override
    public void deleteKey(String key) {
        // Removes every row with the key, duplicates included.
        ActiveJobs[] statuses = activeObjects.find(ActiveJobs.class, Query.select().where("KEY = ? ", new Object[]{key}));
        for (ActiveJobs status : statuses){
            activeObjects.delete(status);
        }
    }

    @Override
    public void updateActiveJobBean(ActiveJobInputBean inputBean) {
        log.debug("update starts : key "+inputBean.getKey());
        log.debug("update starts : value "+inputBean.getValue());

        ActiveJobs[] statuses = activeObjects.find(ActiveJobs.class, Query.select().where("KEY = ? ", new Object[]{inputBean.getKey()}));
        // Unlike updateValueForGivenKey, a missing key is left alone and no row is created.
        if (statuses != null && statuses.length>0 ){

            ActiveJobs status = statuses[0];
            log.debug("found the record"+status);
            try {
                status.setFilePath(inputBean.getFilePath());
                status.setValue(inputBean.getValue());
                status.save();
            }catch (Exception e){
                log.debug("Update Exception "+e.getMessage(),e);
            }
            log.debug("saved successfully"+status);
        }
    }

}
