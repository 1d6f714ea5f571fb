/*
 * Checks requests about which test case issues belong to which test plan issues, then passes the
 * checked work to TestPlanManager and TestRunManager. Writes (add, remove, assign, reorder) first
 * resolve and check their issue, user or member ids through IssueManager, UserManager,
 * PermissionUtil and SynapseConfig. On bad input they throw InvalidDataException with a localized
 * message from I18nHelper. Read methods return member lists in three forms: raw from the manager,
 * filtered by PluginUtil.getValidatedIssue, or wrapped in display beans that pair each member with
 * one run or placeholder per non-draft cycle. The class keeps no mutable state of its own beyond
 * the injected collaborators.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TestPlanMemberDisplayBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.rest.pub.TestCycleRestBean;
import com.zalviria.synapse.rest.pub.TestPlanRestBean;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefaultTestPlanMemberService implements TestPlanMemberService {

	private static final Logger log = Logger.getLogger(DefaultTestPlanMemberService.class);

	/**
	 * Collaborators are set once in the constructor and never reassigned, so the service holds no
	 * per-call state between requests.
	 */
	private final I18nHelper i18n;
	private final TestPlanManager testplanManager;
    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final SynapseConfig synapseConfig;
    private final UserManager userManager;
    private final PermissionUtil permissionUtil;

    /**
     * Receives every collaborator through its constructor and only stores them; no call is made
     * here.
     */
    public DefaultTestPlanMemberService(
            I18nHelper i18n, 
            TestPlanManager testplanManager,
            TestRunManager testRunManager,
            IssueManager issueManager, 
            SynapseConfig synapseConfig, 
            UserManager userManager,
            PermissionUtil permissionUtil) {
        this.i18n = i18n;
        this.testplanManager = testplanManager;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.userManager = userManager;
        this.permissionUtil = permissionUtil;        
    }

	@Override
	public List<TestPlanMemberOutputBean> addMembers(Long tpIssueId, List<String> tcIssueKeys) throws InvalidDataException {

		final List<Issue> tcIssues;
		List<TestPlanMemberOutputBean> tpMemberBeans = null;
		TestPlanMemberOutputBean tpMemberBean = null;
		log.info("Adding testcase:" + tcIssueKeys + " as member for testplan:" + tpIssueId);

		//Validate tpIssue argument
		if(tpIssueId != null)
		{
		    Issue tpIssue = issueManager.getIssueObject(tpIssueId);
		    //Validate testplan issue object
		    if (tpIssue != null)
		    {
		        //Validate tpIssue is TestPlan Issuetype
				if(!synapseConfig.getIssueTypeIds("Test Plan").contains(tpIssue.getIssueType().getId()))
				{
				    log.debug("Non Testplan Issue is received for adding members");
				    throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype", tpIssue.getKey(), synapseConfig.getPropertyValue("Test Plan")));
				}

	    		//Validate tcIssue object
	    		if(tcIssueKeys != null && tcIssueKeys.size() > 0)
	    		{
	    			tcIssues = new ArrayList<Issue>();
	    			Issue tcIssue;
	    			for (String tcIssueKey : tcIssueKeys)
	    			{
	                    if(tcIssueKey != null && tcIssueKey.trim().length() > 0)
	                    {
	                        // The blank check and this lookup both use the trimmed key, so " ABC-1
	                        // " resolves the same as "ABC-1".
	                        tcIssue = issueManager.getIssueObject(tcIssueKey.trim());
	                        if(tcIssue != null)
	                        {
		        				if(!synapseConfig.getIssueTypeIds("Test Case").contains(tcIssue.getIssueType().getId()))
		        				{
		        				    log.debug("Non Testcase Issue is received for adding as member");
		        				    throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype", tcIssueKey, synapseConfig.getPropertyValue("Test Case")));
		        				}

			                    //Check the user permission on testcase Issue
		        				if(!permissionUtil.hasViewPermission(tcIssue))
			        			{
			        				log.debug("Permission Violation! User does not have view permission on issue:" + tcIssue.getKey());
			        				throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", tcIssue.getKey()));
			        			}

		        				tcIssues.add(tcIssue);
	                        }
	                        else {
	                            log.debug("Invalid testcase key received!");
	                            throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey", tcIssueKey));
	                    	}
	                    }
	                    else {
	                        log.debug("One of the iterated testcaseIssueKey is NULL or Empty");
	                        throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey", tcIssueKey));
	                }
	    			} // end of for loop

	    			// Adding starts only after the loop above has accepted every key.
	    			tpMemberBeans = new ArrayList<>();
	            	for (Issue tCIssue : tcIssues) {
	            		// Add the testcases as the members of the testplan.
	            		tpMemberBean = testplanManager.addTestPlanMember(tpIssue.getId(), tCIssue.getId());
	            		if(tpMemberBean != null) {
	            			tpMemberBeans.add(tpMemberBean);
	            		}
	            		else {
	                    	log.debug("Membership already exists between testplan:" + tpIssue + " and testcase:" + tCIssue);
	                	}
	            	}
	            }
	            else {
	            	log.debug("Testcase issue received NULL!");
	                throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));
	            }
	        }
	        else {
	            log.debug("Invalid testplan id received!");
		        throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",tpIssueId));
		    }
		}
		else {
            log.debug("Testplan issue received NULL!");
	        throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
		return tpMemberBeans;
	}
	

	@Override
	public void removeMember(Integer memberId) throws InvalidDataException {
    	log.info("Removing testplan member with id :" + memberId);

		//TODO: validate permission by determining current user applies to the testplan issue
		if(memberId != null)
		{
            // No issue or permission lookup happens before removal.
            testplanManager.removeTestPlanMember(memberId);
		}
		else {
		    log.debug("MemberId required for removing the membership is received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.no.memberid"));
        }
	}

	@Override
	public void removeMember(String tpIssueKey, String tcIssueKey) throws InvalidDataException {
    	log.info("Remove testplan member bearing testplankey:" + tpIssueKey + " and testcaseKey:" + tcIssueKey);
		//TODO: validate permission by determining current user applies to the testplan issue
		if(tpIssueKey != null && tpIssueKey.trim().length() > 0)
		{
		    Issue tpIssue = issueManager.getIssueObject(tpIssueKey);
		    if(tpIssue != null)
		    {
		        if(tcIssueKey != null && tcIssueKey.trim().length() > 0)
		        {
		            Issue tcIssue = issueManager.getIssueObject(tcIssueKey);
		            if(tcIssue != null)
		            {
		            	// The test case's issue type is not checked here, unlike in addMembers.
		            	testplanManager.removeTestPlanMember(tpIssue.getId(), tcIssue.getId());
					}
					else {
							log.debug("Invalid testcase key received!");
			                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey", tcIssueKey));
					}
		        }
		        else {
		            log.debug("Testcase issue received NULL!");
		            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));
				}
		    }
		    else {
	            log.debug("Invalid testplan key received!");
	            throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey", tpIssueKey));
		    }
		}
		else {
            log.debug("Testplan issue received NULL!");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	@Override
	public ApplicationUser assignTestPlanMember(Integer memberId, String userName) throws InvalidDataException {
		log.info("Assigning a tester:" + userName + " to the testplan member ID:" + memberId);
		if(memberId != null)
		{
			//Make sure that the assigned user name is not a blank
			if(userName != null && userName.trim().length() == 0)
			{
				userName = null;
			}

			ApplicationUser assignedUser = null;
			//Make sure that assigned user name is a valid one.
			if(userName != null)
			{
				assignedUser = userManager.getUserByName(userName);
				// A name that is non-blank but unknown throws instead of silently unassigning.
				if(assignedUser == null)
				{
					log.debug("Invalid username received :" + userName);
					throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.invalid.tester",userName ));
				}
			}
		    // The manager stores the user id, not the user name; getTestPlans(String) relies on
		    // this when it resolves a name to an id.
		    testplanManager.assignTestPlanMember(memberId, assignedUser != null ? assignedUser.getId() : null);
		    return assignedUser;
		}
		else {
            log.debug("MemberId required for assignment is received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.no.memberid"));
        }
	}
	
	@Override
	public void reorderTestPlanMember(Integer memberId ,Integer referenceMemberId) throws InvalidDataException {

		log.info("Reordering testplan member :" + memberId + " to position below member:" + referenceMemberId);

		if (memberId != null)
		{
			//Validate the member Id exists.
			TestPlanMemberOutputBean thisMember = testplanManager.getTestPlanMember(memberId);
			// The member must exist before the reference is checked, so an unknown member id is
			// reported even when the reference is also unknown.
			if(thisMember != null)
			{
				if(referenceMemberId != null)
				{
					TestPlanMemberOutputBean refMember = testplanManager.getTestPlanMember(referenceMemberId);
					if(refMember == null)
					{
						log.debug("Invalid ReferenceMemberId received.  No record found for the reference member Id:" + referenceMemberId);
						throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.invalid.memberid", referenceMemberId));
					}
				}

				testplanManager.reorderTestPlanMember(memberId, referenceMemberId);
			}
			else {
				log.debug("Invalid MemberId received.  No record found for the member Id:" + memberId);
				throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.invalid.memberid", memberId));
			}
		}
		else {
			log.debug("MemberId received as NULL");
			throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.no.memberid"));
		}
	}
	
	/**
	 * Get all the testcases for the testplan issue
	 */
	@Override
	public List<Long> getTestCaseIds(Long testPlanIssueId) throws InvalidDataException {

		log.info("Retreive all Ids testplan member test cases' for the testplan:" + testPlanIssueId);
		List<Long> testCaseIds = new ArrayList<Long>();

		if(testPlanIssueId != null)
		{
			Issue tpIssue = issueManager.getIssueObject(testPlanIssueId);
			if(tpIssue != null)
			{
				// Passing 0, 0 directly asks the manager for the unpaged list; no page offset is
				// computed here.
				List<TestPlanMemberOutputBean> testPlanMemberBeans = testplanManager.getTestPlanMembers(tpIssue, 0, 0);
				if(testPlanMemberBeans != null)
				{
					for(TestPlanMemberOutputBean testPlanMemberBean:testPlanMemberBeans) {
						// Duplicates are not removed; one id is added for each member bean the
						// manager returns.
						testCaseIds.add(testPlanMemberBean.getTcId());
					}
				}
			}
			else {
				log.debug("No issue object found! Invalid tpIssueId received");
		    	throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", testPlanIssueId));
			}
		}
		else {
			log.debug("Testplan issue id received NULL");
	    	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
		return testCaseIds;
	}

    /*
	 * API for getting all the testcases for a testplan
	 */
	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembers(Long tpIssueId) throws InvalidDataException {

	    log.info("Retreive all the testplan members for the testplan:" + tpIssueId);
	    if(tpIssueId != null)
	    {
	        Issue tpIssue = issueManager.getIssueObject(tpIssueId);
	        if(tpIssue != null)
	        {
	            return getTestPlanMembers(tpIssue);
	        }
	        else {
	            log.debug("No issue object found! Invalid tpIssueId received");
	            throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpIssueId));
	        }
	    }
	    else {
	    	log.debug("Testplan issue id received NULL");
	    	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
	    }
	}

	@Override
	public List<Long> getTestPlans(String user) throws InvalidDataException {
		if(StringUtils.isNotBlank(user)) {
			// The JQL function passes a user name; members keep the tester's user id.
			ApplicationUser tester = userManager.getUserByName(user);
			// An unknown name that is not all digits returns an empty list. For example "bob" with
			// no such user gives [], while "10100" with no such user is used as user id 10100.
			if(tester == null && !StringUtils.isNumeric(user)) {
				return new ArrayList<Long>();
			}
			// StringUtils.isNumeric accepts digits only, so a digit string too long for a long
			// makes Long.valueOf throw NumberFormatException.
			return testplanManager.getTestPlansByTester(tester != null ? tester.getId() : Long.valueOf(user));
		}
		else {
			log.debug("User received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput.tester", user));
    	}
	}

	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(Issue tpIssue, ApplicationUser contextUser)
			throws InvalidDataException {
		// Page 0 with limit 0 gives startRecord (0 - 1) * 0 = 0 below, the same arguments the
		// unpaged calls pass to the manager.
		return getTestPlanMembersComplete(tpIssue, contextUser, 0, 0);
	}
	
    /*
     * API for getting all the testcases for a testplan
     */
	@Override
    public List<TestPlanMemberOutputBean> getTestPlanMembersComplete(Issue tpIssue, ApplicationUser contextUser, int pageNumber, int recordsLimit) throws InvalidDataException {
        log.info("Retreiving all the testplan members for th testplan:" + tpIssue);
        if(tpIssue != null)
        {
        	List<TestPlanMemberOutputBean> tpMemberBeans = null;
            // pageNumber counts from 1; for example page 3 with limit 20 gives startRecord 40.
            int startRecord = (pageNumber - 1) * recordsLimit;
            TestPlanMemberDisplayBean memberDisplayBean;
            List<TestPlanMemberOutputBean> testPlanMembers = testplanManager.getTestPlanMembers(tpIssue, startRecord, recordsLimit);
            if(testPlanMembers != null && testPlanMembers.size() > 0)
            {
            	tpMemberBeans = new ArrayList<TestPlanMemberOutputBean>();
                Issue tcIssue;
                // Cycles are loaded and filtered once per call, and the same non-draft list is
                // shared by every member's display bean.
                List<TestCycleOutputBean> cycles = testplanManager.getCycles(tpIssue.getId());
                List<TestCycleOutputBean> nonDraftCycles = new ArrayList<>();
                if(cycles != null && cycles.size() > 0) {
                    for (TestCycleOutputBean cycle : cycles) {
                        if(!"Draft".equals(cycle.getStatus()))
                            nonDraftCycles.add(cycle);
                    }
                }
                for (TestPlanMemberOutputBean tpMember : testPlanMembers) {
                		// A null result skips the member silently, so a page can hold fewer
                		// entries than recordsLimit.
                		tcIssue = PluginUtil.getValidatedIssue(tpMember.getTcId(), contextUser);
	                    if(tcIssue != null)
	                    {
	                        memberDisplayBean = new TestPlanMemberDisplayBean(tpMember);
	                        // The display bean is filled in place, and the return value is not
	                        // needed. nonDraftCycles is an ArrayList, which getTestPlanDisplayBean
	                        // relies on for its cast.
	                        getTestPlanDisplayBean(memberDisplayBean.getTpDisplayBean(), tpIssue.getId(), tpMember.getTcId(), nonDraftCycles);
	                        tpMemberBeans.add(memberDisplayBean);
	                    }
                }
            }
            
            return tpMemberBeans;
        }
        log.debug("Testplan issue object received NULL");
        throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));

    }

    @Override
    public TestPlanRestBean getPlanInformation (Issue tpIssue, ApplicationUser contextUser) throws InvalidDataException {
        log.info("Retreiving all the testplan members for th testplan:" + tpIssue);
        if(tpIssue != null)
        {
            TestPlanRestBean planRestBean = new TestPlanRestBean();
            //Populate cycle information
            List<TestCycleOutputBean> cycles = testplanManager.getCycles(tpIssue.getId());
            // With null cycles the bean is returned before either setter is called, so both fields
            // keep whatever TestPlanRestBean starts with.
            if (cycles == null) return planRestBean;

            List<TestCycleRestBean> nonDraftCycles = new ArrayList<>();
            Map<String, List<TestRunOutputBean>> executions = new HashMap<>();

            //Collect the non-draft cycles, each with an empty run list in the hash
            if(cycles != null && cycles.size() > 0) {
                for (TestCycleOutputBean cycle : cycles) {
                    if(!"Draft".equals(cycle.getStatus())){
                        TestCycleRestBean cycleRestBean = new TestCycleRestBean();
                        cycleRestBean.setTestCycleId(cycle.getID());
                        cycleRestBean.setTestCycleName(cycle.getName());
                        nonDraftCycles.add(cycleRestBean);
                        // Keys are cycle names, not ids. Two non-draft cycles named "Sprint 1"
                        // share one entry: the second put replaces the first empty list, and both
                        // cycles' runs are then added to the list that remains.
                        executions.put(cycle.getName(), new ArrayList<>());
                    }

                }
            }
            planRestBean.setTestCycles(nonDraftCycles);

            //Retrieve the test runs for each cycle.
            List<TestPlanMemberOutputBean> testPlanMembers = testplanManager.getTestPlanMembers(tpIssue, 0, 0);
            // Runs are fetched only when the plan has at least one member. A plan with cycles but
            // no members gets each cycle name mapped to an empty list.
            if(testPlanMembers != null && testPlanMembers.size() > 0)
            {
                for (TestCycleRestBean testcycle : nonDraftCycles) {
                    // The runs of a whole cycle are taken, not filtered per member, and get(...)
                    // can rely on the name because every non-draft cycle was put into the map
                    // above.
                    List<TestRunOutputBean> tRuns = testRunManager.getTestRunsOfCycle(testcycle.getTestCycleId());
                    executions.get(testcycle.getTestCycleName()).addAll(tRuns);
                }
            }

            planRestBean.setCycleWithRuns(executions);

            return planRestBean;
        }
        log.debug("Testplan issue object received NULL");
        throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
    }

    /**
     * Gives each cycle in the list one RunInfo: the first run of that cycle for this plan and test
     * case, or a placeholder with only the cycle id and name when the case has no run there. The
     * list is then sorted and added to the given bean.
     */
    private TestPlanDisplayBean getTestPlanDisplayBean(TestPlanDisplayBean testPlanDisplayBean, Long tpId, Long tcId, List<TestCycleOutputBean> cycles) {
        log.debug("Building testplandisplaybean for tcId:" + tcId);

        List<TestCycleOutputBean> clonedCycles = null;
        // The shared cycle list is copied because entries are removed below; without the copy, one
        // member's removals would hide cycles from the next member's display bean.
        if(cycles != null && cycles.size() > 0) {
        	//Clone the testcycle List
        	clonedCycles = (ArrayList<TestCycleOutputBean>)((ArrayList<TestCycleOutputBean>) cycles).clone();
        }

	    List<TestRunOutputBean> tRuns = testRunManager.getTestRuns(tpId, tcId);
		List<TestPlanDisplayBean.RunInfo> runInfoList = new ArrayList<TestPlanDisplayBean.RunInfo>();

		// No cycles means no run entries, even when the test case has runs.
		if(clonedCycles != null && tRuns != null && tRuns.size() > 0) {
        	//Iterate the testruns and add Run nodes.
		    TestCycleOutputBean tCycle=null;
		    TestPlanDisplayBean.RunInfo runInfo=null;
            for (TestRunOutputBean tRun : tRuns) {
                // Matching uses TestCycleOutputBean.equals through contains and remove, so a run's
                // cycle must be equal to a listed cycle to be shown.
                tCycle = tRun.getCycle();
                runInfo = testPlanDisplayBean.new RunInfo(tRun);
                //Add a Run node only for the first run of each remaining listed cycle.
                if(clonedCycles.contains(tCycle)) 
                {
					runInfoList.add(runInfo);
                	clonedCycles.remove(tCycle);
                }
		    }
		}
		
		// Cycles still in the copy had no run for this test case and get a placeholder entry.
		if(clonedCycles != null && clonedCycles.size() > 0) 
		{
			for (TestCycleOutputBean cycle : clonedCycles) {
				// Draft cycles are skipped again here, although the caller has already filtered
				// them out.
				if(cycle.getStatus().equals("Draft")) 
					continue;
                TestPlanDisplayBean.RunInfo tempInfo = testPlanDisplayBean.new RunInfo(cycle.getID(), cycle.getName());
				runInfoList.add(tempInfo);
			}
		}

        // Sorting follows RunInfo's natural ordering, so real runs and placeholders are
        // interleaved by that ordering rather than by cycle list order.
        Collections.sort(runInfoList);
        testPlanDisplayBean.addRuns(runInfoList);

		return testPlanDisplayBean;
	}

	/**
	 * Get all the testcases for the testplan issue
	 */
	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue tpIssue) throws InvalidDataException {
		// Passes page 0 and limit 0, which become startRecord 0 and limit 0 for the manager, the
		// same arguments the unpaged calls use.
		return getTestPlanMembers(tpIssue, 0, 0);
	}

	/**
	 * Get all the testcases for the testplan issue
	 */
	@Override
	public List<TestPlanMemberOutputBean> getTestPlanMembers(Issue tpIssue, int pageNumber, int recordsLimit) 
			throws InvalidDataException {

		log.info("Retreiving all the testplan members for th testplan:" + tpIssue);

		if(tpIssue != null)
		{
	        Issue testPlan;
	        // pageNumber counts from 1, for example page 2 with limit 10 gives startRecord 10.
	        int startRecord = (pageNumber - 1) * recordsLimit;
			List<TestPlanMemberOutputBean> testPlanMemberIds = testplanManager.getTestPlanMembers(tpIssue, startRecord, recordsLimit);
			List<TestPlanMemberOutputBean> testPlanMemberBeans = new ArrayList<TestPlanMemberOutputBean>();
			// Unlike getTestPlanMembersComplete, this returns an empty list rather than null when
			// the manager has no members.
			if(testPlanMemberIds != null) {
                for(TestPlanMemberOutputBean memberId : testPlanMemberIds) {
                	// The check here uses no context user. Members whose test case is not returned
                	// are dropped, so the list can be shorter than the manager's page.
                	testPlan = PluginUtil.getValidatedIssue(memberId.getTcId());
                	if(testPlan != null)
                	{
                		testPlanMemberBeans.add(memberId);
                	}
                }
			}
			return testPlanMemberBeans;
		}
		else {
			log.debug("Testplan issue object received NULL");
	    	throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	@Override
    public int getTestPlanMembersCount(Issue tpIssue) throws InvalidDataException {

        log.info("Retreiving all the testplan members count for th testplan:" + tpIssue);

        if(tpIssue != null)
        {
            // The count comes from the manager without the per-issue filter used in
            // getTestPlanMembers, so it can be larger than the size of that list.
            return testplanManager.getTestPlanMembersCount(tpIssue);
        }
        else {
            log.debug("Testplan issue object received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
        }
    }
    
    @Override
    public List<Long> getExclusionIssueList(final Long id, final String argType) {
        log.debug("Retriving exclusion list of IssuePicker request for Issue : " + id);
        List<Long> exclusionIssueIds = new ArrayList<Long>();
        //exclude the testcases that are already members of the testplan
        if("Issue".equals(argType))
        {
            // An invalid or null plan id is logged and turned into an empty list instead of being
            // thrown, so the picker still gets a result.
            try {
                final List<TestPlanMemberOutputBean> testPlanMembers = getTestPlanMembers(id);
                if (testPlanMembers != null){
                    for (TestPlanMemberOutputBean testPlanMember : testPlanMembers) {
                        exclusionIssueIds.add(testPlanMember.getTcId());
                    }
                }
            } catch (InvalidDataException ex) {
                log.error(ex.getMessage());
                log.debug(ex.getMessage(), ex);
            }
        }
        log.debug("Returning exclusion list : "+exclusionIssueIds);
        return exclusionIssueIds;
    }

    @Override
    public List<Issue> getTestPlans(Long tcIssueId) throws InvalidDataException {

        log.info("Retrieving testplans for the testcaseId :" + tcIssueId);

        if(tcIssueId != null) {

            Issue tcIssue = issueManager.getIssueObject(tcIssueId);
            if(tcIssue != null) {

                // The id is only checked to resolve to an issue. Its issue type is not checked to
                // be a test case.
                List<Long> testPlanIds = testplanManager.getTestPlans(tcIssueId);
                if(testPlanIds != null && testPlanIds.size() > 0){
                    List<Issue> testPlans = new ArrayList<Issue>();
                    for (Long testPlanId : testPlanIds) {
                    	// Plan ids that fail validation are left out rather than reported.
                    	Issue testPlan = PluginUtil.getValidatedIssue(testPlanId);
                    	if(testPlan != null)
                    		testPlans.add(testPlan);
                    }
                    return testPlans;
                }
                return null;
            }
            log.debug("testcaseIssue received is Invalid");
            throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",tcIssueId));
        }
        else {
            log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));
        }
    }
    
    @Override
    public TestPlanMemberOutputBean getTestPlanMember(Integer memberId) throws InvalidDataException {        
        log.info("Retrieving testplan member for id:" + memberId);
        if (memberId == null)
        {
            log.debug("NULL object received where testplan member id is expected");
            throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.no.memberid"));
        }
        else if (!testplanManager.isValidTestPlanMember(memberId)) {
            log.debug("Invalid testplan member id is received");
            throw new InvalidDataException(i18n.getText("errormessage.tpmember.validation.invalid.memberid", memberId));
        }
        else {
            return testplanManager.getTestPlanMember(memberId);            
        }
    }

	@Override
	public TestPlanMemberOutputBean getTestPlanMember(Long testPlanId, Long memberIssueId) throws InvalidDataException {
		log.debug("getTestPlanMember() Test Plan Id:" + testPlanId + " member issue id: " + memberIssueId);
		return testplanManager.getTestPlanMember(testPlanId, memberIssueId);
	}

}
