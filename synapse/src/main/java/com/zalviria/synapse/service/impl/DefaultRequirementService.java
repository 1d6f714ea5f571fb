/*
 * Serves a requirement hierarchy on top of Jira issues, with test-coverage queries built on that
 * hierarchy. Each write method first checks its ids. It resolves them with IssueManager, checks
 * the issue type against the configured Requirement type ids, and checks view permission. It then
 * passes the link change to RequirementManager and records custom change log entries on both
 * issues. Parent id 0 acts as a root bucket that holds top-level requirements, which have no issue
 * of their own. Read methods walk the parent/child links recursively to build trees, filter
 * branches, and gather test cases, test plans, defects and run counts. reorderRequirements
 * combines removeChild, addChild and reorderMembers to move and position a requirement.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.RequirementTree;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.helper.ChangeLogUtil;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.manager.RequirementManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements RequirementService on top of Jira issues. Most bad input does not return a value; it
 * throws InvalidDataException carrying a localized message from i18n.
 */
public class DefaultRequirementService implements RequirementService {
	
	private static final Logger log = Logger.getLogger(DefaultRequirementService.class);
	
    private final ReqTestCaseLinkManager reqTestCaseLinkManager;
    private final RequirementManager requirementManager;
    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final I18nHelper i18n;
    /**
     * Gives the list of Requirement issue type ids used for type checks, and the display values
     * that are put into error messages.
     */
    private final SynapseConfig synapseConfig;
    private final PermissionUtil permissionUtil;
    private final SearchService searchService;
    /**
     * Built once in the constructor from the same manager, config and i18n instances, so the
     * helper and this service read the same link data.
     */
    RequirementServiceHelper requirementServiceHelper = null;

    /**
     * Only stores the injected collaborators and builds the helper; no lookups happen here.
     */
    public DefaultRequirementService(RequirementManager requirementManager, IssueManager issueManager,
            I18nHelper i18n, SynapseConfig synapseConfig, TestRunManager testRunManager, PermissionUtil permissionUtil, 
            SearchService searchService, ReqTestCaseLinkManager reqTestCaseLinkManager) {
        this.requirementManager = requirementManager;
        this.issueManager = issueManager;
        this.i18n = i18n;
        this.synapseConfig = synapseConfig;
        this.testRunManager = testRunManager;
        this.permissionUtil = permissionUtil;
        this.searchService = searchService;
        this.reqTestCaseLinkManager = reqTestCaseLinkManager;
        requirementServiceHelper = new RequirementServiceHelper(requirementManager, reqTestCaseLinkManager, synapseConfig, i18n);
    }

