package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.RequirementTree;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for the requirement hierarchy and its links to test cases, test plans and defects. It
 * extends IssuePickerService, so implementations also serve issue-picker lookups. Requirements are
 * addressed by Long issue id, and bad input is reported through the checked InvalidDataException.
 * getAllTransitiveTestCases returns a Set, so a test case reached through several requirements
 * appears only once. Callers that need a List copy it, as the traceability resource does.
 */
public interface RequirementService extends IssuePickerService {

	/**
	 * add a child requirement to a parent
	 * @param requirementId
	 * @param child
	 * @throws InvalidDataException 
	 */
	public void addChild(Long requirementId, Long child) throws InvalidDataException;

	/**
	 * Adds a requirement without parent to a default parent 
	 * @param requirementId
	 * @param projectId
	 * @throws InvalidDataException
	 */
	public void addToDefaultParent(Long requirementId, Long projectId) throws InvalidDataException;

	/**
	 * Remove an existing child requirement for specific parent
	 * @param requirementId
	 * @param child 
	 * @throws InvalidDataException 
	 */
	public void removeChild(Long requirementId, Long child) throws InvalidDataException;

	/**
	 * Remove a child requirement from the root 
	 * @param requirementId
	 * @param child
	 * @throws InvalidDataException
	 */
	public void removeRootChild(Long requirementId, Long child) throws InvalidDataException;

	/**
	 * Remove all children requirements which the given one as parent
	 * @param requirementId
	 * @throws InvalidDataException
	 */
	public void removeChildren(Long requirementId) throws InvalidDataException;

	/**
	 * add a parent requirement for a requirement
	 * @param requirementId
	 * @param parent
	 * @throws InvalidDataException 
	 */
	public void addParent(Long requirementId, Long parent) throws InvalidDataException;

	/**
	 * Remove an existing parent requirement for a requirement
	 * @param requirementId
	 * @throws InvalidDataException 
	 */
	public void removeParent(Long requirementId) throws InvalidDataException;

	/**
	 * get a Requirement parent
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public Issue getParent(Long requirementId) throws InvalidDataException;

	/**
	 * get the id Parent requirement
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public Long getParentId(Long requirementId) throws InvalidDataException;

	/**
	 * get the list of all children requirements for a parent
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException 
	 */
	public List<Issue> getChildren(Long requirementId) throws InvalidDataException;

	/**
	 * get the list of children requirements filtered using the given filters 
	 * @param requirementId
	 * @param filters
	 * @return
	 * @throws InvalidDataException
	 */
	public List<Issue> getChildren(Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException;

	/**
	 * get the number of children requirements a parent has
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException 
	 */
	public int getChildrenCount(Long requirementId) throws InvalidDataException;

	/**
	 * get the number of requirements of a project
	 * @param projectId
	 * @param requirementId
	 * @param filters
	 * @throws InvalidDataException
	 */
	public int getRequirementCount(Long projectId, Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException;

	/**
	 * get the requirement tree of a requirement
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public RequirementTree getRequirementTree(Long requirementId) throws InvalidDataException;

	/**
	 * get test cases of a requirement
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public List<Issue> getTestCases(Long requirementId) throws InvalidDataException;

	/**
	 * get all the test cases of a requirement searching in all the parent and children hierarchy 
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public Set<Issue> getAllTransitiveTestCases(Long requirementId) throws InvalidDataException;
	
	/**
	 * Get all test cases of input requirement as well as children.
	 * 
	 * This can be used to get all test cases that come under a parent, instead of running the JQL query
	 * This method will be called after checking if the test case is under any parent Req.
	 * This method also takes care of handling recursion, i.e, show all test cases under children
	 * at all levels.
	 * 
	 * @param requirement
	 * @param testCasesTransitive
	 * @return
	 * @throws InvalidDataException 
	 */
	Map<Issue, List<Issue>> getAllTransitiveTestCasesWithRequirement(
			Issue requirement, Map<Issue, List<Issue>> testCasesTransitive) throws InvalidDataException;

	/**
	 * get the number of test cases of a requirement
	 * @param requirementId
	 * @return number of test cases 
	 * @throws InvalidDataException
	 */
	public int getAllTransitiveTestCasesCount(Long requirementId) throws InvalidDataException;

	/**
	 * get the number of test plans of a requirement
	 * @param requirementId
	 * @return the number of test plans 
	 * @throws InvalidDataException 
	 */
	public int getTestPlanCount(Long requirementId) throws InvalidDataException;
	
	/**
	 * Overload of the id-based count that takes the requirement issue itself.
	 */
	public int getTestPlanCount(Issue requirement) throws InvalidDataException;

	/**
	 * get the list of test plans of a requirement
	 * @param requirementId
	 * @return the list of test plans 
	 * @throws InvalidDataException
	 */
	public Collection<Issue> getTestPlans(Long requirementId) throws InvalidDataException;

	/**
	 * get the list of test case covered by test plan members (however the test cases can have some runs still not executed yet)
	 * @param requirementId
	 * @param members 
	 * @return
	 * @throws InvalidDataException 
	 */
	public List<Issue> getCoveredTestCases(Long requirementId, List<TestPlanMemberOutputBean> members) throws InvalidDataException;


	/**
	 * get the list of defects of a requirement 
	 * (being the list of bugs of all test cases tested by the requirement )
	 * @param requirementId 
	 * @return
	 * @throws InvalidDataException
	 */
	public List<Issue> getDefects(Long requirementId) throws InvalidDataException;

	/**
	 * get a map with all the defects of test cases tested by a requirement
	 * @param requirementId
	 * @return
	 * @throws InvalidDataException
	 */
	public Map<Issue, List<Long>> getTestCaseToDefectsMapByRequirement(Long requirementId) throws InvalidDataException;

	/**
	 * get a requirement lists of statistics
	 * @param requirementId
	 * @param testPlanId
	 * @param testCases
	 * @param members
	 * @return
	 * @throws InvalidDataException
	 */
	public RunStatBean getRunStatistics(Long requirementId, Long testPlanId, List<Issue> testCases, List<TestPlanMemberOutputBean> members) throws InvalidDataException;

	/**
	 * reorder requirements
	 * @param source
	 * @param target
	 * @param isSibling
	 * @return
	 * @throws InvalidDataException
	 */
	public Issue reorderRequirements(Issue source, Issue target, 
			boolean isSibling) throws InvalidDataException;

	/**
	 * get the initial root of the requirement tree of a project
	 * @param projectId
	 * @return
	 * @throws InvalidDataException
	 */
	public List<Issue> getRootRequirements(Long projectId) throws InvalidDataException;

	/**
	 * Get a list of all the requirement in the project, Filtered
	 * @param projectId
	 * @param requirementId
	 * @param filters
	 * @return
	 * @throws InvalidDataException
	 */
	public List<Issue> getRequirements(Long projectId, Long requirementId, List<TreeFilterItem> filters) throws InvalidDataException;

	/**
	 * get a ReqRelationOutputBean for a Requirement and its parent requirement
	 * @param parentId
	 * @param childId
	 * @return
	 */
	public ReqRelationOutputBean getRequirementLinkEntity(Long parentId, Long childId);

	/**
	 * get number of unique child requirements in a project
	 * @param projectId
	 * @return
	 */
	public int getUniqueChildRequirementsCount(Long projectId);

	/**
	 * Get the list of all requirements linked to test cases in JIRA
	 * @param loggedInUser
	 * @param project
	 * @return
	 */
	public List<Issue> getRequirementsInJIRA(ApplicationUser loggedInUser, Project project);

}
