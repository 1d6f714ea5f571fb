/*
 * Exposes one suite membership record's ID, member, member type and member project by delegation,
 * and builds a wrapper for the owning suite on demand.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.ReqSuiteMember;

public class ReqSuiteMemberOutputBean {

	private ReqSuiteMember suiteMember;
	
	private ReqSuiteOutputBean reqSuiteOutputBean;
	
	public ReqSuiteMemberOutputBean(ReqSuiteMember suiteMember) {
		this.suiteMember = suiteMember;
	}
	
	public ReqSuiteOutputBean getReqSuiteOutputBean(){
		// Created on the first call and cached, so later calls return the same wrapper instance.
		if (reqSuiteOutputBean == null){
			reqSuiteOutputBean = new ReqSuiteOutputBean(suiteMember.getReqSuite());
		}
		return reqSuiteOutputBean;
	}
	
	public Integer getId(){
		return suiteMember.getID();
	}

	public Long getMember() {
		return suiteMember.getMember();
	}

	public Integer getMemberType(){
		return suiteMember.getMemberType();
	}
	
	public Long getMemberProject(){
		return suiteMember.getMemberProject();
	}
}
