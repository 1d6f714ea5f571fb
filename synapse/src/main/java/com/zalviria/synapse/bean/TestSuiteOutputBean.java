/*
 * Wraps one stored test suite record for output, reading id, name, state and project straight from
 * it and building member lists on demand. The member getters sort the suite's members by sequence
 * and keep every non-test-case member. A test case member is kept only when its issue exists, has
 * one of the configured Test Case issue types, and can be viewed by the logged-in user, or by
 * contextUser when nobody is logged in. Results are cached in fields, so contextUser must be set
 * before the first member call. Callers attach child suites through setTestSuiteComplete, and the
 * transitive count walks that tree.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.TestSuite;
import com.zalviria.synapse.ao.TestSuiteLabel;
import com.zalviria.synapse.ao.TestSuiteMember;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.comparator.SequenceEntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement
public class TestSuiteOutputBean {
    /**
     * Backing record read by every data getter; a null record makes those getters throw.
     */
    protected TestSuite testSuiteAO;
    /**
     * Caches filled on first use, where null means not yet computed. The two split lists are
     * always filled together by either split getter, while allMemberBeans is built on its own.
     */
    private List<TestSuiteMemberOutputBean> testCaseMemberBeans;
    private List<TestSuiteMemberOutputBean> testSuiteMemberBeans;
    private List<TestSuiteMemberOutputBean> allMemberBeans;
    /**
     * Set only by callers through the setters; nothing in this class computes these two values.
     */
    private Integer testCaseCountForHierarchy;
    private String testSuiteHierarchy;
    /**
     * Child suite beans supplied by the caller; null means no children, which the transitive count
     * treats as zero.
     */
    private List<TestSuiteOutputBean> testSuiteComplete;
    private SynapseConfig synapseConfig;
    private PermissionUtil permissionUtil;
    /**
     * Fallback user for permission checks when the authentication context gives no logged-in user;
     * it stays null unless set.
     */
    private ApplicationUser contextUser;
	
	/**
	 * Looks up the config and permission services once, so every member check on this bean reuses
	 * them.
	 */
	public TestSuiteOutputBean(TestSuite testSuiteAO) {
	    this.testSuiteAO = testSuiteAO;
        synapseConfig = (SynapseConfig) ComponentAccessor.getOSGiComponentInstanceOfType(com.zalviria.synapse.core.config.SynapseConfig.class);
        permissionUtil = (PermissionUtil) ComponentAccessor.getOSGiComponentInstanceOfType(com.zalviria.synapse.core.util.PermissionUtil.class);
	}

	private static final Logger log = Logger.getLogger(TestSuiteOutputBean.class);

	@XmlElement
	public Integer getID(){
		return testSuiteAO.getID();
	}

	@XmlElement
	public String getName(){
		return testSuiteAO.getName();
	}

	/**
	 * Wraps each label in the order the record returns them; an empty label array gives an empty
	 * list.
	 */
	public List<TestSuiteLabelOutputBean> getTestSuiteLabels(){
	    List<TestSuiteLabelOutputBean> labelsList = new ArrayList<TestSuiteLabelOutputBean>();
	    TestSuiteLabel labels[] = testSuiteAO.getLabels();
	    for(TestSuiteLabel label : labels) {
	        labelsList.add(new TestSuiteLabelOutputBean(label));
	    }
		return labelsList;
	}

	/**
	 * Returns the visible test case members in sequence order, and the first call builds both
	 * split caches. Example: members at sequence 1 (case, viewable), 2 (suite) and 3 (case, not
	 * viewable) give [1] here and [2] from getTestSuiteTypeMembers.
	 */
	public List<TestSuiteMemberOutputBean> getTestCaseMembers() {
		log.debug("getTestCaseMembers starts");
		if(testCaseMemberBeans == null) {
			List<TestSuiteMemberOutputBean> testCaseMemberBeans = new ArrayList<TestSuiteMemberOutputBean>();
			List<TestSuiteMemberOutputBean> testSuiteMemberBeans = new ArrayList<TestSuiteMemberOutputBean>();
			
			TestSuiteMember testSuiteMembers[] = testSuiteAO.getMembers();
			// Sorting before the loop is what puts both output lists in sequence order, since each
			// list keeps the loop's order.
			Arrays.sort(testSuiteMembers, new SequenceEntityComparator());
			log.debug("In get Test case members : "+testSuiteAO.getMembers());
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				// The constant is on the left, so a member with a null type falls to the else
				// branch and is kept as a non-test-case member.
				if (TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(testSuiteMember.getMemberType())) {
					IssueManager issueManager = ComponentAccessor.getIssueManager();
					Issue issue = issueManager.getIssueObject(testSuiteMember.getMemberId());
					log.debug("synapseConfig : "+synapseConfig);
					JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
					// Logged-in user first, contextUser otherwise; if both are null, a null user
					// is passed to hasViewPermission.
					ApplicationUser user = null;
		            if(jiraAuthenticationContext != null) {
		            	user = jiraAuthenticationContext.getLoggedInUser();
		            }
		            if(user == null) {
		            	user = contextUser;
		            }
					// A test case member is dropped when its issue is missing or its type is not
					// among the ids configured for Test Case, before permission is even checked.
					if(issue != null && synapseConfig.getIssueTypeIds("Test Case").contains(issue.getIssueType().getId())) {
						if(permissionUtil.hasViewPermission(issue, user)) {
	                        testCaseMemberBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
						}
                    }
				}else {
					testSuiteMemberBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
				}
			}
			// Both caches are assigned only after the loop finishes, so an exception part way
			// through leaves them null and the next call starts over.
			this.testCaseMemberBeans = testCaseMemberBeans;
			this.testSuiteMemberBeans = testSuiteMemberBeans;
		}
		log.debug("getTestCaseMembers completed");
		return testCaseMemberBeans;
	}

	/**
	 * Applies the same filtering as getTestCaseMembers but returns the non-test-case members.
	 * Because of the null check, a prior call to either split getter turns this into a plain field
	 * read.
	 */
	public List<TestSuiteMemberOutputBean> getTestSuiteTypeMembers() {
		log.debug("getTestSuiteTypeMembers starts");
		if(testSuiteMemberBeans == null) {
			List<TestSuiteMemberOutputBean> testCaseMemberBeans = new ArrayList<TestSuiteMemberOutputBean>();
			List<TestSuiteMemberOutputBean> testSuiteMemberBeans = new ArrayList<TestSuiteMemberOutputBean>();
			TestSuiteMember testSuiteMembers[] = testSuiteAO.getMembers();
			Arrays.sort(testSuiteMembers, new SequenceEntityComparator());
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				if(testSuiteMember.getMemberType().equals(TestSuiteMemberTypeEnum.TESTCASE.getValue())) {
					IssueManager issueManager = ComponentAccessor.getIssueManager();
					Issue issue = issueManager.getIssueObject(testSuiteMember.getMemberId());
					JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
					ApplicationUser user = null;
		            if(jiraAuthenticationContext != null) {
		            	user = jiraAuthenticationContext.getLoggedInUser();
		            }
		            if(user == null) {
		            	user = contextUser;
		            }
					// The conditions short-circuit from left to right, so the permission check
					// runs only for existing issues of a configured Test Case type.
					if(issue != null && synapseConfig.getIssueTypeIds("Test Case").contains(issue.getIssueType().getId())
                            && permissionUtil.hasViewPermission(issue, user)) {
	                    testCaseMemberBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
					}
				}else {
				    TestSuiteMemberOutputBean member = new TestSuiteMemberOutputBean(testSuiteMember);
				    testSuiteMemberBeans.add(member);
				}
			}
			this.testCaseMemberBeans = testCaseMemberBeans;
			this.testSuiteMemberBeans = testSuiteMemberBeans;
		}
		log.debug("getTestSuiteTypeMembers completed");
		return testSuiteMemberBeans;
	}
	
	/**
	 * Builds one list that mixes both kinds in sequence order, under the same rules as the split
	 * getters. It has its own cache, so it repeats the issue lookups and permission checks once
	 * even if the split lists already exist.
	 */
	@XmlElement
	public List<TestSuiteMemberOutputBean> getTestSuiteMembers() {
		log.debug("getTestSuiteMembers starts");
		if(allMemberBeans == null) {
			List<TestSuiteMemberOutputBean> allMemberBeans = new ArrayList<TestSuiteMemberOutputBean>();
			log.debug("testSuiteAO : "+testSuiteAO);
			TestSuiteMember testSuiteMembers[] = testSuiteAO.getMembers();
			Arrays.sort(testSuiteMembers, new SequenceEntityComparator());
			for(TestSuiteMember testSuiteMember : testSuiteMembers) {
				if(testSuiteMember.getMemberType().equals(TestSuiteMemberTypeEnum.TESTCASE.getValue())) {
					IssueManager issueManager = ComponentAccessor.getIssueManager();
					Issue issue = issueManager.getIssueObject(testSuiteMember.getMemberId());
					JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
					ApplicationUser user = null;
		            if(jiraAuthenticationContext != null) {
		            	user = jiraAuthenticationContext.getLoggedInUser();
		            }
		            if(user == null) {
		            	user = contextUser;
		            }
					if(issue != null && synapseConfig.getIssueTypeIds("Test Case").contains(issue.getIssueType().getId())) {
						if(permissionUtil.hasViewPermission(issue, user)) {
						    allMemberBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
						}
					}
				}else {
				    allMemberBeans.add(new TestSuiteMemberOutputBean(testSuiteMember));
				}
			}
			this.allMemberBeans = allMemberBeans;
		}
		log.debug("getTestSuiteMembers completed");
		return allMemberBeans;
	}

	@XmlElement
	public Integer getState(){
		return testSuiteAO.getState();
	}

	public Integer getTestCaseCountForHierarchy() {
		return testCaseCountForHierarchy;
	}

	public void setTestCaseCountForHierarchy(Integer testCaseCountForHierarchy) {
		this.testCaseCountForHierarchy = testCaseCountForHierarchy;
	}

	@XmlElement
	public Long getProjectId() {
		return testSuiteAO.getProjectId();
	}

	public String getTestSuiteHierarchy() {
		return testSuiteHierarchy;
	}

	public void setTestSuiteHierarchy(String testSuiteHierarchy) {
		this.testSuiteHierarchy = testSuiteHierarchy;
	}

	public List<TestSuiteOutputBean> getTestSuiteComplete() {
		return testSuiteComplete;
	}
	
	/**
	 * Counts the visible test cases in this suite and in every suite reachable through
	 * getTestSuiteComplete.
	 */
	public int getTrasitiveTestCaseMemberCount() {
		return countChildrenTestCases(this);
	}
	
	/**
	 * Adds this bean's own visible test case count to the recursive count of each child; a null
	 * bean or a null child list adds nothing. Example: a suite with 3 visible cases and children
	 * with 2 and 0 gives 3 + 2 + 0 = 5. Each call fills the member caches of the beans it visits.
	 */
	private int countChildrenTestCases(TestSuiteOutputBean testSuite) {
		
		int count = 0;
		if(testSuite != null) {
			if(testSuite.getTestCaseMembers() != null) {
				count = testSuite.getTestCaseMembers().size();
			}
			if(testSuite.getTestSuiteComplete() != null) {
				for(TestSuiteOutputBean subTestSuite : testSuite.getTestSuiteComplete()) {
					count = count + countChildrenTestCases(subTestSuite);
				}
			}
		}
		return count;
	}

	public void setTestSuiteComplete(List<TestSuiteOutputBean> testSuiteComplete) {
		this.testSuiteComplete = testSuiteComplete;
	}
	
	/**
	 * Two beans are equal when their record ids have the same int value; caches, children and the
	 * other fields are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof TestSuiteOutputBean)) {
			return false;
		}
		TestSuiteOutputBean othr = ( TestSuiteOutputBean ) other;

	    if(this.getID().intValue() == othr.getID().intValue()) {
	    	return true;
	    }
	    return false;
	}
	
    @Override
    public int hashCode() 
    {
        // The hash depends only on the id, which matches equals. Example: id 25 gives 25 / 10 = 2
        // and then 37 * 2 + 25 = 99. An id of 0 or below uses 1 in the first step, which divides
        // to 0, so id 0 hashes to 0 and id -5 hashes to -5.
        int result = (getID().intValue() > 0 ? getID().intValue() :1)/10;
        int temp = getID();
        result = 37*result + temp;
        return result;
    }

    public ApplicationUser getContextUser() {
        return contextUser;
    }

    /**
     * Call this before the first member getter; changing it later does not affect lists that are
     * already cached.
     */
    public void setContextUser(ApplicationUser contextUser) {
        this.contextUser = contextUser;
    }
}
