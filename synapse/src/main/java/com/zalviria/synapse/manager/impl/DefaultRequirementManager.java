/*
 * Maintains a requirement hierarchy stored as RequirementLink rows, each holding a parent, a child
 * and a sequence, and answers link queries between requirements, test cases and test plans. Adding
 * a parent or child first rejects cycles, children that already have a nonzero parent, and links
 * that already exist. It then drops a placeholder link whose parent is 0 and creates the new link
 * with the next sequence within the parent, taken from SequenceManager. Parent lookups use a
 * child's lowest-SEQUENCE link, and child lookups read all of a parent's links in SEQUENCE order.
 * Reordering is delegated to SequenceManager within one parent.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.ao.RequirementLink;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.bean.RequirementLinkOutputBean;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.ChangeLogUtil;
import com.zalviria.synapse.manager.RequirementManager;
import com.zalviria.synapse.manager.SequenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

/**
 * Implementation class for RequirementManager interface
 */
public class DefaultRequirementManager implements RequirementManager {

	private static final Logger log = Logger.getLogger(DefaultRequirementManager.class);

	private final ActiveObjects activeObject;

	/**
	 * Supplies and rewrites SEQUENCE values, always scoped by PARENT_REQ so each parent numbers
	 * its own children.
	 */
	private final SequenceManager sequenceManager;

	public DefaultRequirementManager(ActiveObjects activeObject, SequenceManager sequenceManager) {
		this.activeObject = activeObject;
		this.sequenceManager = sequenceManager;
	}

	@Override
	public void addChild(Long currentReq, Long childReq) {

		log.debug("Add a child Requirement with ID :" + childReq + " to Requirement with ID:" + currentReq);

		// Walks down from childReq; if currentReq is childReq or any of its descendants the link
		// would close a loop. For example, if A has child B, addChild(B, A) finds B under A and
		// aborts. Every abort here only logs and returns, with no exception.
		if (hasRecursiveReferenceInChild(currentReq, childReq)) {
			log.debug("Add aborted! Recursive reference found!");
			return;
		}

		// A parent of 0 is not counted by hasParent, so a child holding only a placeholder link
		// can still be attached.
		if (hasParent(childReq)) {
			log.debug("Add aborted! Child already has a parent, no multi parenting");
			return;
		}

		if (getRequirementLinkEntity(currentReq, childReq) != null) {
			log.debug("Add aborted! Link already exists!");
			return;
		}

		// A link whose parent is 0 counts as "no parent" in hasParent. It is removed after the
		// checks so the child does not keep it beside the new link. Only the lowest-SEQUENCE link
		// is inspected.
		RequirementLink reqLink = getParentEntity(childReq);
		if(reqLink != null && reqLink.getParentReq() == 0){
			removeChild(0l,childReq);
		}

		// The sequence is computed among the existing children of currentReq, so the new child is
		// placed after its siblings.
		activeObject.create(RequirementLink.class, new DBParam("PARENT_REQ", currentReq),new DBParam("CHILD_REQ", childReq), new DBParam(
				"SEQUENCE", sequenceManager.getNextSequence(RequirementLink.class,new DBParam("PARENT_REQ", currentReq))),new DBParam("SEQ_BALANCER", 1));

		log.debug("Successfully Created!");
	}

	@Override
	public void removeChild(Long currentReq, Long childReq) {

		log.debug("Remove the child Requirement with ID:" + childReq + " from Requirement with ID:" + currentReq);

		// Every row for the pair is deleted, not just the first. addChild and addParent also call
		// this with parent 0 to drop the placeholder link.
		RequirementLink[] reqLinks = activeObject.find(RequirementLink.class, Query.select().where(
				"PARENT_REQ = ? AND CHILD_REQ = ?", currentReq, childReq).order("SEQUENCE ASC"));

		if (reqLinks != null && reqLinks.length > 0) {

			for (RequirementLink reqLink : reqLinks) {
				activeObject.delete(new RawEntity[]{reqLink});
			}

			log.debug("Successfully deleted!");
		}
	}

