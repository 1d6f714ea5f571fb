/*
 * Supplies the panel's top-level requirements: the project's root requirements minus any issue
 * that is already a member of a suite.
 */
package com.zalviria.synapserm.web.panel;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;

import java.util.Collection;
import java.util.List;

public class RequirementSuiteHelper {
	
	@SuppressWarnings("unchecked")
	public static List<ReqRelationOutputBean> getRootRequirements(Long projectId,
			RequirementSuiteService requirementSuiteService, RequirementService requirementService,
			List<TreeFilterItem> filters) throws InvalidDataException {
		// Entries are removed from the list the service returned; a null result is passed back
		// unchanged.
		List<ReqRelationOutputBean> rootRequirements = (List<ReqRelationOutputBean>) requirementService.getRootRequirements(projectId, filters);
		Collection<ReqSuiteMemberOutputBean> members = requirementSuiteService.getIssueTypeMembers(projectId);
		// Drop root requirements that are already members of a suite
		if (rootRequirements != null && members != null && members.size() > 0) {
			for (ReqSuiteMemberOutputBean member:members) {
				for (int counter=0; counter < rootRequirements.size(); counter++) {
					// A member matches when its getMember() equals the requirement's getChild().
					if (member.getMember().equals(rootRequirements.get(counter).getChild())) {
						rootRequirements.remove(counter);
					}
				}
			}
		}
		return rootRequirements;
	}

}
