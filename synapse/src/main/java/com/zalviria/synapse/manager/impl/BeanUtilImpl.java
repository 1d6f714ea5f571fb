/*
 * Copies an Active Objects entity's values into a Synapse bean by handing the entity to the bean's
 * setValues, and logs both class names at debug level.
 */
package com.zalviria.synapse.manager.impl;

import com.zalviria.synapse.bean.SynapseBean;
import com.zalviria.synapse.manager.BeanUtil;

import net.java.ao.Entity;

import org.apache.log4j.Logger;

public class BeanUtilImpl implements BeanUtil {

    private final static Logger log = Logger.getLogger(BeanUtilImpl.class);

    @Override
    public <Source extends Entity, Target extends SynapseBean> Target copy(Source source, Target target) {
        if (log.isDebugEnabled()){
            log.debug("Copying bean '" + source.getClass().getName() + "' to '" + target.getClass().getName() + "'");
        }
        // The filled target instance itself is returned.
        target.setValues(source);
        return target;
    }
}