	@Override
	public void removeChildren(Long currentReq) {
		log.debug("Removing all children for the Requirement with ID :" + currentReq);

		RequirementLink[] reqLinks = getChildrenEntity(currentReq);
		for (RequirementLink req : reqLinks) {
			// One change-log entry is written on the parent issue per child, using the child
			// issue's key, before the rows are deleted.
			ChangeLogUtil.create(ComponentAccessor.getIssueManager().getIssueObject(currentReq), "custom",
					"Remove Child Requirement", null, null, null,
					new StringBuffer().append(
							ComponentAccessor.getIssueManager().getIssueObject(req.getChildReq()).getKey()).toString());
		}

		if (reqLinks != null) {
			// All child rows of the parent go in a single delete call.
			activeObject.delete(reqLinks);

			log.debug("Successfully removed!");
		} else {
			log.debug("No children found!");
		}

	}

	@Override
	public void addParent(Long currentReq, Long parentReq) {

		log.debug("Adding a parent requirement with Id:" + parentReq + " to requirement ID:" + currentReq);

		// Walks up from parentReq; if currentReq is parentReq or one of its ancestors, the new
		// link would form a loop. For example, if A is the parent of B, addParent(A, B) reaches A
		// from B and aborts.
		if (hasRecursiveReferenceInParent(currentReq, parentReq)) {
			log.debug("Add Aborted! Recursive reference found!");
			return;
		}

		if (hasParent(currentReq)) {
			log.debug("Add Aborted! Requirement :" + currentReq + " already has a parent");
			return;
		}

		if (getRequirementLinkEntity(parentReq, currentReq) != null) {
			log.debug("Add Aborted! Link already exists");
			return;
		}

		// Same placeholder handling as in addChild: a lowest-SEQUENCE link with parent 0 is
		// removed before the real parent link is created.
		RequirementLink zeroLink = getParentEntity(currentReq);
		if (zeroLink != null && zeroLink.getParentReq() == 0) {
			removeChild(0l, currentReq);
		}

		// The sequence is counted among the existing children of parentReq, placing currentReq
		// last under its new parent.
		activeObject
				.create(RequirementLink.class, new DBParam("PARENT_REQ", parentReq), new DBParam("CHILD_REQ", currentReq),
						new DBParam("SEQUENCE", sequenceManager.getNextSequence(RequirementLink.class,new DBParam("PARENT_REQ", parentReq))),new DBParam("SEQ_BALANCER", 1));

		log.debug("Successfully Created!");
	}

	@Override
	public void removeParent(Long currentReq) {

		log.debug("Remove Parent from Requirement with ID:" + currentReq);

		// Only the lowest-SEQUENCE link of the child is deleted, which may be a placeholder with
		// parent 0.
		RequirementLink reqLink = getParentEntity(currentReq);
		if (reqLink != null) {
			activeObject.delete(new RawEntity[]{reqLink});

			log.debug("Successfully deleted!");
		} else {
			log.debug("No parent exists");
		}
	}

	@Override
	public Long getParent(Long currentReq) {

		log.debug("Retrieves parent requirement of requirement with ID:" + currentReq);

		// Returns null when the requirement has no link as a child, and 0 when its first link is a
		// placeholder; callers such as hasParent treat both as having no parent.
		RequirementLink reqLink = getParentEntity(currentReq);
		if (reqLink != null) {
			return reqLink.getParentReq();
		} else {
			log.debug("No parent exists");
		}

		return null;
	}
	
	@Override
	public Long getParentId(Long currentReq) {

		log.debug("Retrieves parent requirement of requirement with ID:" + currentReq);

		RequirementLink reqLink = getParentEntity(currentReq);
		if (reqLink != null) {
			return reqLink.getParentReq();
		}

		// Unlike getParent, this returns -1 rather than null when no link exists, while a
		// placeholder link still yields 0.
		return -1l;
	}

	private RequirementLink getParentEntity(Long currentReq) {

		log.debug("Retrieving parent requirement of requirement with ID:" + currentReq);

		// A child may have several link rows; only the first by SEQUENCE is treated as its parent.
		RequirementLink[] reqLinks = activeObject.find(RequirementLink.class, Query.select().where("CHILD_REQ = ?",
				currentReq).order("SEQUENCE ASC"));
		if (reqLinks != null && reqLinks.length > 0) {
			return reqLinks[0];
		}
		return null;

	}