    @Override
    public void addChild(Long currentReq, Long childReq) throws InvalidDataException  {
        // Adds childReq under currentReq after a fixed chain of checks: input present, child
        // resolves, child is a Requirement type, no cycle, no existing parent, and the child is
        // viewable. currentReq may be 0 to place the child at root level.
        log.info("Add child requirement with Id :" + childReq + " with currentReq:" + currentReq);

        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	// A null issue is accepted only for id 0, the root bucket. Any other id that does not
        	// resolve is rejected before the child is examined.
        	if(currentReqIssue == null && currentReq != 0) {
        		log.debug("Invalid current Req id:" + currentReq);
        		throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        	
        	if(childReq!=null) {
        		Issue childReqIssue = issueManager.getIssueObject(childReq);
            	if(childReqIssue!=null) {
    	       	if(synapseConfig.getIssueTypeIds("Requirement").contains(childReqIssue.getIssueType().getId())) {
	
    						// The cycle check runs before the parent check. A child that is an
    						// ancestor of currentReq therefore reports a recursion error, not a
    						// multi-parent error.
    						if(requirementManager.hasRecursiveReferenceInChild(currentReq, childReq)) {
		                		log.debug("Recursive reference found for childReq:"+childReq+" to desired parent :"+currentReq);
		                		throw new InvalidDataException(i18n.getText("errormessage.requirement.validation.recursive.reference.on.childlink", childReqIssue));
		                	}
    	                
    	                // A requirement may have only one parent; linking an already parented
    	                // child fails here instead of silently replacing the link.
    	                if(requirementManager.hasParent(childReq)) {
		                	log.debug("Parent already exists! No multi parenting");
		                	throw new InvalidDataException(i18n.getText("errormessage.requirement.validation.multiparent.found.on.childlink", childReqIssue));
		                }
    	                
    	                if(!permissionUtil.hasViewPermission(childReqIssue)){
	                		log.debug("Permission Violation! User does not have view permission on issue:"+childReqIssue.getKey());
	                		throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", childReqIssue.getKey()));
	                  }
	
	                    	// If the child currently sits in the root bucket (parent 0), that root
	                    	// link is removed first. The child then moves out of the root instead
	                    	// of appearing under both.
	                    	ReqRelationOutputBean parentReqRelation = requirementManager.getParent(childReq);
	                    	if(parentReqRelation!=null && parentReqRelation.getParent()== 0) {
	                    		requirementManager.removeChild(parentReqRelation.getParent(), childReq);
	                    	}
	                    	// With a root parent there is no parent issue, so the child's project
	                    	// is used for both sides. For example, addChild(0, 42) with issue 42
	                    	// in project 10100 stores addChild(0, 10100, 42, 10100).
	                    	Long currProjectId = currentReqIssue != null ? currentReqIssue.getProjectId() : childReqIssue.getProjectId();
	                        requirementManager.addChild(currentReq, currProjectId,childReq, childReqIssue.getProjectId());
	                    
	                    // Change log entries are written only for a real parent issue; links under
	                    // root 0 leave no history.
	                    if(currentReqIssue!=null) {
	                    	ChangeLogUtil.create(currentReqIssue, "custom", "Add Child Requirement", null, null, null, new StringBuffer().append(childReqIssue.getKey()).toString());
	                    	ChangeLogUtil.create(childReqIssue, "custom", "Add Parent Requirement", null, null, null, new StringBuffer().append(currentReqIssue.getKey()).toString());
	                    }
                    
    	        	}else{
    	        		log.debug("Invalid Requirement type received as child");
    	        		throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype", childReqIssue.getKey(), synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey()).toString()));
    	        	}
            	}else{
            		log.debug("Invalid Child Req id:" + childReq);
    	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", childReq));
            	}
        	}else{
        		log.debug("Child Requirment is received NULL");
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", "Child "+synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    @Override
    public void removeChild(Long currentReq, Long childReq) throws InvalidDataException {
        // Both ids must resolve to issues, so this cannot detach a child from root 0;
        // removeRootChild handles that case. The link is removed before the change log entries are
        // written on both issues.
        log.info("Removes the child requirement :" + childReq + " from requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		if (childReq!=null) {
            		Issue childReqIssue = issueManager.getIssueObject(childReq);
                	if(childReqIssue!=null) {
                		requirementManager.removeChild(currentReq, childReq);
	                    ChangeLogUtil.create(currentReqIssue, "custom", "Remove Child Requirement", null, null, null, new StringBuffer().append(childReqIssue.getKey()).toString());
	                    ChangeLogUtil.create(childReqIssue, "custom", "Remove Parent Requirement", null, null, null, new StringBuffer().append(currentReqIssue.getKey()).toString());
                	}else{
                		log.debug("Invalid Child Req id:" + childReq);
        	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", childReq));
                	}
            	}else{
            		log.debug("Child Requirment is received NULL");
    	        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", "Child "+synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
            	}
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }

    }

    @Override
    public void removeRootChild(Long currentReq, Long childReq) throws InvalidDataException {
        // Has no null or type checks on the parent side, so currentReq may be 0. Only the child
        // must resolve. A change log entry is written on the parent only when it resolves, and
        // none is written on the child.
        Issue childReqIssue = issueManager.getIssueObject(childReq);
        Issue currentReqIssue = issueManager.getIssueObject(currentReq);
    	if(childReqIssue!=null) {
    		requirementManager.removeChild(currentReq, childReq);
    		if( currentReqIssue!=null ) {
    			ChangeLogUtil.create(currentReqIssue, "custom", "Remove Child Requirement", null, null, null, new StringBuffer().append(childReqIssue.getKey()).toString());
    		}
    	} else {
    		log.debug("Invalid Child Req id:" + childReq);
        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", childReq));
    	}
 	}

    @Override
    public void removeChildren(Long currentReq) throws InvalidDataException {
        // Validates only the parent. All of its child links are dropped in one manager call, with
        // no change log entries on either side.
        log.info("Removes all children of requirement :" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		requirementManager.removeChildren(currentReq);
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    @Override
    public void addParent(Long currentReq, Long parentReq) throws InvalidDataException  {
        // Mirror of addChild seen from the child side: parentReq becomes the single parent of
        // currentReq. It applies the same type, cycle, parent and permission checks, but here it
        // is parentReq that must be a Requirement type and viewable.
        log.info("Add a parent requirement:" + parentReq + " to requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		if (parentReq!=null) {
            		Issue parentReqIssue = issueManager.getIssueObject(parentReq);
	            	if(parentReqIssue!=null) {
	            		if(synapseConfig.getIssueTypeIds("Requirement").contains(parentReqIssue.getIssueType().getId())) {
	
		            		// Rejects linking to a parent that is already a descendant of
		            		// currentReq, which would close a loop in the tree.
		            		if(requirementManager.hasRecursiveReferenceInParent(currentReq, parentReq)) {
			                	log.debug("Recursive reference found in parent linking");
			                	throw new InvalidDataException(i18n.getText("errormessage.requirement.validation.recursive.reference.on.parentlink", parentReqIssue));
			                }
			
			                if(requirementManager.hasParent(currentReq)) {
			                	log.debug("Parent already exists, no multiparenting");
			                	throw new InvalidDataException(i18n.getText("errormessage.requirement.validation.multiparent.found.on.parentlink", parentReqIssue));
			                }
			
			                  if(!permissionUtil.hasViewPermission(parentReqIssue)){
		                		log.debug("Permission Violation! User does not have view permission on issue:"+parentReqIssue.getKey());
		                		throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", parentReqIssue.getKey()));
		                	}
			                
			                // An existing root-bucket link (0, currentReq) is cleared through
			                // removeParent before the new parent is attached, so the requirement
			                // leaves the root.
			                ReqRelationOutputBean requirementLink = getRequirementLinkEntity(0L, currentReq);
			                if(requirementLink!=null && requirementLink.getParent()==0 ) {
			                	removeParent(currentReq);
			                }
			                // Each side of the link records its own project id, so parent and
			                // child may belong to different projects.
			                requirementManager.addParent(currentReq, currentReqIssue.getProjectId(), parentReq, parentReqIssue.getProjectId());
			                ChangeLogUtil.create(currentReqIssue, "custom", "Add Parent Requirement", null, null, null, new StringBuffer().append(parentReqIssue.getKey()).toString());
			                ChangeLogUtil.create(parentReqIssue, "custom", "Add Child Requirement", null, null, null, new StringBuffer().append(currentReqIssue.getKey()).toString());
	            		}else{
		            		log.debug("Invalid Requirement type received as parent");
		    	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype", parentReqIssue.getKey(), synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey()).toString()));
		    	        }
	            	}else{
	            		log.debug("Invalid Parent Req id:" + parentReq);
			        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", parentReq));
	            	}
            	}else{
            		log.debug("Child Requirment is received NULL");
    	        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", "Child "+synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
            	}
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    @Override
    public void removeParent(Long currentReq) throws InvalidDataException  {
        // The parent issue is read before the link is removed; once the link is gone, getParent
        // could no longer find it for the change log.
        log.info("Removes parent of the requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		Issue parentReqIssue = getParent(currentReq);
        		requirementManager.removeParent(currentReq);
        		// When the parent id resolves to no issue, the link is still removed but no change
        		// log entries are written.
        		if(parentReqIssue!=null) {
        	        ChangeLogUtil.create(currentReqIssue, "custom", "Remove Parent Requirement", null, null, null, new StringBuffer().append(parentReqIssue.getKey()).toString());
        	        ChangeLogUtil.create(parentReqIssue, "custom", "Remove Child Requirement", null, null, null, new StringBuffer().append(currentReqIssue.getKey()).toString());
        		}
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    @Override
    public Issue getParent(Long currentReq) throws InvalidDataException  {
        // Returns null in two cases: when no parent relation exists, and when the stored parent id
        // resolves to no issue. Null or unknown input throws instead.
        log.info("Retrieves the parent of the requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
        		if( parent != null ) {
 				  return issueManager.getIssueObject(parent.getParent());
 			   }
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
        return null;
    }

    @Override
    public Long getParentId(Long currentReq) throws InvalidDataException  {
        // Unlike getParent, this returns the raw stored id. It can be 0 for a requirement in the
        // root bucket, and null when no relation exists.
        log.info("Retrieves the parent of the requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
        		if( parent != null ) {
 				  return parent.getParent();
 			   }
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
        return null;
    }

    @Override
    public List<Issue> getChildren(Long currentReq) throws InvalidDataException {
        // Only children the logged-in user may view are returned. The result is null, not an empty
        // list, when the requirement has no child links.
        log.info("Retrieves the children of requirement:" + currentReq);
        if(currentReq!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(currentReq);
        		if( childrenRelations!=null && childrenRelations.size()>0 ) {
        			List<Long> childIds = getIds(childrenRelations);
        			return PluginUtil.convertToIssueObjectsWithViewPermission(childIds, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        		}
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    	
        return null;
    }

    @Override
    public List<Issue> getChildren(Long currentReq, List<TreeFilterItem> filters) throws InvalidDataException{
        log.info("Retrieves the children of requirement:" + currentReq);
        if(currentReq != null) {
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(currentReq);
        		if( childrenRelations!=null && childrenRelations.size()>0 ) {
        			List<Long> childIds = getIds(childrenRelations);
        			// The permission-checked conversion is called without an explicit user here,
        			// unlike the unfiltered overload.
        			List<Issue> children = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
        			List<Issue> filteredChildren = new ArrayList<Issue>();
        			if( children != null && children.size() > 0) {
        				for (Issue child : children) {
	        				 boolean isPassed = PluginUtil.isFilterPassed(child, filters);
							   if(isPassed) {
								   filteredChildren.add(child);
							   } else {
								   // A child that fails the filters is checked further down the
								   // tree before it is dropped.
								   isPassed = areChildrenPassedFilters(child.getId(), filters);
								   if(isPassed) {
									   filteredChildren.add(child);
								   }
							   }
						   }
        			}
        			
        			return filteredChildren;
        		}
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
        return null;
    }
    
    /**
     * Depth-first search below requirementId that stops at the first descendant passing the
     * filters. The issue comes from the relation bean itself, and relations with no issue are
     * skipped. No view-permission check is applied on this path.
     */
    private boolean areChildrenPassedFilters(Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException {
    	Collection<ReqRelationOutputBean> children = requirementManager.getChildren(requirementId);
    	if( children != null && children.size() > 0 ) {
    		for ( ReqRelationOutputBean child : children ) {
    			Issue childIssue = child.getChildIssue();
    			if(childIssue!=null){
    				 boolean isPassed = PluginUtil.isFilterPassed(childIssue, filters);
    				 if(isPassed) {
    					 return true;
    				 } else if(areChildrenPassedFilters(child.getChild(), filters)) {
    					 return true;
    				 }
    			}
    			
    		}
    		
    		
    	}
    	
    	return false;
    }

    @Override
    public int getChildrenCount(Long currentReq) throws InvalidDataException  {
        // Goes straight to the manager without resolving the issue or checking permissions, so the
        // count includes children the user may not see.
        log.debug("Fetching child requirements count for the requirement with ID:"+currentReq);
        if(currentReq!=null) {
        	return requirementManager.getChildrenCount(currentReq);
        }
        log.debug("Current Requirment is received NULL");
    	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
    }

    @Override
    public int getRequirementCount(Long projectId, Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException {
        // Counts the same list that getRequirements returns, so the filters and the
        // descendant-match rule apply. A null list, which means no child links, counts as 0.
        log.debug("Fetching root requirements count of the project ID:"+projectId);
        if(projectId!=null) {
        	List<Issue> requirements = getRequirements(projectId, requirementId, filters);
        	if( requirements!=null ) {
        		return requirements.size();
        	}else{
        		return 0;
        	}
        }
        log.debug("Current project id is received NULL");
    	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
    }

    @Override
    public RequirementTree getRequirementTree(Long currentReq) throws InvalidDataException {
        log.info("Retrieves the requirement tree of requirement:" + currentReq);
        // Id 0 is the root bucket and has no issue, so no tree is built for it; the method returns
        // null before any lookup.
        if(currentReq!=null) {
        	if(currentReq == 0) {
				return null;
			}
        	Issue currentReqIssue = issueManager.getIssueObject(currentReq);
        	if(currentReqIssue!=null) {
        		return getRequirementCompleteTree(currentReq);
        	}else{
        		log.debug("Invalid current Req id:" + currentReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", currentReq));
        	}
        }else{
        	log.debug("Current Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    /**
     * Builds a tree centred on one requirement: the chain of ancestors upward through
     * getParentTree and the full subtree downward through getChildTree.
     */
    private RequirementTree getRequirementCompleteTree(Long currentReqId) {
        log.debug("Retrieving requirement tree for the given requirement with Id:"+currentReqId);
        Issue reqIssue = issueManager.getIssueObject(currentReqId);
        if(reqIssue!=null) {
            RequirementTree rTreeBean = new RequirementTree();
            rTreeBean.setIssue(reqIssue);
            rTreeBean.setParent(getParentTree(currentReqId));
            rTreeBean.setChildren(getChildTree(currentReqId));

            log.debug("Returning Tree :" + rTreeBean);

            return rTreeBean;
        }
        log.debug("Invalid requirement id received");
        return null;
    }

    /**
     * Walks upward one parent at a time and nests each ancestor as the parent of the previous one.
     * The walk ends at the first link whose parent does not resolve or is not viewable, so hidden
     * ancestors also hide everything above them.
     */
    private RequirementTree.ParentTree getParentTree(Long nodeIssueId) {
        log.debug("Retreiving parent tree of requirement :" + nodeIssueId);
        ReqRelationOutputBean reqRelation = requirementManager.getParent(nodeIssueId);
        // Handle self referential to avoid stackOverflow
        if(reqRelation!=null && reqRelation.getParent().equals(nodeIssueId))
        	return null;
        
        // Each call makes one level and recurses on that parent's id. For a chain C to B to A, the
        // result is a node for B whose parent is a node for A.
        if(reqRelation !=null) {
            Issue issue = issueManager.getIssueObject(reqRelation.getParent());
            if(issue!=null && permissionUtil.hasViewPermission(issue)) {
            	RequirementTree.ParentTree rTreeParent = new RequirementTree.ParentTree();
                rTreeParent.setIssue(issue);
                rTreeParent.setParent(getParentTree(reqRelation.getParent()));
                return rTreeParent;
            }
        }
        return null;
    }

    /**
     * Recursive downward walk. A child the user may not view is left out along with its whole
     * subtree, even if descendants below it are viewable. Leaves get null rather than an empty
     * list.
     */
    private List<RequirementTree.ChildTree> getChildTree(Long nodeIssueId) {
        log.debug("Retreiving child tree of requirement :" + nodeIssueId);
        List<ReqRelationOutputBean> childIssues = requirementManager.getChildren(nodeIssueId);

        if(childIssues!=null && childIssues.size()>0) {
            List<RequirementTree.ChildTree> childTree = new ArrayList<RequirementTree.ChildTree>();
            for(ReqRelationOutputBean child: childIssues) {
                Issue childIssue = issueManager.getIssueObject(child.getChild());
                if(permissionUtil.hasViewPermission(childIssue)) {
                	RequirementTree.ChildTree rTreeChild = new RequirementTree.ChildTree();
                    rTreeChild.setIssue(childIssue);
                    rTreeChild.setChildren(getChildTree(child.getChild()));
                    childTree.add(rTreeChild);
                }
            }
                return childTree;
        }

        return null;
    }

    @Override
    public List<Issue> getTestCases(Long requirement) throws InvalidDataException {
        // Direct links only: test cases linked to descendant requirements are not included.
        // Viewability is checked through the permission-aware conversion.
        log.info("Retrieves the testcases for the requirement :" + requirement);
        if(requirement!=null) {
            return PluginUtil.convertToIssueObjectsWithViewPermission(reqTestCaseLinkManager.getTestCases(requirement));
        } else {
        	log.debug("Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }
    
    @Override
    public Set<Issue> getAllTransitiveTestCases(Long requirementId) throws InvalidDataException {
    	// The LinkedHashSet removes duplicates when several requirements in the subtree link the
    	// same test case, and keeps the order in which the helper adds them.
    	Set<Issue> setOfIssues = new LinkedHashSet<Issue>();
    	return requirementServiceHelper.getAllTransitiveTestCases(setOfIssues, requirementId);
    }
    
    @Override
    public Map<Issue, List<Issue>> getAllTransitiveTestCasesWithRequirement(Issue requirement, Map<Issue, List<Issue>> tcAndReqMap) throws InvalidDataException {
    	// Builds an inverted index over the subtree: each visible test case maps to the
    	// requirements that link it directly, in depth-first order. For example, R1 links T1 and
    	// its child R2 links T1 and T2, giving {T1: [R1, R2], T2: [R2]}. The caller supplies the
    	// map, which must not be null because get is called on it.
    	log.info("Retrieves transitive test cases for the requirement :" + requirement);
    	if(requirement!=null) {
    		List<Issue> tmpTcIssues = PluginUtil.convertToIssueObjectsWithViewPermission(reqTestCaseLinkManager.getTestCases(requirement.getId()));
    		log.debug("tmpTcIssues" + tmpTcIssues);
    		for(Issue tmpTcIssue: tmpTcIssues) {
    			List<Issue> reqIssues = tcAndReqMap.get(tmpTcIssue);
    			// The first time a test case is seen it gets a new list; later requirements append
    			// to that same list.
    			if( reqIssues == null ) {
    				reqIssues = new ArrayList<Issue>();
    				tcAndReqMap.put(tmpTcIssue, reqIssues);
    			}
    			reqIssues.add(requirement);
    		}
    		
    		List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(requirement.getId());
            if(childrenRelations!=null && childrenRelations.size()>0) {
                List<Long> childIds = getIds(childrenRelations);
                List<Issue> children = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
                if( children != null && children.size() > 0) {
			      for(Issue childReq: children) {
			    	  // Each recursive call fills and returns the same map instance, so
			    	  // reassigning it keeps one shared accumulator.
			    	  tcAndReqMap = getAllTransitiveTestCasesWithRequirement(childReq, tcAndReqMap);
			      }
                }
            } 
    		
            return tcAndReqMap;
        } else {
        	log.debug("Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    	
    }

    @Override
    public int getAllTransitiveTestCasesCount(Long requirement) throws InvalidDataException {
        // Sums the direct test case counts over the requirement and all its visible descendants. A
        // test case linked by two requirements is counted twice, unlike the set from
        // getAllTransitiveTestCases. Example: R1 has 3, child R2 has 2, child R3 has 0, so the
        // total is 5.
        log.info("Retrieves transitive test cases for the requirement :" + requirement);
    	int count = 0;
        if(requirement!=null) {
        	Issue currentReqIssue = issueManager.getIssueObject(requirement);
        	if(currentReqIssue!=null) {
        		
        		List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(currentReqIssue.getId());
                if(childrenRelations!=null && childrenRelations.size()>0) {
                    List<Long> childIds = getIds(childrenRelations);
                    List<Issue> children = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
                    if( children != null && children.size() > 0) {
    			      // In every branch the requirement's own count is the starting value.
    			      // Children add to it only when at least one child is visible.
    			      count = reqTestCaseLinkManager.getTestCasesCount(requirement);		        
    			      for(Issue childReq: children) {
    			    	  count += getAllTransitiveTestCasesCount(childReq.getId());
    			      }
                    } else {
                    	count = reqTestCaseLinkManager.getTestCasesCount(requirement);
	                }
                } else {
                	count = reqTestCaseLinkManager.getTestCasesCount(requirement);
                }
                return count;
        	}else{
        		log.debug("Invalid Req id:" + requirement);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirement));
        	}
        } else {
        	log.debug("Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    @Override
    public int getTestPlanCount(Issue requirement) throws InvalidDataException {
        if(requirement!=null) {
        	// The test plan count for the requirement comes straight from the link manager.
        	return reqTestCaseLinkManager.getTestPlanCount(requirement.getId());
        }else {
        	log.debug("Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirement));
        }
    }

    @Override
	public int getTestPlanCount(Long requirement) throws InvalidDataException {
        if(requirement!=null) {
            // Resolves the id first; an id with no issue reaches the Issue overload as null, which
            // then throws the invalid-issue error.
            return getTestPlanCount(issueManager.getIssueObject(requirement));
        }else {
        	log.debug("Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
	}
    
	@Override
	public Collection<Issue> getTestPlans(Long requirement) throws InvalidDataException {
		// A requirement with no children reports its own linked plans. A requirement with children
		// reports only the union of its children's plans; plans linked to the parent itself are
		// not looked up. The LinkedHashSet drops duplicate plans shared by siblings.
		Collection<Issue> testPlans = null;
		List<ReqRelationOutputBean> children = requirementManager.getChildren(requirement);
		if(children==null || children.size() == 0) {
			Set<Long> plans = reqTestCaseLinkManager.getTestPlans(requirement);
			testPlans = PluginUtil.convertToIssueObjectsWithViewPermission(plans);
		}else{
			testPlans = new LinkedHashSet<Issue>();
			for (ReqRelationOutputBean child : children) {
				testPlans.addAll(getTestPlans(child.getChild()));
			}
		}
		if(testPlans !=null) {
			return testPlans;
		}else{
			return null;
		}
	}

    @Override
    public List<Issue> getCoveredTestCases(Long requirement, List<TestPlanMemberOutputBean> tpMembers) throws InvalidDataException {
        log.info("Retrieves the testcases for the requirement :" + requirement);
        return requirementServiceHelper.getCoveredTestCases(requirement, tpMembers);
    }
    
  
    @Override
    public List<Issue> getDefects(Long requirement) throws InvalidDataException{
    	log.info("Retrieves list of defects in requirement : " + requirement);
    	// Merges the defect ids from every transitive test case, removes duplicates, sorts them in
    	// ascending order and resolves each id to an issue. For example, lists [7, 3] and [3, 9]
    	// give issues for 3, 7 and 9.
    	Map<Issue, List<Long>> defectsByTCMap = getTestCaseToDefectsMapByRequirement(requirement);

    	Set<Long> defectSet = new LinkedHashSet<Long>();
    	if(defectsByTCMap!=null && defectsByTCMap.size()>0) {
    		for(Issue key: defectsByTCMap.keySet()) {
    			defectSet.addAll(defectsByTCMap.get(key));
    		}
    	}
    	
    	List<Long> defectIds = new ArrayList<Long>(defectSet);
    	Collections.sort(defectIds);
    	
    	List<Issue> defectList = new ArrayList<Issue>();
    	for(Long id: defectIds) {
    		defectList.add(issueManager.getIssueObject(id));
    	}
    	return defectList;
    }

	@Override
	public Map<Issue, List<Long>> getTestCaseToDefectsMapByRequirement(Long requirement) throws InvalidDataException{
		log.info("Retrieves map of defects by testcase in requirement :" + requirement);
		if(requirement!=null) {
	   	Issue currentReqIssue = issueManager.getIssueObject(requirement);
	   	if( currentReqIssue != null ) {
	   	  Set<Issue> tcIssues = getAllTransitiveTestCases(requirement);
			  Map<Issue, List<Long>> defectsByTCMap = new LinkedHashMap<Issue, List<Long>>();
			  if(tcIssues!=null && tcIssues.size()>0) {
	          	  for(Issue tcIssue: tcIssues) {
	          		  defectsByTCMap.put(tcIssue, getDefectsInTestCase(tcIssue));	
	          	  }
	          }
	          log.debug("Returning Map : " + defectsByTCMap);
	          return defectsByTCMap;
	   	}else{
	   		log.debug("Invalid Req id:" + requirement);
       	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirement));
	   	}
    	}else{
       	log.debug("Requirment is received NULL");
       	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
		}
	}

	/**
	 * Defect ids come from the test case's runs. They are copied into a new list and sorted
	 * ascending, so the order does not depend on the manager's set type.
	 */
	private List<Long> getDefectsInTestCase(Issue tcIssue) {
		log.debug("Retrieving defects for testcase :" + tcIssue);
		Set<Long> defectSet = testRunManager.getTestRunDefects(tcIssue.getId());
		log.debug("Returning defects : "+defectSet);
        List<Long> defectList = new ArrayList<Long>(defectSet);
        Collections.sort(defectList);
        return defectList;
	}

	@Override
	public RunStatBean getRunStatistics(Long requirement, Long tpId, List<Issue> coveredTestCases, List<TestPlanMemberOutputBean> testPlanMembers) throws InvalidDataException{
		log.debug("Retrieving run statistics for the requirement:" + requirement + " in testplan:" + tpId);
		RunStatBean stat = new RunStatBean();
		for (Issue tc : coveredTestCases) {
            List<TestRunOutputBean> testRuns = testRunManager.getTestRuns(tpId,
                    tc.getId());
            for (TestRunOutputBean tRun : testRuns) {
                String cycleStatus = tRun.getCycle().getStatus();
                if ("Active".equals(cycleStatus)
                        || "Completed".equals(cycleStatus)) {
                    if (TestRunStatusEnum.PASSED.getName().equals(tRun.getStatus())) {
                        stat.incrementPassed();
                    } else if (TestRunStatusEnum.FAILED.getName().equals(tRun.getStatus())) {
                        stat.incrementFailed();
                    } else if (TestRunStatusEnum.NOT_TESTED.getName().equals(tRun.getStatus())) {
                        stat.incrementNotTested();
                    } else if (TestRunStatusEnum.BLOCKED.getName().equals(tRun.getStatus())) {
                        stat.incrementBlocked();
                    }
                }
            }
        }
		return stat;
	}
    
    /**
     * Reorders requirements
     */
    @Override
    public Issue reorderRequirements(Issue source, Issue target, boolean isSibling) throws InvalidDataException {
         
    	    // Moves source relative to target. With isSibling, source goes under target's parent
    	    // (or root 0) and is positioned against target's link. Without isSibling, source
    	    // becomes a child of target. The branch taken depends on whether each side has
    	    // children. A null target sends source to the root bucket.
    	    if( source == null ) {
    	    	throw new InvalidDataException("Source Requirement is null");
    	    }
    	   
    	    // getParent throws for an unknown source id, so that check happens before any link
    	    // changes.
    	    Issue srcParentReq = getParent(source.getId());
			
			Issue tgtParentReq = null;
			
			if( target != null ) {
				
				tgtParentReq = getParent(target.getId());
			
			    int childCount = getChildrenCount(source.getId());
			    
			    // A requirement counts as a leaf when its stored child count is zero.
			    boolean isSourceLeaf = childCount > 0 ? false : true;
			    
				   childCount = getChildrenCount(target.getId());
				   
				   boolean isTargetLeaf = childCount > 0 ? false : true;
				
				    if( isSourceLeaf && isTargetLeaf ) {
			    	   // The source is detached first because addChild rejects a child that
			    	   // already has a parent.
			    	   if( srcParentReq != null ) {
			    		   removeChild(srcParentReq.getId(), source.getId());
			    	   }
			    	 
				         if( isSibling ) {
				        	
				        	 if( tgtParentReq != null ) {
				        		 addChild(tgtParentReq.getId(), source.getId());
					        	 
				        		 ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), source.getId());
						    	 ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), target.getId()); 
				        	
						    	 // The source is positioned next to the target, with both links
						    	 // resolved under the same parent.
						    	 requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
				        	 
				        	 } else {
				        		 
				        		 // The target has no resolved parent, so it is treated as root
				        		 // level; source joins the root bucket and is ordered against the
				        		 // target's root link.
				        		 addChild(0l, source.getId());
					        
				        		 ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());
						    	 ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(0l, target.getId()); 
				        	
						    	 requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
				        	 }
			    	 
				           } else { // if is Sibling condition
				        	   if( target != null ) {
			    	           addChild(target.getId(), source.getId());
				        
			    	           ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(target.getId(), source.getId());
						    
			    	           // As a new child of target there is no sibling link to position
			    	           // against, so no target link is passed.
			    	           requirementManager.reorderMembers(srcRequirementLink.getId(), null);
				           }
				        }
			    	 
			     } //end if both source and target leaf
				   
			    // The target has children, so a non-sibling drop makes source one more child of
			    // target.
			    if( isSourceLeaf && !isTargetLeaf ) {
			    	
			    	if( isSibling ) {
			    		
			    		if( tgtParentReq != null ) {
			    			
			    			if( srcParentReq != null ) {
			    				 removeChild(srcParentReq.getId(), source.getId());
			    			} else {
			    				// A source with no resolved parent is detached from the root
			    				// bucket with removeRootChild, since removeChild needs both ids to
			    				// resolve.
			    				removeRootChild(0l, source.getId());
			    			}
			    			
			    			 addChild(tgtParentReq.getId(), source.getId());
			        	 
				        	 ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), source.getId());
						     ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), target.getId()); 
						     
						     requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
			        	
			        	} else { //if tgtParent is null
			        		
			        		// A source with no resolved parent is not re-linked here. The root
			        		// link lookup that follows therefore expects source to already sit
			        		// under 0.
			        		if( srcParentReq != null ) {
			        			
			        			removeChild(srcParentReq.getId(), source.getId());
			        			
			        			addChild(0l, source.getId());
			        		}
			        		ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());
				        	ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(0l, target.getId()); 
				    	
				        	requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
			        	}
			    		                 
			    	 } else { // if is Sibling condition
			    		 
			    		 if( srcParentReq != null )  { // if srcParent
			    			 
			    		     // If source is already a child of target, the link is kept and only
			    		     // the reorder step runs.
			    		     if( srcParentReq.getId().longValue() != target.getId().longValue() ) { // if sourcePRarent Id is not same as TargetId
			    		       
			    		     removeChild(srcParentReq.getId(), source.getId());
			    		     addChild(target.getId(), source.getId());  
			    		     }
			    			 
			    		 } else {
			    			 addChild(target.getId(), source.getId());
			    		 }
			    		 
			    		ReqRelationOutputBean     srcRequirementLink = getRequirementLinkEntity(target.getId(), source.getId());
			    		requirementManager.reorderMembers(srcRequirementLink.getId(), null);
			    	}
			     
			    } // if source-leaf
			    
			    if( !isSourceLeaf && isTargetLeaf ) {
			    	
			    	// sameParent means both sides resolve to the same parent issue; defaultParent
			    	// means neither resolves to a parent, so both sit at root level.
			    	boolean sameParent = false;
			 	    boolean defaultParent = false;
				    		
					if(srcParentReq != null && tgtParentReq != null) {
				           if( srcParentReq.getId().longValue() == tgtParentReq.getId().longValue() ) {
					       sameParent = true;
					
				           }
					 }
					
					if( srcParentReq == null && tgtParentReq == null ) {
						defaultParent = true;
					}
				    		
			    	// The source is unlinked unless it is a sibling move within the same parent,
			    	// where the existing link is kept and only reordered.
			    	if( srcParentReq != null ) {
			    		
			    		if( !sameParent ) {
			    			
				    		  removeChild(srcParentReq.getId(), source.getId());
				    		
			    		} else {
			    		
			    			if( !isSibling ) {
			    			
			    				removeChild(srcParentReq.getId(), source.getId());
			    			} 
			    		} 
			    	}
			    	
			    	if( isSibling ) {
			    		
			    		if( tgtParentReq != null ) {
			    			
			    			if( !sameParent ) {
			    			  addChild(tgtParentReq.getId(), source.getId());
			    			} 
			        	 
				        	 ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), source.getId());
						     ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), target.getId()); 
				        	
				        	 requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
				        	 
				        } else if( defaultParent ) {
				        	
				        	 ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());
				        	 ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(0l, target.getId()); 
				        	
				        	 requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
				        	
				        } else {
				        	
			        		   addChild(0l, source.getId());
			        		
			        		   ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());  
			        	
			        		   requirementManager.reorderMembers(srcRequirementLink.getId(), null);
			        	}
			        } else { // if is Sibling condition
			        		 
			        	if( target != null ) {
			        		
				        // Dropping onto a leaf target without isSibling makes that leaf the
				        // source's parent.
				        addChild(target.getId(), source.getId());
				        
				        ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(target.getId(), source.getId());
					    
				        requirementManager.reorderMembers(srcRequirementLink.getId(), null);
			        }
			 }
			    		    
			    		    
			    } // if target leaf
			    
			    
			    if( !isSourceLeaf && !isTargetLeaf ) {
			    	
			    	if( isSibling ) {
			    		
			    		// Both have children: for a sibling move, source's old link is dropped and
			    		// it joins target's parent or the root bucket.
			    		if( srcParentReq != null ) {
			    			 removeChild(srcParentReq.getId(), source.getId());
			    		}
			    		
			    		if( tgtParentReq != null  ) {
			    			
			    			addChild(tgtParentReq.getId(), source.getId());
				        	 
				        	ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), source.getId());
						    ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(tgtParentReq.getId(), target.getId());
				        	
						    requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
						    
			        	} else {
			        		
			        	    addChild(0l, source.getId());
			        		
			        		ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());
				        	ReqRelationOutputBean tgtRequirementLink = getRequirementLinkEntity(0l, target.getId()); 
				    	
				        	requirementManager.reorderMembers(srcRequirementLink.getId(), tgtRequirementLink.getId());
				      }
			    	
			       } else {
			    	   
			    	   // If target's parent is source, making source a child of target would
			    	   // create a loop. This is rejected before any link is removed, so the tree
			    	   // is left unchanged.
			    	   if( tgtParentReq != null && source != null && tgtParentReq.getId().longValue() == source.getId().longValue() ) {
			    		    throw new InvalidDataException("Recursive reference found! Unable to link parent '"+source.getKey()+"'");
			    		}
			    	   
			    	   if( srcParentReq != null ) {
			    		   removeChild(srcParentReq.getId(), source.getId());
			    	   }
				    	
			    	   addChild(target.getId(), source.getId());
			    	   
			    	   ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(target.getId(), source.getId());
				    
			    	   requirementManager.reorderMembers(srcRequirementLink.getId(), null);
			      }
			      
			   } //Both non-leaf elements 
		      // The same source instance is returned; its links changed, the Issue object did not.
		      return source;
		} 
		 
         // No target given: source leaves its parent (if any) and is added to the root bucket with
         // no sibling anchor.
         if( srcParentReq != null ) {
 	    	   removeChild(srcParentReq.getId(), source.getId());
 	    }
		
 	     addChild(0l, source.getId());
	        
	     ReqRelationOutputBean srcRequirementLink = getRequirementLinkEntity(0l, source.getId());
		  
         requirementManager.reorderMembers(srcRequirementLink.getId(), null);
		  
         return source;
	}
    
	@Override
	public List<Issue> getRootRequirements(Long projectId) throws InvalidDataException {
        log.info("Retrieves the children of root:");
        List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(0l);
        if( childrenRelations!=null && childrenRelations.size()>0 ) {
        	List<Long> childIds = getIds(childrenRelations);
			List<Issue> issues = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
			
			List<String> reqTypes = synapseConfig.getIssueTypeIds("Requirement");
			List<Issue> requirements = new ArrayList<Issue>();
			if(issues!=null && issues.size()>0) {
				for(Issue issue: issues) {
					if(issue.getProjectId().equals(projectId) && reqTypes.contains(issue.getIssueType().getId())) {
						requirements.add(issue);
					}
				}
			}
			
			return requirements;
        }
		return null;
	}
	
	@Override
	public List<Issue> getRequirements(Long projectId, Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException {
        log.info("Retrieves the children of root:");
        List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(requirementId);
        if( childrenRelations!=null && childrenRelations.size()>0 ) {
        	List<Long> childIds = getIds(childrenRelations);
			List<Issue> issues = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
			
			List<String> reqTypes = synapseConfig.getIssueTypeIds("Requirement");
			List<Issue> requirements = new ArrayList<Issue>();
			List<Issue> childrenMatchingFilterCriteria = null;
			if(issues!=null && issues.size()>0) {
				for(Issue issue: issues) {
					if(issue.getProjectId().equals(projectId) && reqTypes.contains(issue.getIssueType().getId())) {
						if(PluginUtil.isFilterPassed(issue, filters)) {
							requirements.add(issue);
						} else {
							
							// The recursion checks only whether the branch below has any match;
							// the children it returns are not added to this level.
							childrenMatchingFilterCriteria = getRequirements(projectId, issue.getId(), filters);
							
							if(childrenMatchingFilterCriteria != null && childrenMatchingFilterCriteria.size() > 0) {
								requirements.add(issue);
							}
						}
						
					}
				}
			}
			
			return requirements;
        }
		return null;
	}

	@Override
	public ReqRelationOutputBean getRequirementLinkEntity(Long parentReq, Long childReq) {
		return requirementManager.getRequirementLinkEntity(parentReq, childReq);
	}

	@Override
	public int getUniqueChildRequirementsCount(Long projectId) {
		Set<ReqRelationOutputBean> requirementLinks = requirementManager.getUniqueChildRequirements(projectId);
		List<String> requirementTypeIds = synapseConfig.getIssueTypeIds("Requirement");
		int count = 0;
		if(requirementLinks != null) {
			for (ReqRelationOutputBean reqLink : requirementLinks) {
				Issue issue = issueManager.getIssueObject(reqLink.getChild());
				if ( issue != null  && requirementTypeIds.contains(issue.getIssueType().getId()) && projectId.equals(issue.getProjectId())) {
					count++;
				}
			}
			return count;
		}
		return 0;
	}
	
	@Override
    public List<Issue> getRequirementsInJIRA(ApplicationUser user, Project project) {
		SearchResults searchResults = null;
		JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
		String[] reqTypes = PluginUtil.getLocalizedIssueTypeNamesAsArray(synapseConfig, "Requirement");
		if( reqTypes != null && reqTypes.length > 0) {
			jqlClauseBuilder.issueType(reqTypes);
			Query query = jqlClauseBuilder.and()
					.project(project.getKey())
					.buildQuery();
			PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
			try {
				searchResults = searchService.search(user, query, pagerFilter);
			} catch (SearchException e) {
				e.printStackTrace();
			}
		}
		if( searchResults != null ) {
		  return searchResults.getIssues();
		}
		return Collections.emptyList();
	}
	

	@Override
    public List<Long> getExclusionIssueList(Long id, String type) {

        List<Long> sameIssueId = new ArrayList<Long>();
        
        if( id != null && ("Issue").equals(type) )  {
        	sameIssueId.add(id);
        }
        
        return sameIssueId;
    }

	@Override
	public void addToDefaultParent(Long childReq, Long projectId) throws InvalidDataException {
		log.info("Add child requirement with Id :" + childReq + " to default parent 0");

        if(childReq!=null) {
        	Issue childReqIssue = issueManager.getIssueObject(childReq);

        	if(childReqIssue!=null) {

    	       	if(synapseConfig.getIssueTypeIds("Requirement").contains(childReqIssue.getIssueType().getId())) {
	
    	       		// The same cycle check as addChild, run with parent 0.
    	       		if(requirementManager.hasRecursiveReferenceInChild(0l, childReq)) {
		                		log.debug("Recursive reference found for childReq:"+childReq+" to desired parent :"+0);
		                		throw new InvalidDataException(i18n.getText("errormessage.requirement.validation.recursive.reference.on.childlink", childReqIssue));
		             }
    	       		
    	            if(!permissionUtil.hasViewPermission(childReqIssue)){
                		log.debug("Permission Violation! User does not have view permission on issue:"+childReqIssue.getKey());
                		throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", childReqIssue.getKey()));
                    }
    	            
    	            ReqRelationOutputBean requirementLinkBean = getRequirementLinkEntity(0l, childReq);
    	            if( requirementLinkBean == null ) {
    	            	// A requirement that already has a real parent is left where it is; root
    	            	// placement is only for unparented requirements.
    	            	Issue parent = getParent(childReq);
    	            	if( parent == null ) {
    	            	    requirementManager.addChild(0l, childReqIssue.getProjectId(), childReq, childReqIssue.getProjectId());
    	            	}
    	            }

    	        } else{
    	        		log.debug("Invalid Requirement type received as child");
    	        		throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype", childReqIssue.getKey(), synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey()).toString()));
    	        	}
             
        	} else {
        		log.debug("Invalid Child Req id:" + childReq);
	        	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", childReq));
            }
        } else {
        	log.debug("Child Requirment is received NULL");
        	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", "Child "+synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
	}
	
	/**
	 * Extracts the child id from each relation, keeping the manager's order, so the converted
	 * issue lists follow the stored link order.
	 */
	private List<Long> getIds(List<ReqRelationOutputBean> relations) {
		List<Long> childIds = new ArrayList<Long>();
		for (ReqRelationOutputBean relation : relations) {
			childIds.add(relation.getChild());
		}
		return childIds;
	}
	
}
