/*
 * Active Objects entity, stored in table testplanmember, that places test case TcId in test plan
 * TpId, ordered by the inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testplanmember")
@Preload
public interface TestPlanMember extends SequenceEntity {

	@NotNull
	public Long getTpId();
	public void setTpId(Long tpId);
	
	@NotNull
	public Long getTcId();
	public void setTcId(Long tcId);
	
	/**
	 * UpgradeTask912 looks up this name and stores the user's id in TesterId.
	 */
	@Deprecated
	public String getTesterName();
	@Deprecated
	public void setTesterName(String testerName);
	
	public Long getTesterId();
	public void setTesterId(Long testerId);
	
}