	@Override
	public List<Long> getChildrenIds(Long currentReq) {
		if(log.isDebugEnabled()){
			log.debug("Retrieving child requirements for the requirement with ID:" + currentReq);
		}
		// Keeps one entry per link row, so a child linked twice to the parent appears twice.
		RequirementLink[] reqLinks = getChildrenEntity(currentReq);
		List<Long> childRequirements = new ArrayList<Long>();
		if (reqLinks != null && reqLinks.length > 0) {
			for (RequirementLink reqLink : reqLinks) {
				childRequirements.add(reqLink.getChildReq());
			}
		}
		return childRequirements;
	}
	@Override
	public List<Long> getChildren(Long currentReq) {
		log.debug("Retrieving child requirements for the requirement with ID:" + currentReq);

		RequirementLink[] reqLinks = getChildrenEntity(currentReq);
		List<Long> childRequirements = new ArrayList<Long>();
		if (reqLinks != null && reqLinks.length > 0) {
			for (RequirementLink reqLink : reqLinks) {
				// Drops repeated child ids while keeping the first SEQUENCE position of each. The
				// recursive walks rely on this list.
				if(!childRequirements.contains(reqLink.getChildReq())){
					childRequirements.add(reqLink.getChildReq());	
				}
			}
		}
		return childRequirements;
	}

	/* Gets the child requirements count*/
	@Override
	public int getChildrenCount(Long currentReq){
		log.debug("Retrieving child requirements count for the requirement with ID:" + currentReq);
		return getChildrenEntityCount(currentReq);		
	}
	
	/* Returns the child requirements count*/
	private int getChildrenEntityCount(Long currentReq){
		log.debug("Getting child requirements count of the requirement with ID:" + currentReq);
		// Counts link rows, so repeated rows for the same child make this larger than the size of
		// getChildren.
		return activeObject.count(RequirementLink.class, Query.select().where("PARENT_REQ = ?", currentReq));
	}
	
	/* Returns the child requirements */
	private RequirementLink[] getChildrenEntity(Long currentReq) {
		log.debug("Retrieves Child requirements of the requirement with ID:" + currentReq);
		return activeObject.find(RequirementLink.class, Query.select().where("PARENT_REQ = ?", currentReq).order(
				"SEQUENCE ASC"));
	}

	@Override
	public RequirementLinkOutputBean getRequirementLinkEntity(Long parentReq, Long childReq) {

		log.debug("Retrieving ReqHierarchy entity with parentReq:" + parentReq + " and childReq:" + childReq);

		// When several rows match, the one with the lowest SEQUENCE is wrapped in the bean; null
		// means no link exists.
		RequirementLink[] reqLinks = activeObject.find(RequirementLink.class, Query.select().where(
				"PARENT_REQ = ? AND CHILD_REQ = ?", parentReq, childReq).order("SEQUENCE ASC"));

		if (reqLinks != null && reqLinks.length > 0) {
			log.debug("Returning record with ID:" + reqLinks[0].getID());
			return new RequirementLinkOutputBean(reqLinks[0]);
		} else {
			log.debug("No record found");
		}
		return null;
	}

