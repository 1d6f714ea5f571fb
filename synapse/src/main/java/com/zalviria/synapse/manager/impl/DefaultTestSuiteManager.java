/*
 * Manages test suites stored through ActiveObjects: suites, their labels, and membership rows that
 * place either a test case or another suite inside a suite, which together form a tree. Most reads
 * move through that tree by querying TestSuiteMember rows on MEMBER_ID and MEMBER_TYPE. Some climb
 * recursively toward a root and others descend depth first through children, converting entities
 * into output beans at the end. Root lookups treat a suite as a root when no membership row of the
 * filtered type names it as the member. Writes create or delete rows directly, while member
 * ordering is delegated to the sequence manager through a SEQUENCE column scoped per suite.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestSuite;
import com.zalviria.synapse.ao.TestSuiteLabel;
import com.zalviria.synapse.ao.TestSuiteMember;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteDisplayBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.enums.TestSuiteStateEnum;
import com.zalviria.synapse.manager.SequenceManager;
import com.zalviria.synapse.manager.TestSuiteManager;
import com.zalviria.synapse.util.comparator.SequenceEntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Apart from its two injected collaborators it keeps no state, and every public method reads or
 * writes the database directly with no caching, so results reflect the current rows.
 */
public class DefaultTestSuiteManager implements TestSuiteManager {

	private static final Logger log = Logger.getLogger(DefaultTestSuiteManager.class);

	/**
	 * Shared persistence handle; every query, create and delete in this class goes through it, and
	 * it is also handed to TestRunManagerHelper for run lookups.
	 */
	private final ActiveObjects activeObjects;
	/**
	 * Allocates and rewrites SEQUENCE values for TestSuiteMember rows, always scoped by
	 * TEST_SUITE_ID so each suite keeps its own ordering.
	 */
	private final SequenceManager sequenceManager;


	public DefaultTestSuiteManager(final ActiveObjects activeObjects,
			final SequenceManager seqManager) {
		this.activeObjects = activeObjects;
		this.sequenceManager = seqManager;
	}

	@Override
	public List<TestSuiteOutputBean> getAllRootTestSuites(Long projectId) {
		// Delegates to the project-scoped root query, which keeps only suites with STATE 1 and
		// does not fill in their child trees.
		return getRootSuiteEntities(projectId);
	}

	@Override
	public TestSuiteOutputBean getTestSuite(final Integer tSuiteId) {
		// Returns a flat bean without the child tree; null when no suite row has this ID.
		final TestSuite tSuite = getTestSuiteEntity(tSuiteId);
		if (tSuite != null)
			return new TestSuiteOutputBean(tSuite);
		return null;
	}

	@Override
	public List<Integer> getTestSuiteMemberIds(Integer suiteId) {
		// Depth-first walk from the given suite collecting the IDs of nested suites; the starting
		// suite's own ID is not included.
		final TestSuite suite = getTestSuiteEntity(suiteId);
		return getTestSuiteMemberIdsRecursive(suite, new ArrayList<Integer>());
	}

	@Override
	public List<String> getTestSuiteMemberNamesComplete(Integer suiteId) {
		final TestSuite suite = getTestSuiteEntity(suiteId);
		return getTestSuiteMemberNamesRecursive(suite, new ArrayList<String> ());
	}

	/**
	 * Pre-order walk: each child suite's name is upper-cased and appended before that child's own
	 * children are visited, all into the one list passed down. For A containing B (which contains
	 * C) and D, the result is [B, C, D], in whatever order getMembers returns, since no sort is
	 * applied here.
	 */
	private List<String> getTestSuiteMemberNamesRecursive(final TestSuite tSuite,
			final List<String> tsMembersList) {
		final TestSuiteMember[] tsMembers = tSuite.getMembers();
		if(tsMembers!=null && tsMembers.length>0){
			for(final TestSuiteMember tsMember : tsMembers){
				if(TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(tsMember.getMemberType())){
					final TestSuite childSuite = getTestSuiteEntity(tsMember.getMemberId().intValue());
					tsMembersList.add(childSuite.getName().toUpperCase());
					getTestSuiteMemberNamesRecursive(childSuite, tsMembersList);
				}
			}
		}
		return tsMembersList;
	}

	/**
	 * Same walk as the name variant but collecting entity IDs; the list is shared across recursion
	 * levels and also returned, so the top caller gets every nested suite in one list.
	 */
	private List<Integer> getTestSuiteMemberIdsRecursive(final TestSuite tSuite,
			final List<Integer> tsMembersList) {
		final TestSuiteMember[] tsMembers = tSuite.getMembers();
		if(tsMembers!=null && tsMembers.length>0){
			for(final TestSuiteMember tsMember : tsMembers){
				// Only suite-type members are followed; test-case members add nothing to the ID
				// list.
				if(TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(tsMember.getMemberType())){
					final TestSuite childSuite = getTestSuiteEntity(tsMember.getMemberId().intValue());
					tsMembersList.add(childSuite.getID());
					getTestSuiteMemberIdsRecursive(childSuite, tsMembersList);
				}
			}
		}
		return tsMembersList;
	}

	@Override
	public TestSuiteOutputBean add(final Long projectId, final String name) {
		// The new suite starts ENABLED with no labels or members; membership and ordering are
		// added later through addMember.
		final TestSuite newTestSuite = activeObjects.create(TestSuite.class, new DBParam("NAME", name), new DBParam("PROJECT_ID", projectId), new DBParam("STATE", TestSuiteStateEnum.ENABLED.getValue()));
		log.debug("Successfully Created!");
		return new TestSuiteOutputBean(newTestSuite);
	}

	@Override
	public boolean isValidTestSuite(final Integer tSuiteId) {
		log.debug("Validating Test Suite ID :" + tSuiteId);
		// Existence check only; the state is not consulted, so a disabled suite still counts as
		// valid.
		final TestSuite tSuite = getTestSuiteEntity(tSuiteId);
		if (tSuite != null) {
			log.debug("Valid ID");
			return true;
		} else {
			log.debug("Invalid ID");
			return false;
		}
	}

