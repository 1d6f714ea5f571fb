/*
 * Entity pairing a test case id with a requirement id; @Preload has Active Objects fetch both
 * columns with every row.
 */
package com.zalviria.synapse.ao.upgrade.v900;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface TestcaseReqLink extends Entity {
	public Long getTcId();
	
	public void setTcId(Long tcId);

	public Long getReqId();

	public void setReqId(Long reqId);
	
}