	@Override
	public boolean hasRecursiveReferenceInChild(final Long rootId, final Long nodeId) {

		log.debug("Checking recursive child reference, rootId:" + rootId + " and nodeId:" + nodeId);

		if (rootId.equals(nodeId)) {
			return true;
		}

		List<Long> children = getChildren(nodeId);
		if (children != null && children.size() > 0) {
			for (Long childId : children) {
				if (hasRecursiveReferenceInChild(rootId, childId)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean hasRecursiveReferenceInParent(final Long rootId, final Long nodeId) {

		log.debug("Checking recursive parent reference, rootId:" + rootId + " and nodeId:" + nodeId);

		if (rootId.equals(nodeId)) {
			return true;
		}
		Long parentId = getParent(nodeId);
		if (parentId != null) {

			if (hasRecursiveReferenceInParent(rootId, parentId))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasParent(Long req) {

		log.debug("Checking if the Req :" + req + " already has parent");

		Long parentId = getParent(req);
		if (parentId != null && parentId != 0) {
			log.debug("Parent exists");
			return true;
		} else {
			log.debug("No parent yet");
			return false;
		}
	}

	@Override
	public List<Long> getTestCaseIds(Long requirement) {
		List<Long> testCaseIds = new ArrayList<Long>();
		// Rows come back in ascending link ID order, and repeated link rows produce repeated test
		// case ids. An empty result yields an empty list.
		TestcaseReqLink[] tcrLinks = activeObject.find(TestcaseReqLink.class, Query.select()
				.where("REQ_ID = ?", requirement).order("ID ASC"));
		if (tcrLinks != null && tcrLinks.length > 0) {
			for (TestcaseReqLink tcrLink : tcrLinks) {
				testCaseIds.add(tcrLink.getTcId());
			}
		}
		return testCaseIds;
	}

	@Override
	public List<Long> getTestCases(Long requirement) {
		log.debug("Retrieves test cases for requirement id :" + requirement);
		TestcaseReqLink[] tcrLinks = activeObject.find(TestcaseReqLink.class, Query.select()
				.where("REQ_ID = ?", requirement).order("ID ASC"));
		List<Long> tcIssues = new ArrayList<Long>();
		if (tcrLinks != null && tcrLinks.length > 0) {
			for (TestcaseReqLink tcrLink : tcrLinks) {
				tcIssues.add(tcrLink.getTcId());
			}
		}
		log.debug("Returning Testcase issues : " + tcIssues);
		return tcIssues;
	}

	@Override
	public int getTestCasesCount(Long requirement) {
		log.debug("Retrieves test case count for requirement id :" + requirement);
		// Counts link rows, which matches the size of the getTestCases list.
		int count = activeObject.count(TestcaseReqLink.class, Query.select().where("REQ_ID = ?", requirement));
		log.debug("Returning Testcase count : " + count);
		return count;
	}

	@Override
	public Integer getTestPlanCount(Long requirement) {
		return getTestPlans(requirement).size();
	}

	@Override
	public Set<Long> getTestPlans(Long requirement) {
		log.debug("Fetching test plan for requirement:" + requirement);
		// Joins plan membership to requirement links on the test case id; repeated plans from
		// several linked test cases are collapsed by the set.
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestcaseReqLink.class, "TPM.TC_ID = TCR.TC_ID").where("REQ_ID = ? ", requirement);
		TestPlanMember[] testPlanMembers = activeObject.find(TestPlanMember.class, query);
		Set<Long> testPlanIds = new HashSet<Long>();
		if (testPlanMembers != null) {
			for (TestPlanMember testPlanMember : testPlanMembers) {
				testPlanIds.add(testPlanMember.getTpId());
			}
		}
		return testPlanIds;
	}

	/**
	 * Looks the link up by its primary key rather than by parent and child. reorderMembers uses it
	 * to find the parent scope for resequencing.
	 */
	public RequirementLink getRequirementLinkEntity(Integer reqLinkId) {

		log.debug("Retrieving ReqHierarchy entity with id:" + reqLinkId);

		RequirementLink reqLink = activeObject.get(RequirementLink.class, reqLinkId);
		if (reqLink != null) {
			log.debug("Returning record with ID:" + reqLink.getID());
			return reqLink;
		}

		log.debug("No record found");
		return null;
	}

	@Override
	public boolean reorderMembers(Integer sourceId, Integer refId) throws InvalidDataException{
		try {
			RequirementLink requirementLink = getRequirementLinkEntity(sourceId);
			if (requirementLink != null) {
				// The scope is the source link's own parent, so only siblings under that parent
				// are renumbered.
				sequenceManager.updateSequence(RequirementLink.class, new DBParam("PARENT_REQ",requirementLink.getParentReq()), sourceId, refId);
				log.debug("Resequencing of Requirements was Successful!");
			}else{
				log.debug("Resequencing of Requirements was not successful!");
			}
		}catch(Exception e) {
			throw new InvalidDataException();
		}
		return true;
	}

	@Override
	public Set<RequirementLinkOutputBean> getUniqueChildRequirements() {
		// Selects distinct child and parent pairs and wraps each in a bean. It returns null only
		// when the find returns null, and otherwise returns a possibly empty set.
		RequirementLink[] requirementLinks = activeObject.find(RequirementLink.class, Query.select("CHILD_REQ, PARENT_REQ").distinct());
		Set<RequirementLinkOutputBean> reqLinkBeans = new HashSet<RequirementLinkOutputBean>();
		if(requirementLinks != null){
			for (RequirementLink reqLink : requirementLinks) {
				RequirementLinkOutputBean requirementLinkOutputBean = new RequirementLinkOutputBean(reqLink);
				reqLinkBeans.add(requirementLinkOutputBean);
			}
			return reqLinkBeans;
		}
		return null;
	}

	@Override
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Issue testPlan, int startRecord, int recordsLimit)
			throws InvalidDataException {
		TestcaseReqLink[] requirementLinks = null;
		// A zero or negative limit returns all distinct requirement ids, with a remaining count of
		// 0.
		if(recordsLimit <= 0){
			requirementLinks = getRequiementLinkEntities(testPlan);
		}else{
			requirementLinks= getRequiementLinkEntities(testPlan, startRecord, recordsLimit);
		}
		
		TestPlanRequirementsBean testPlanRequirementsBean = new TestPlanRequirementsBean();
		// Requirement ids shared by several test cases of the plan are kept once. With no link
		// rows, the bean is returned without either setter being called.
		Set<Long> requirementIds = new HashSet<Long>();
		if (requirementLinks != null && requirementLinks.length > 0) {
			for (TestcaseReqLink testcaseReqLink : requirementLinks) {
				requirementIds.add(testcaseReqLink.getReqId());
			}
			if (recordsLimit > 0) {
				// For example, with 7 distinct ids, start 5 and limit 5 give end 7 and 0
				// remaining. A start above the distinct count gives an empty page.
				int endRecord = startRecord+recordsLimit;
				if(endRecord > requirementIds.size()){
					endRecord = requirementIds.size();
				}
				// Keeps subList from throwing when the start is past the clamped end; a negative
				// start is not clamped. The page order follows the HashSet's iteration order.
				int fromRecord = Math.min(startRecord, endRecord);
				List<Long> subList = new ArrayList<Long>(requirementIds).subList(fromRecord, endRecord);
				int remainingRecords = requirementIds.size() - endRecord;
				testPlanRequirementsBean.setRequirementsCount(remainingRecords);
				testPlanRequirementsBean.setRequirementIds(subList);
			}else{
				List<Long> subList = new ArrayList<Long>(requirementIds);
				testPlanRequirementsBean.setRequirementsCount(0);
				testPlanRequirementsBean.setRequirementIds(subList);
			}
		}
		return testPlanRequirementsBean;
	}

	/**
	 * get list of requirement links associated to test plan
	 * 
	 * @param testPlan the test plan issue
	 * @return the requirement links of the test plan's test cases
	 */
	private TestcaseReqLink[] getRequiementLinkEntities(Issue testPlan) {
		// Each returned row is a requirement link of a test case that is a member of the given
		// plan.
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestPlanMember.class, "TPM.TC_ID = TCR.TC_ID").where("TPM.TP_ID = ? ", testPlan.getId());
		return activeObject.find(TestcaseReqLink.class, query);
	}
	
	/**
	 * Builds the same query as the unpaged overload; getTestPlanRequirementDetails cuts the page
	 * afterwards.
	 */
	private TestcaseReqLink[] getRequiementLinkEntities(Issue testPlan,int startRecord,int recordsLimit) {
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestPlanMember.class, "TPM.TC_ID = TCR.TC_ID").where("TPM.TP_ID = ? ", testPlan.getId());
		return activeObject.find(TestcaseReqLink.class, query);
	}
}