	@Override
	public TestSuiteOutputBean getRootTestSuiteForMemberSuite(
			final Integer memberSuiteId) {
		// Climbs one parent per call until a suite with no suite-type membership is reached.
		// Example: 9 inside 5 inside 2 gives calls for 9, 5 and 2; at 2 no parent exists, so the
		// bean for 2 is returned. If the ID has neither a parent nor a suite row, the result is
		// null.
		final TestSuite parent = getParentSuiteForMemberSuite(memberSuiteId);
		if(parent!=null){
			return getRootTestSuiteForMemberSuite(parent.getID());
		}
		else{
			final TestSuite ts = getTestSuiteEntity(memberSuiteId);
			if(ts!=null){
				return new TestSuiteOutputBean(ts);
			}
		}
		return null;
	}

	private TestSuite getParentSuiteForMemberSuite(final Integer memberSuiteId) {
		// When a suite belongs to several parents, the membership with the lowest ID decides which
		// parent is followed.
		final TestSuiteMember[] tsMembers = activeObjects.find(TestSuiteMember.class,  Query.select().where("MEMBER_ID = ? AND MEMBER_TYPE = ?", memberSuiteId, TestSuiteMemberTypeEnum.TESTSUITE.getValue()).order("ID ASC"));
		if(tsMembers!=null && tsMembers.length>0){
			return tsMembers[0].getTestSuite();
		}
		return null;
	}

	@Override
	public List<Long> getTestCasesForTestSuite(final Integer testSuiteId) {

		log.debug("getTestCasesForTestSuite : testSuiteId " + testSuiteId);
		// Collects test case issue IDs in sequence order, flattening nested suites in place where
		// they appear.
		final TestSuite testSuite = getTestSuiteEntity(testSuiteId);
		List<Long> tcIssues = new ArrayList<Long>();
		getTestCases(testSuite, tcIssues);
		log.debug("getTestCasesForTestSuite : tcIssues " + tcIssues);
		return tcIssues;
	}

