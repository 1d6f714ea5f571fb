/*
 * Declares a generic copy from an Active Objects entity into a SynapseBean subtype.
 */
package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.SynapseBean;

import net.java.ao.Entity;

public interface BeanUtil {
	
	<Source extends Entity, Target extends SynapseBean> Target copy(Source entity, Target bean);

}
