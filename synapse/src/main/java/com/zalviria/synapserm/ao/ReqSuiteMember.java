/*
 * Orderable Active Objects row that places one member id into a ReqSuite, together with an integer
 * member type and the member's project id, all required.
 */
package com.zalviria.synapserm.ao;

import net.java.ao.schema.NotNull;

public interface ReqSuiteMember extends SequenceEntity {
	@NotNull
	public ReqSuite getReqSuite();
	public void setReqSuite(ReqSuite reqSuite);
	
	@NotNull
	public Long getMember();
	public void setMember(Long reqId);
	
	@NotNull
	public Integer getMemberType();
	public void setMemberType(Integer frsMember);
	
	@NotNull
	public Long getMemberProject();
	public void setMemberProject(Long projectId);
}