	private List<Long> getTestCases(final TestSuite tSuite,
			List<Long> tcIssues) {

		log.debug("getTestCases : tSuite " + tSuite + " tcIssues : " + tcIssues);

		final TestSuiteMember[] tsMembers = tSuite.getMembers();
		// Sorting by the sequence comparator makes the result follow member order: a suite with
		// [case 10 at seq 1, suite S at seq 2, case 11 at seq 3] yields 10, then all of S's cases,
		// then 11.
		Arrays.sort(tsMembers, new SequenceEntityComparator());

		if(tsMembers!=null && tsMembers.length>0){
			for(final TestSuiteMember tsMember : tsMembers){
				if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(tsMember.getMemberType())){
					tcIssues.add(tsMember.getMemberId());
				}
				else if (TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(tsMember.getMemberType())) {
					// The recursive call appends into the same list and returns it, so reassigning
					// tcIssues keeps the same reference.
					tcIssues = getTestCases(getTestSuiteEntity(tsMember.getMemberId().intValue()), tcIssues);
				}
			}
		}
		return tcIssues;
	}

	@Override
	public Integer getParentTestSuiteId(final Integer memberId) {
		// memberId is the ID of a TestSuiteMember row, not of a suite or test case; the result is
		// the ID of the suite that row belongs to, or null when the row or its suite is missing.
		if (memberId == null) {
			return null;
		}
		Integer testSuiteId = null;
		final TestSuiteMember testSuiteMember = getMemberObject(memberId);
		if(testSuiteMember!=null){
			final TestSuite testSuite = testSuiteMember.getTestSuite();
			if(testSuite!=null){
				testSuiteId = testSuite.getID();
			}
		}
		return testSuiteId;
	}

	@Override
	public void edit(final Integer tSuiteId, final String name, final Long projectId, final Integer state) {
		// A missing suite is ignored, though the success message is still logged. When the suite
		// exists, name and state are overwritten with the passed values even if null; passing a
		// null projectId is the only way to keep the current project.
		final TestSuite tSuite = getTestSuiteEntity(tSuiteId);
		if (projectId == null) {
			if (tSuite != null) {
				tSuite.setName(name);
				tSuite.setState(state);
				tSuite.save();
			}
		} else {
			if (tSuite != null) {
				tSuite.setName(name);
				tSuite.setState(state);
				tSuite.setProjectId(projectId);
				tSuite.save();
			}
		}
		log.debug("Successfully Edited!");
	}

	@Override
	public TestSuiteMemberOutputBean getMember(final Integer memberId) {
		// The bean is enriched with the suite whose ID equals its MEMBER_ID, which for suite-type
		// members is the child suite; getTestSuite yields null when no such suite exists.
		final TestSuiteMember testSuiteMember = getMemberObject(memberId);
		if(testSuiteMember!=null){
			final TestSuiteMemberOutputBean memberOutputBean = new TestSuiteMemberOutputBean(testSuiteMember);
			memberOutputBean.setTestSuiteRepresenation(getTestSuite(memberOutputBean.getMemberId().intValue()));
			return memberOutputBean;
		}
		return null;
	}

	/**
	 * Gives callers the raw membership entity by row ID, without bean conversion.
	 */
	public TestSuiteMember getMemberEntityForMemberId(final Integer memberId) {
		return getMemberObject(memberId);
	}

	@Override
	public TestSuiteMemberOutputBean getMemberRepresentation(final Integer testSuiteId) {
		// Unlike getMember, the argument is a suite ID: it finds the lowest-ID membership row that
		// places this suite inside another and returns it as a bean, or null for a root suite.
		final TestSuiteMember testSuiteMember = getMemberEntity(testSuiteId);
		if(testSuiteMember!=null){
			final TestSuiteMemberOutputBean memberOutputBean = new TestSuiteMemberOutputBean(testSuiteMember);
			memberOutputBean.setTestSuiteRepresenation(getTestSuite(memberOutputBean.getMemberId().intValue()));
			return memberOutputBean;
		}
		return null;
	}

	@Override
	public void remove(final Integer tSuiteId) {
		log.debug("Removing testsuite..");
		// Dependent rows are deleted before the suite: its labels, its own membership rows, then
		// rows in other suites that list it as a child, so no row is left referring to the removed
		// suite. Child suites and test cases themselves are not deleted; they only lose this
		// parent.
		final TestSuite testSuite = getTestSuiteEntity(tSuiteId);
		if (testSuite.getLabels() != null) {
			activeObjects.delete(testSuite.getLabels());
		}
		if (testSuite.getMembers() != null) {
			activeObjects.delete(testSuite.getMembers());
		}
		final TestSuiteMember[] membershipMembers = activeObjects.find(TestSuiteMember.class,  Query.select().where("MEMBER_ID = ? AND MEMBER_TYPE = ?", tSuiteId, TestSuiteMemberTypeEnum.TESTSUITE.getValue()));
		if(membershipMembers!=null){
			activeObjects.delete(membershipMembers);
		}
		activeObjects.delete(new RawEntity[]{testSuite});
		log.debug("Successfully removed!");
	}

	@Override
	public TestSuiteMemberOutputBean reorderMembers(final Integer tSuiteMemberId, final Integer tSuiteRefMemberId) {
		log.debug("Reordering member with id :" + tSuiteMemberId);

		// The sequence manager rewrites SEQUENCE values within the member's own suite, using the
		// reference member as the anchor; a missing member returns null without changing anything.
		TestSuiteMember member = getMemberObject(tSuiteMemberId);
		if(member!=null){
			sequenceManager.updateSequence(TestSuiteMember.class, new DBParam("TEST_SUITE_ID", member.getTestSuite().getID()), tSuiteMemberId, tSuiteRefMemberId);
			log.debug("Resequencing Successful!");
		} else {
			log.debug("Record not found!");
			return null;
		}

		TestSuiteMemberOutputBean memberOutputBean = new TestSuiteMemberOutputBean(member);
		memberOutputBean.setTestSuiteRepresenation(getTestSuite(memberOutputBean.getMemberId().intValue()));
		return memberOutputBean;
	}

	@Override
	public TestSuiteOutputBean getRootTestSuite(final Integer memberId) {

		// Takes a membership row ID and climbs through findRootRecursive from the suite related to
		// that row; null when the row does not exist.
		TestSuiteMember memberBean = getMemberEntityForMemberId(memberId);
		if (memberBean != null) {
			if (TestSuiteMemberTypeEnum.TESTCASE.equals(memberBean
					.getMemberType())) {
				TestSuiteOutputBean parent = getParentTestSuite(memberBean
						.getID());
				return findRootRecursive(parent);
			} else {
				return findRootRecursive(new TestSuiteOutputBean(
						memberBean.getTestSuite()));
			}
		} else {
			return null;
		}

	}

	@Override
	public TestSuiteOutputBean getParentTestSuite(final Integer memberId) {
		log.debug("Fetching parent Test Suite for the member:" + memberId);
		TestSuite testSuite = null;
		if (memberId == null) {
			return null;
		}
		final TestSuiteMember testSuiteMember = getMemberObject(memberId);
		if(testSuiteMember!=null){
			testSuite = testSuiteMember.getTestSuite();
		}
		return new TestSuiteOutputBean(testSuite);
	}

	/**
	 * Primary-key lookup of a membership row; callers treat a null result as a missing row.
	 */
	private TestSuiteMember getMemberObject(final Integer tSuiteMemberId) {
		log.debug("Retrieving member with id :"+tSuiteMemberId);
		return activeObjects.get(TestSuiteMember.class, tSuiteMemberId);
	}

	/**
	 * Each step finds the membership placing the current suite inside a parent and moves to that
	 * parent's suite; when none exists the current suite is the root. Example: C in B in A: from C
	 * the membership leads to B, from B to A, and A has none, so A is returned.
	 */
	private TestSuiteOutputBean findRootRecursive(
			final TestSuiteOutputBean member) {
		TestSuiteMemberOutputBean parentMember = getMemberRepresentation(member
				.getID());
		if (parentMember != null) {
			TestSuiteOutputBean parent = getParentTestSuite(parentMember.getID());
			if (parent == null) {
				return member;
			} else {
				return findRootRecursive(parent);
			}
		}else{
			return member;
		}
	}

	@Override
	public void addLabel(final Integer tSuiteId, String label) {
		// Spaces become underscores before storing, so "smoke test" is saved as "smoke_test"; tabs
		// and other whitespace are left as they are.
		label = label.replaceAll(" ", "_");

		activeObjects.create(TestSuiteLabel.class, new DBParam("TEST_SUITE_ID", tSuiteId), new DBParam("LABEL", label));
		log.debug("Successfully Created!");
	}

	@Override
	public void removeLabel(final Integer tSuiteLabelId) {
		// A missing label only logs; nothing is thrown.
		final TestSuiteLabel label = getLabelEntity(tSuiteLabelId);
		if (label != null) {
			activeObjects.delete(new RawEntity[]{label});
			log.debug("Successfully deleted!");
		} else {
			log.debug("Record not found!");
		}
	}

	@Override
	public List<TestSuiteOutputBean> getTestSuites(final Long projectId,
			final String testSuiteName) {
		log.debug("Retrieving testsuites in project with id :"+projectId);
		// Exact name match within the project, enabled suites only, ordered by ID; a list is
		// returned because suites are created without any name uniqueness check.
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().where("PROJECT_ID = ? AND NAME = ? AND STATE = 1", projectId, testSuiteName).order("ID ASC"));

		List<TestSuiteOutputBean> testSuiteOutputBeans = new ArrayList<TestSuiteOutputBean>();
		for(TestSuite testSuite: tSuites) {
			testSuiteOutputBeans.add(new TestSuiteOutputBean(testSuite));
		}

		return testSuiteOutputBeans;
	}

	@Override
	public List<TestSuiteOutputBean> getApplicableTestSuitesForMembership(final Integer tSuiteId) {
		log.debug("Retrieving TestSuites that are applicable for membership to Suite with ID :"+tSuiteId);
		// Candidates are every suite with STATE 1 in the same project as the given suite, ordered
		// by ID; only that suite's project ID is used from it.
		TestSuite parentTestSuite = getTestSuiteEntity(tSuiteId);
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().where("STATE = 1 AND PROJECT_ID = ?", parentTestSuite.getProjectId()).order("ID ASC"));

		List<TestSuiteOutputBean> testSuiteOutputBeans = new ArrayList<TestSuiteOutputBean>();
		if(tSuites!=null && tSuites.length>0){
			for(TestSuite testSuite: tSuites) {
				testSuiteOutputBeans.add(new TestSuiteOutputBean(testSuite));

			}
		}

		return testSuiteOutputBeans;
	}


	@Override
	public List<TestSuiteMemberOutputBean> getSuiteTypeTestSuiteMembers() {
		log.debug("Retrieving Suite type TestsuiteMembers");
		// Covers suite-type memberships across every suite and project, ordered by SEQUENCE alone,
		// so the sequences of different parents interleave.
		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, Query.select().where("MEMBER_TYPE = ?", TestSuiteMemberTypeEnum.TESTSUITE.getValue()).order("SEQUENCE ASC"));

		List<TestSuiteMemberOutputBean> testSuiteMemberOutputBeans = new ArrayList<TestSuiteMemberOutputBean>();
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			for(TestSuiteMember testSuiteMember: testSuiteMembers) {
				testSuiteMemberOutputBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
			}
		}

		return testSuiteMemberOutputBeans;
	}

	@Override
	public List<TestSuiteOutputBean> getTestSuitesInTestCase(final Long tcIssueId) {
		log.debug("Retrieving testsuites in testcase with id:"+tcIssueId);
		// One bean per test-case membership row naming this issue ID, ordered by membership ID,
		// each holding the suite that owns the row.
		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, Query.select().where("MEMBER_ID = ? AND MEMBER_TYPE = ?", tcIssueId, TestSuiteMemberTypeEnum.TESTCASE.getValue()).order("ID ASC"));

		List<TestSuiteOutputBean> testSuites = new ArrayList<TestSuiteOutputBean>();
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			for(TestSuiteMember tSuiteMember : testSuiteMembers){
				testSuites.add( new TestSuiteOutputBean( tSuiteMember.getTestSuite()));
			}
		}
		return testSuites;
	}


	@Override
	public String getRootPathName(final Integer suiteId, final String suiteName) {
		log.debug("Arriving root path Name for the given suiteId:"+suiteId);
		// Parent names are gathered from the nearest parent up to the root and each is prepended,
		// so the root ends up first. Example: suite C inside B inside A gives pathIds [B, A]; the
		// loop builds B/C, then A/B/C. suiteName is used only as the last segment and is not
		// looked up.
		List<String> pathIds = new ArrayList<String>();
		getRootPathName(suiteId, pathIds);
		String rootPathString = suiteName;
		for(String pathId : pathIds) {
			rootPathString = pathId.toString() + "/" + rootPathString;
		}
		return rootPathString;
	}
	
	@Override
	public TestSuiteOutputBean getTestSuiteComplete(Integer testSuiteId, ApplicationUser user) {
		log.debug("getTestSuiteComplete starts for Test Suite id '" + testSuiteId + "' and user '" + user + "'");
		// The top bean is replaced by a display bean carrying the user, so the child tree, built
		// with fetchActive false, includes disabled children and passes the same user down.
		TestSuiteOutputBean testSuite = getTestSuite(testSuiteId);
		if(testSuite!=null){
			TestSuiteDisplayBean testSuiteDisplayBean = new TestSuiteDisplayBean(testSuite);
			testSuiteDisplayBean.setContextUser(user);
			getTestSuiteBeanComplete(testSuiteDisplayBean, false);
			log.debug("getTestSuiteComplete completed with result");
			return testSuiteDisplayBean;
		}
		log.debug("getTestSuiteComplete completed without result");
		return null;
	}

	@Override
	public List<TestSuiteOutputBean> getRootTestSuitesByState(final Long projectId, boolean onlyActiveTestSuites) {
		log.debug("Fetching Root Suites (Shallow)");
		List<TestSuiteOutputBean> testSuites = null;
		if(onlyActiveTestSuites){
			testSuites = getActiveRootTestSuiteEntities(projectId);
		} else {
			testSuites = getInActiveRootTestSuiteEntities(projectId);
		}
		if(testSuites!=null && testSuites.size()>0){
			for(TestSuiteOutputBean tSuite : testSuites){
				getTestSuiteBeanComplete(tSuite, onlyActiveTestSuites);
			}
		}
		return testSuites;
	}

	/**
	 * Builds the child tree in place: for each suite-type member the child suite is loaded,
	 * wrapped as a display bean with the parent's context user, and expanded recursively before
	 * being added. With fetchActive true a disabled child is skipped along with its whole subtree.
	 * The list is always set, so a leaf ends with an empty list rather than null.
	 */
	private void getTestSuiteBeanComplete(final TestSuiteOutputBean tSuite, boolean fetchActive) {
		log.debug("getTestSuiteBeanComplete starts");
		List<TestSuiteOutputBean> tSuiteBeans = new ArrayList<TestSuiteOutputBean>();
		if(tSuite.getTestSuiteTypeMembers()!=null){
			for(TestSuiteMemberOutputBean memberOutputBean : tSuite.getTestSuiteTypeMembers()){
				TestSuiteOutputBean outputBean = getTestSuite(memberOutputBean.getMemberId().intValue());
				TestSuiteDisplayBean testSuiteDisplayBean = null;
				if(fetchActive){
					// getTestSuiteEnum maps the stored state number back to the enum so it can be
					// compared with ENABLED.
					if(TestSuiteStateEnum.ENABLED.equals(TestSuiteStateEnum.getTestSuiteEnum(outputBean.getState()))){
						testSuiteDisplayBean =  new TestSuiteDisplayBean(outputBean);
					}
				} else {
					testSuiteDisplayBean = new TestSuiteDisplayBean(outputBean);
				}
				if(testSuiteDisplayBean!=null){
					log.debug("Setting user " + tSuite.getContextUser() + " to " + testSuiteDisplayBean.getName());
					testSuiteDisplayBean.setContextUser(tSuite.getContextUser());
					tSuiteBeans.add(testSuiteDisplayBean);
					getTestSuiteBeanComplete(testSuiteDisplayBean, fetchActive);
				}
			}
		}
		tSuite.setTestSuiteComplete(tSuiteBeans);
		log.debug("getTestSuiteBeanComplete completed");
	}

	/**
	 * Two queries: first every membership row with MEMBER_TYPE 1 whose owning suite is in the
	 * project, collecting their MEMBER_IDs as non-root suite IDs; then the project's suites with
	 * STATE 1, keeping only those not in that list.
	 */
	private List<TestSuiteOutputBean> getActiveRootTestSuiteEntities(
			final Long projectId) {
		log.debug("Retrieving root active test suite entities for project :"+projectId);
		Query query = Query.select().join(TestSuite.class, "TEST_SUITE_ID = TS.ID").alias(TestSuite.class, "TS").where("TS.PROJECT_ID = ? AND MEMBER_TYPE = 1", projectId);
		TestSuiteMember[] tsMembers = activeObjects.find(TestSuiteMember.class, query);

		List<Long> nonRootSuiteIds = new ArrayList<Long>();
		if(tsMembers!=null && tsMembers.length>0){
			for(TestSuiteMember tsMember : tsMembers){
				nonRootSuiteIds.add(tsMember.getMemberId());
			}
		}
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().where("PROJECT_ID = ? AND STATE = 1", projectId).order("ID ASC"));
		List<TestSuiteOutputBean> rootSuites = new ArrayList<TestSuiteOutputBean>();
		if(tSuites!=null && tSuites.length>0){
			for(TestSuite tSuite: tSuites) {
				// The list holds Long values, so the int ID is boxed as Long; an Integer would
				// never equal a Long and every suite would look like a root.
				if(!nonRootSuiteIds.contains(new Long(tSuite.getID()))){
					rootSuites.add(new TestSuiteOutputBean(tSuite));
				}
			}
		}
		log.debug("Returning suites size:"+rootSuites.size());
		return rootSuites;
	}

	/**
	 * Same two-step root search as the active variant, but the second query keeps STATE 0 suites;
	 * nesting is still judged against memberships owned by any suite of the project.
	 */
	private List<TestSuiteOutputBean> getInActiveRootTestSuiteEntities(
			final Long projectId) {
		log.debug("Retrieving root active test suite entities for project :"+projectId);
		Query query = Query.select().join(TestSuite.class, "TEST_SUITE_ID = TS.ID").alias(TestSuite.class, "TS").where("TS.PROJECT_ID = ? AND MEMBER_TYPE = 1", projectId);
		TestSuiteMember[] tsMembers = activeObjects.find(TestSuiteMember.class, query);

		List<Long> nonRootSuiteIds = new ArrayList<Long>();
		if(tsMembers!=null && tsMembers.length>0){
			for(TestSuiteMember tsMember : tsMembers){
				nonRootSuiteIds.add(tsMember.getMemberId());
			}
		}
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().where("PROJECT_ID = ? AND STATE = 0", projectId).order("ID ASC"));
		List<TestSuiteOutputBean> rootSuites = new ArrayList<TestSuiteOutputBean>();
		if(tSuites!=null && tSuites.length>0){
			for(TestSuite tSuite: tSuites) {
				if(!nonRootSuiteIds.contains(new Long(tSuite.getID()))){
					rootSuites.add(new TestSuiteOutputBean(tSuite));
				}
			}
		}
		log.debug("Returning suites size:"+rootSuites.size());
		return rootSuites;
	}

	/**
	 * Also backs getAllRootTestSuites and getTestSuitesForTestCase. Unlike the active and inactive
	 * variants, the membership query here adds STATE = 1 to its condition.
	 */
	private List<TestSuiteOutputBean> getRootSuiteEntities(final Long projectId) {
		log.debug("Retrieving root suite entities for project :"+projectId);
		Query query = Query.select().join(TestSuite.class, "TEST_SUITE_ID = TS.ID").alias(TestSuite.class, "TS").where("TS.PROJECT_ID = ? AND MEMBER_TYPE = 1 AND STATE = 1", projectId);
		TestSuiteMember[] tsMembers = activeObjects.find(TestSuiteMember.class, query);

		List<Long> nonRootSuiteIds = new ArrayList<Long>();
		if(tsMembers!=null && tsMembers.length>0){
			for(TestSuiteMember tsMember : tsMembers){
				nonRootSuiteIds.add(tsMember.getMemberId());
			}
		}
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().where("PROJECT_ID = ? AND STATE = 1", projectId).order("ID ASC"));
		List<TestSuiteOutputBean> rootSuites = new ArrayList<TestSuiteOutputBean>();
		if(tSuites!=null && tSuites.length>0){
			for(TestSuite tSuite: tSuites) {
				if(!nonRootSuiteIds.contains(new Long(tSuite.getID()))){
					rootSuites.add(new TestSuiteOutputBean(tSuite));
				}
			}
		}
		log.debug("Returning suites size:"+rootSuites.size());
		return rootSuites;


	}

	@Override
	public List<TestSuiteOutputBean> getTestSuitesForTestCase( final Long tcIssueId, final Long projectId, final boolean fetchActive) {
		log.debug("Retrieving testsuites for testcase with id:"+tcIssueId);
		// All root suites of the project are returned, independent of the test case
		List<TestSuiteOutputBean> testSuiteOutputBeans = getRootSuiteEntities(projectId);
		// Each root is expanded in place, with fetchActive deciding whether disabled descendants
		// are kept.
		for(TestSuiteOutputBean outputBean : testSuiteOutputBeans ){
			getTestSuiteBeanComplete(outputBean, fetchActive);
		}
		return testSuiteOutputBeans;
	}


	/**
	 * Public raw lookup used by most methods here; returns null, after logging, when no suite has
	 * the ID.
	 */
	public TestSuite getTestSuiteEntity(final Integer tSuiteId) {
		log.debug("Retreiving test suite with id :"+tSuiteId);
		final TestSuite tSuite = activeObjects.get(TestSuite.class, tSuiteId);
		if (tSuite != null) {
			return tSuite;
		} else {
			log.debug("No record found!");
			return null;
		}
	}

	@Override
	public TestSuiteOutputBean getTestSuiteBean(final Integer tSuiteId) {
		log.debug("Retreiving test suite with id :"+tSuiteId);
		final TestSuite tSuite = activeObjects.get(TestSuite.class, tSuiteId);
		if (tSuite != null) {
			return new TestSuiteOutputBean(tSuite);
		} else {
			log.debug("No record found!");
			return null;
		}
	}

	private TestSuiteLabel getLabelEntity(final Integer tSuiteLabelId) {
		log.debug("Retrieving label with id : "+tSuiteLabelId);
		return activeObjects.get(TestSuiteLabel.class, tSuiteLabelId);
	}

	@Override
	public TestSuiteMemberOutputBean addMember(final Integer tSuiteId, final Long memberId,
			final Integer memberType) {
		log.debug("Creating testsuite member with member id :"+memberId+" of type :"+memberType+" for testsuite :"+tSuiteId);
		// Returns null without creating anything when an identical row for this suite, member ID
		// and type already exists.
		TestSuiteMember[] members = activeObjects.find(TestSuiteMember.class, Query.select().where("TEST_SUITE_ID = ? AND MEMBER_ID = ? AND MEMBER_TYPE = ?", tSuiteId, memberId,memberType));
		if(members!=null && members.length>0){
			log.debug("Create skipped! Membership already exists");
			return null;
		}
		// The new member takes the next sequence value for this suite from the sequence manager,
		// so it lands after the existing members, and SEQ_BALANCER starts at 1.
		final TestSuiteMember addedTestSuiteMember = activeObjects.create(TestSuiteMember.class, new DBParam("TEST_SUITE_ID", tSuiteId), new DBParam("MEMBER_ID", memberId), new DBParam("MEMBER_TYPE", memberType), new DBParam("SEQUENCE", sequenceManager.getNextSequence(TestSuiteMember.class, new DBParam("TEST_SUITE_ID", tSuiteId))), new DBParam("SEQ_BALANCER", 1));
		log.debug("Successfully Created!");

		TestSuiteMemberOutputBean outputBean = new TestSuiteMemberOutputBean(addedTestSuiteMember);
		TestSuiteOutputBean testSuiteRepresenation = getTestSuite(outputBean.getMemberId().intValue());
		outputBean.setTestSuiteRepresenation(testSuiteRepresenation);
		return outputBean;
	}

	@Override
	public void removeMember(final Integer tSuiteMemberId) {
		log.debug("Deleting member with id :"+tSuiteMemberId);
		// Removes one membership row only; the child suite or test case itself is untouched.
		final TestSuiteMember member = getMemberObject(tSuiteMemberId);
		if(member!=null){
			activeObjects.delete(new RawEntity[]{member});
			log.debug("Successfully deleted!");
		} else {
			log.debug("Record not found!");
		}
	}

	@Override
	public void removeMember(final Integer testSuiteId, final Long tcIssueId) {
		log.debug("Removing testsuite membership with testsuiteId :"+testSuiteId + " and testcaseId:"+tcIssueId);
		// Matches on suite and MEMBER_ID without checking MEMBER_TYPE, so every row of that suite
		// with this member ID is deleted.
		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, Query.select().where("TEST_SUITE_ID = ? AND MEMBER_ID = ?", testSuiteId, tcIssueId));
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			activeObjects.delete(testSuiteMembers);
			log.debug("Successfully removed!");
		}
	}

	@Override
	public boolean isValidLabel(final Integer tSuiteLabelId) {
		log.debug("Validating Test Suite Lable ID :" + tSuiteLabelId);
		// Existence check by label primary key.
		final TestSuiteLabel tSuiteLabel = getLabelEntity(tSuiteLabelId);
		if (tSuiteLabel != null) {
			log.debug("Valid ID");
			return true;
		} else {
			log.debug("Invalid ID");
			return false;
		}
	}

	@Override
	public boolean isValidMember(final Integer tSuiteMemberId) {
		log.debug("Validating Test Suite Member ID :" + tSuiteMemberId);
		// Existence check by membership row primary key.
		final TestSuiteMember tSuiteMember = getMemberObject(tSuiteMemberId);
		if (tSuiteMember != null) {
			log.debug("Valid ID");
			return true;
		} else {
			log.debug("Invalid ID");
			return false;
		}
	}

	@Override
	public List<TestSuiteOutputBean> getTestSuitesForName(final String suiteName, final String projectId) {
		// The join on TEST_SUITE_ID means only suites owning at least one membership row are
		// found. projectId arrives as a string, and a blank value drops the project filter
		// entirely.
		Query query = null;
		if (StringUtils.isNotBlank(projectId)) {
			query = Query.select().join(TestSuiteMember.class, "TSUM.TEST_SUITE_ID = TSUT.ID").alias(TestSuite.class, "TSUT").alias(TestSuiteMember.class, "TSUM")
							.where("NAME = ? AND STATE = 1 AND PROJECT_ID = ?", suiteName, projectId);
		} else {
			query = Query.select().join(TestSuiteMember.class, "TSUM.TEST_SUITE_ID = TSUT.ID").alias(TestSuite.class, "TSUT").alias(TestSuiteMember.class, "TSUM")
					.where("NAME = ? AND STATE = 1", suiteName);
		}
		log.debug("getTestSuitesForName : query " + query);
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, query.order("ID ASC"));
		log.debug("tSuites " + tSuites);

		List<TestSuiteOutputBean> testSuiteOutputBeans = new ArrayList<TestSuiteOutputBean>();
		for (TestSuite tSuite : tSuites) {
			testSuiteOutputBeans.add(new TestSuiteOutputBean(tSuite));
		}
		log.debug("testSuiteOutputBeans " + testSuiteOutputBeans);
		return testSuiteOutputBeans;
	}
	
	@Override
	public List<TestSuiteOutputBean> getTestSuitesForIds(final String tsIds, final String projectId) {

		// Parses a list such as "(3, 5,9)": the parentheses are removed and the rest split on
		// commas, giving "3", " 5" and "9". Each non-blank token adds a placeholder and an Integer
		// parameter, so the condition becomes TSUM.TEST_SUITE_ID in (?, ?, ?) with [3, 5, 9]. A
		// non-numeric token makes Integer.valueOf throw NumberFormatException.
		List<Object> params = new ArrayList<Object>();
		StringBuilder placeholders = new StringBuilder();
		String[] idTokens = StringUtils.split(StringUtils.remove(StringUtils.remove(tsIds, '('), ')'), ',');
		if (idTokens != null) {
			for (String idToken : idTokens) {
				if (StringUtils.isNotBlank(idToken)) {
					if (placeholders.length() > 0) {
						placeholders.append(", ");
					}
					placeholders.append("?");
					params.add(Integer.valueOf(idToken.trim()));
				}
			}
		}

		String whereQuery = "TSUM.TEST_SUITE_ID in (" + placeholders + ")";

		// The project filter and the STATE = 1 condition are added together only when a project ID
		// is given; its parameter is appended last to match the final placeholder.
		if (StringUtils.isNotBlank(projectId)) {
			whereQuery = whereQuery + " AND STATE = 1 AND TSUT.PROJECT_ID = ?";
			params.add(Long.valueOf(projectId));
		}

		Query query = Query.select().join(TestSuiteMember.class, "TSUM.TEST_SUITE_ID = TSUT.ID").alias(TestSuite.class, "TSUT").alias(TestSuiteMember.class, "TSUM")
				.where(whereQuery, params.toArray());
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, query.order("ID ASC"));

		List<TestSuiteOutputBean> testSuiteOutputBeans = new ArrayList<TestSuiteOutputBean>();
		for (TestSuite tSuite : tSuites) {
			testSuiteOutputBeans.add(new TestSuiteOutputBean(tSuite));
		}

		return testSuiteOutputBeans;
	}

	@Override
	public List<TestSuiteOutputBean> getRootSuiteEntities() {
		log.debug("Retrieving root suite entities");
		Query query = Query.select().join(TestSuite.class, "TEST_SUITE_ID = TS.ID").alias(TestSuite.class, "TS").where("MEMBER_TYPE = 1 AND STATE = 1");
		TestSuiteMember[] tsMembers = activeObjects.find(TestSuiteMember.class, query);

		List<Long> nonRootSuiteIds = new ArrayList<Long>();
		if(tsMembers!=null && tsMembers.length>0){
			for(TestSuiteMember tsMember : tsMembers){
				nonRootSuiteIds.add(tsMember.getMemberId());
			}
		}
		TestSuite[] tSuites = activeObjects.find(TestSuite.class, Query.select().order("ID ASC"));
		List<TestSuiteOutputBean> rootSuites = new ArrayList<TestSuiteOutputBean>();
		if(tSuites!=null && tSuites.length>0){
			for(TestSuite tSuite: tSuites) {
				if(!nonRootSuiteIds.contains(new Long(tSuite.getID()))){
					rootSuites.add(new TestSuiteOutputBean(tSuite));
				}
			}
		}
		log.debug("Returning suites size:"+rootSuites.size());
		return rootSuites;
	}

	@Override
	public String getRootPath(final Integer suiteId) {
		log.debug("Arriving root path for the given suiteId:"+suiteId);
		// Same climb as getRootPathName but joining IDs with ->: suite 7 inside 4 inside 2 yields
		// pathIds [4, 2], then 4->7, then 2->4->7. A root yields just its own ID.
		List<Integer> pathIds = new ArrayList<Integer>();
		getRootPath(suiteId, pathIds);
		String rootPathString = suiteId.toString();
		for(Integer pathId : pathIds) {
			rootPathString = pathId.toString() +"->"+rootPathString;
		}
		return rootPathString;
	}

	private void getRootPath(final Integer suiteId, List<Integer> pathIds) {
		log.debug("Retrieving root path of the suiteId :"+suiteId);
		// -1 marks a suite with no parent; any real parent ID is recorded and the climb continues
		// from it.
		final int containingSuite = getContainingSuite(suiteId);
		if( containingSuite != -1) {
			pathIds.add(containingSuite);
			getRootPath(containingSuite, pathIds);
		}
	}

	private Integer getContainingSuite(final Integer suiteId) {
		log.debug("Fetching the containing Suite of suiteId:"+suiteId);
		TestSuiteMember[] testSuiteMembers = getEntityTestSuite(suiteId);
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			return testSuiteMembers[0].getTestSuite().getID();
		}
		return -1;
	}

	private void getRootPathName(final Integer suiteId, List<String> pathIds) {
		log.debug("Retrieving root path name of the suiteId :"+suiteId);
		// Recursion stops once a suite has no containing suite; names are appended nearest parent
		// first.
		final TestSuite containingSuite = getContainingSuiteName(suiteId);
		if( containingSuite != null) {
			pathIds.add(containingSuite.getName());
			getRootPathName(containingSuite.getID(), pathIds);
		}
	}

	private TestSuite getContainingSuiteName(final Integer suiteId) {
		log.debug("Fetching the containing Suite name of suiteId:"+suiteId);
		TestSuiteMember[] testSuiteMembers = getEntityTestSuite(suiteId);
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			return testSuiteMembers[0].getTestSuite();
		}
		return null;
	}

	/**
	 * Memberships naming this suite as a suite-type member, ordered by SEQUENCE; with several
	 * parents the path methods follow the first by sequence, whereas getMemberEntity picks the
	 * lowest row ID.
	 */
	private TestSuiteMember[] getEntityTestSuite(final Integer suiteId) {
		return activeObjects.find(TestSuiteMember.class, Query.select().where("MEMBER_ID = ? AND MEMBER_TYPE = ?", suiteId, TestSuiteMemberTypeEnum.TESTSUITE.getValue())
				.order("SEQUENCE ASC"));
	}

	private TestSuiteMember getMemberEntity(final Integer testSuiteId) {
		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, Query.select().where("MEMBER_ID = ? AND MEMBER_TYPE = ?", testSuiteId, TestSuiteMemberTypeEnum.TESTSUITE.getValue())
				.order("ID ASC"));
		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			return testSuiteMembers[0];
		}
		return null;
	}

	@Override
	public List<TestSuiteMemberOutputBean> getTestSuiteMembersOfCycle(
			final Integer testSuiteId, final Integer testCycleId, final ApplicationUser user) {

		// Joins the suite's members to the cycle's test runs on test case ID, so only members with
		// a run in that cycle are returned. Each member then gets its run fetched through a
		// TestRunManagerHelper built on the same ActiveObjects handle, with the caller's user set
		// on it.
		List<TestSuiteMemberOutputBean> testMemberOutputBeans =new ArrayList<TestSuiteMemberOutputBean>();

		Query query = null;
		query = Query.select().alias(TestRun.class, "TR").alias(TestSuite.class, "TS").alias(TestSuiteMember.class, "TSM").join(TestSuite.class, "TS.ID = TSM.TEST_SUITE_ID")
				.join(TestRun.class, "TSM.MEMBER_ID = TR.TC_ID").where("TS.ID = ? AND TR.TEST_CYCLE_ID = ?", testSuiteId, testCycleId).order("TS.ID ASC");

		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, query);
		TestRunManagerHelper testRunManagerHelper = new TestRunManagerHelper(activeObjects);
		if(testSuiteMembers!=null && testSuiteMembers.length>0) {
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				TestSuiteMemberOutputBean member = new TestSuiteMemberOutputBean(testSuiteMember);
				final TestRunOutputBean testRun = testRunManagerHelper.getTestRun(testCycleId, member.getMemberId());
				if(testRun!=null) {
					testRun.setContextUser(user);
					member.addTestRun(testRun);
				}
				testMemberOutputBeans.add(member);
			}
		}

		return testMemberOutputBeans;
	}

	@Override
	public TestSuiteMemberOutputBean getTestSuiteMemberOfCycle(final Integer testSuiteId, final Integer testCycleId, final Long testCaseId) {
		// Narrowed to one test case; a bean is returned only when exactly one row matches,
		// otherwise null, including when the case has no run in the cycle.
		TestSuiteMemberOutputBean testSuiteMember=null;

		Query query = null;
		query = Query.select().alias(TestRun.class, "TR").alias(TestSuite.class, "TS").alias(TestSuiteMember.class, "TSM").join(TestSuite.class, "TS.ID = TSM.TEST_SUITE_ID")
				.join(TestRun.class, "TSM.MEMBER_ID = TR.TC_ID").where("TS.ID = ? AND TR.TEST_CYCLE_ID = ? AND TR.TC_ID = ?", testSuiteId, testCycleId, testCaseId).order("TS.ID ASC");

		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, query);
		TestRunManagerHelper testRunManagerHelper = new TestRunManagerHelper(activeObjects);
		if(testSuiteMembers!=null && testSuiteMembers.length ==1) {
			testSuiteMember = new TestSuiteMemberOutputBean(testSuiteMembers[0]);
			final TestRunOutputBean testRun = testRunManagerHelper.getTestRun(testCycleId, testSuiteMember.getTestCase().getId());
			if(testRun!=null) {
				testSuiteMember.addTestRun(testRun);
			}
		}
		return testSuiteMember;
	}

	@Override
	public Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlan(
			final Integer testSuiteId, final Long testPlanId) {List<TestSuiteMemberOutputBean> testMemberOutputBeans =new ArrayList<TestSuiteMemberOutputBean>();

		// Two parts are concatenated: first members whose MEMBER_ID matches a test case of the
		// plan, then every suite-type member of the suite, each with its child suite attached, in
		// that order.
		Query query = null;
		query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestSuite.class, "TS").alias(TestSuiteMember.class, "TSM").join(TestSuite.class, "TS.ID = TSM.TEST_SUITE_ID")
				.join(TestPlanMember.class, "TSM.MEMBER_ID = TPM.TC_ID").where("TS.ID = ? AND TPM.TP_ID = ?", testSuiteId, testPlanId).order("TS.ID ASC");

		TestSuiteMember[] testSuiteMembers = activeObjects.find(TestSuiteMember.class, query);
		if(testSuiteMembers!=null && testSuiteMembers.length>0) {
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				TestSuiteMemberOutputBean member = new TestSuiteMemberOutputBean(testSuiteMember);
				testMemberOutputBeans.add(member);
			}
		}

		// This second query ignores the plan, so all child suites are listed whether or not they
		// hold planned cases.
		testSuiteMembers = activeObjects.find(TestSuiteMember.class,  Query.select().where("TEST_SUITE_ID = ? AND MEMBER_TYPE = ?", testSuiteId, TestSuiteMemberTypeEnum.TESTSUITE.getValue()));

		if(testSuiteMembers!=null && testSuiteMembers.length>0){
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				final TestSuiteMemberOutputBean memberOutputBean = new TestSuiteMemberOutputBean(testSuiteMember);
				testMemberOutputBeans.add(memberOutputBean);
				memberOutputBean.setTestSuiteRepresenation(getTestSuite(memberOutputBean.getMemberId().intValue()));
			}
		}
		return testMemberOutputBeans;
	}

	@Override
	public int getTestSuiteMembersCountOfPlan(
			final Integer testSuiteId, final Long testPlanId) {
		Query query = null;
		// Counts the same join used for the first part of getTestSuiteMembersOfPlan; child suites
		// from its second part are not counted.
		query = Query.select().alias(TestPlanMember.class, "TPM")
				.alias(TestSuite.class, "TS")
				.alias(TestSuiteMember.class, "TSM")
				.join(TestSuite.class, "TS.ID = TSM.TEST_SUITE_ID")
				.join(TestPlanMember.class, "TSM.MEMBER_ID = TPM.TC_ID")
				.where("TS.ID = ? AND TPM.TP_ID = ?", testSuiteId, testPlanId).order("TS.ID ASC");
		if(query!=null){
			return activeObjects.count(TestSuiteMember.class, query);	
		}
		return -1;
	}
}
