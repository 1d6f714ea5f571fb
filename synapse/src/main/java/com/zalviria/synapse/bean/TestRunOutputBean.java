/*
 * Wraps one persisted TestRun and exposes it for XML/JSON output, adding values looked up in Jira:
 * the test case issue, the tester and executor users, visible defects, rendered comments and
 * status lozenges. Simple getters read straight from testRun. The costlier ones (test case, cycle,
 * defects, attachments, steps, history, iterations, last-execution details) are computed on first
 * call and cached in instance fields, so later calls see the entity as it was at first access.
 * Jira services are held in static fields fetched through ComponentAccessor when the class loads.
 * The constructor resolves tester and executor at once, and setContextUser only affects defects if
 * it is called before the first getDefects call.
 */
package com.zalviria.synapse.bean;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.zalviria.synapse.ao.AutomationRunStep;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunAttachment;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestRunHistory;
import com.zalviria.synapse.ao.TestRunIteration;
import com.zalviria.synapse.ao.TestRunStep;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.util.comparator.EntityComparator;
import com.zalviria.synapse.util.comparator.TestRunHistoryComparator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class TestRunOutputBean implements Comparable<TestRunOutputBean>
{
    /**
     * Fallback user for the defect view-permission check when no user is logged in; set through
     * setContextUser.
     */
    private ApplicationUser contextUser;
    
    private ApplicationUser tester;
    
    private ApplicationUser executor;

    /**
     * The wrapped entity that every getter reads; the constructor stores it without a null check.
     */
    protected TestRun testRun;

    private static IssueManager issueManager = ComponentAccessor.getIssueManager();
    
    /**
     * Looked up by the core PermissionUtil type and cast to the manager PermissionUtil imported
     * here, so the registered component must be an instance of both.
     */
    private static PermissionUtil permissionUtil = (PermissionUtil) ComponentAccessor
			.getOSGiComponentInstanceOfType(com.zalviria.synapse.core.util.PermissionUtil.class);
    
    /**
     * Wiki renderer shared by getComment and getRenderedComment.
     */
    private static JiraRendererPlugin renderer = 
    		ComponentAccessor.getRendererManager().getRendererForType("atlassian-wiki-renderer");
    
    private static UserManager userManager;

    private Issue testCase;

    private List<Issue> defects;

    private TestCycleOutputBean cycle;

    /**
     * executedBy, executorId and executionTime come from the latest history entry via
     * setLastExecutionDetails, not from the run's own executor fields.
     */
    private String executedBy;

    private Long executorId;

    private Timestamp executionTime;
    
    /**
     * Cached on first getTesterDisplayName call once tester is known.
     */
    private String testerDisplayName;
    List<TestRunIterationOutputBean> iterations;
    
    @XmlElement
    private Collection<TestRunAttachmentOutputBean> attachments;

    @XmlElement
    private Collection<TestRunStepOutputBean> testRunSteps;

    @XmlElement
    private Collection<AutomationRunStepOutputBean> automationRunSteps;

    @XmlElement
    private Collection<TestRunHistoryOutputBean> testRunHistory;

    static {
    	userManager = ComponentAccessor.getUserManager();
    	userManager = ComponentAccessor.getUserManager();
    }
    /**
     * Resolves tester and executor up front so getTesterName and the other user-based getters can
     * use them without a further lookup.
     */
    public TestRunOutputBean(TestRun testRun) {
        this.testRun = testRun;
        getTester();
        getExecutor();
    }

    @XmlElement
    public Integer getID()
    {
        return testRun.getID();
    }

    @XmlElement
    public String getSummary()
    {
    	return StringEscapeUtils.escapeHtml(testRun.getSummary());
    }

    @XmlElement
    public String getStatus()
    {
        return testRun.getStatus();
    }

    public String getStatusKey()
    {
    	// When no enum matches, the raw status string is returned, so getLocalisedStatus then uses
    	// the raw status as its i18n key.
    	TestRunStatusEnum status = TestRunStatusEnum.getEnum(testRun.getStatus());
    	if(status != null) {
    		return status.getKey();
    	}
    	return getStatus();
    }

    public TestRunStatusEnum getStatusEnum() {
		return TestRunStatusEnum.getEnum(testRun.getStatus());
	}

    public String getLocalisedStatus()
    {
        return PluginUtil.getI18nText(getStatusKey());
    }

    @XmlElement
    public String getTesterName()
    {
    	// Prefers the resolved user's current username over the name stored on the run; the stored
    	// name is used only when the tester id finds no user.
    	if(tester != null) {
    		return tester.getUsername();
    	}
        return testRun.getTesterName();
    }

    @XmlElement
    public Long getTesterId()
    {
        return testRun.getTesterId();
    }

    public String getTesterDisplayName() {
    	if(StringUtils.isBlank(testerDisplayName) && tester != null) {
    		testerDisplayName = tester.getDisplayName();
    	}
    	return  testerDisplayName;
    }
    
    @XmlElement
    public String getComment() {
    	// The render context stays null when the test case issue cannot be found. renderAsText
    	// gives plain text, while getRenderedComment below uses render for HTML.
    	IssueRenderContext issueRenderContext = null;
    	Issue testCase = getTestCase();
    	if(testCase != null) {
    		issueRenderContext = testCase.getIssueRenderContext();
    	}
        return renderer.renderAsText(testRun.getComment(), issueRenderContext);
    }
    
    public String getRenderedComment() {
    	IssueRenderContext issueRenderContext = null;
    	Issue testCase = getTestCase();
    	if(testCase != null) {
    		issueRenderContext = testCase.getIssueRenderContext();
    	}
        return renderer.render(testRun.getComment(), issueRenderContext);
    }
    
    @XmlElement
    public String getCommentWiki()
    {
        return testRun.getComment();
    }

    public Issue getTestCase()
    {
        // A missing issue leaves the field null, so the lookup is repeated on every later call.
        if (testCase == null)
            testCase = issueManager.getIssueObject(testRun.getTcId());
        return testCase;
    }

    @XmlElement
    public String getTestCaseKey()
    {
    	Issue testCase = getTestCase();
    	if(testCase != null) {
            return testCase.getKey();
    	}
    	return null;
    }

    public TestCycleOutputBean getCycle()
    {
        if (cycle == null)
            cycle = new TestCycleOutputBean(testRun.getTestCycle());
        return cycle;
    }

    @XmlElement
    public String getLozenge()
    {
    	// Any status without a matching lozenge is shown as not tested; getResultColor falls back
    	// the same way.
    	StatusLozenge lozenge = StatusLozenge.getStatusLozenge(testRun.getStatus());
    	if(lozenge != null) {
    		return lozenge.getLozenge();
    	}
        return StatusLozenge.RUN_STATUS_NOTTESTED.getLozenge();
    }

    @XmlElement
    public String getResultColor()
    {
    	StatusLozenge lozenge = StatusLozenge.getStatusLozenge(testRun.getStatus());
    	if(lozenge != null) {
    		return lozenge.getColor();
    	}
        return StatusLozenge.RUN_STATUS_NOTTESTED.getColor();
    }

    public List<Issue> getDefects()
    {
        if (defects == null)
        {
        	// The set drops a bug linked twice to the run; the resulting list follows HashSet
        	// order, not link order.
        	Set<Issue> tmpSetForRemovingDuplicates = new HashSet<Issue>();

            TestRunBug[] testRunBugs = testRun.getTestRunBugs();
            if (testRunBugs != null) {
                JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
                ApplicationUser user = null;
                if(jiraAuthenticationContext != null) {
                    user = jiraAuthenticationContext.getLoggedInUser();
                }
                
                // The logged-in user wins; contextUser is used only when there is none.
                if(user == null) {
                	user = contextUser;
                }
                
                for (TestRunBug testRunBug : testRunBugs) {
                    Issue bug = issueManager.getIssueObject(testRunBug.getBugId());
                    
                    // A bug is kept only when the auth context exists, the issue still exists and
                    // the chosen user may view it, so unviewable or deleted bugs are dropped
                    // silently.
                    if(jiraAuthenticationContext != null && bug != null && permissionUtil.hasViewPermission(bug, user)) {
                    	tmpSetForRemovingDuplicates.add(bug);
                    }
                }
            }
            // Cached even when empty, so a contextUser set after this point has no effect.
            defects = new ArrayList<>(tmpSetForRemovingDuplicates);
        }
        return defects;
    }

    public String getDescription() {
        return testRun.getDescription();
    }

    /**
     * Counts every attachment, including those tied to a step that getAttachments leaves out.
     */
    public Integer getAttachmentCount(){
        TestRunAttachment[] tRunAttachments = testRun.getTestRunAttachments();
        if (tRunAttachments != null)
            return tRunAttachments.length;
        return 0;
    }
    /**
     * Sorts the history array with EntityComparator and takes the last element as the latest run.
     * For example, with three entries the one sorted last supplies execution time and executor id.
     * executedBy stays null if that user no longer exists.
     */
    private void setLastExecutionDetails()
    {
        TestRunHistory[] tRunHistory = testRun.getTestRunHistory();
        if (tRunHistory != null && tRunHistory.length > 0) {
            Arrays.sort(tRunHistory, new EntityComparator());
            TestRunHistory latestHistory = tRunHistory[tRunHistory.length-1];
            executionTime = latestHistory.getExecutionTime();
            executorId = latestHistory.getExecutorId();
            Optional<ApplicationUser> optExecutor = userManager.getUserById(latestHistory.getExecutorId());
            if (optExecutor.isPresent()){
                executedBy = optExecutor.get().getUsername();
            }
        }
    }
    
    public Timestamp getExecutionTime() {
        // With no history the field stays null, so each call repeats the history lookup;
        // getExecutedBy and getExecutorId behave the same way.
        if (executionTime == null)
            setLastExecutionDetails();
        return executionTime;
    }

    @XmlElement
    public Collection<TestRunAttachmentOutputBean> getAttachments()
    {
    	// Keeps only run-level attachments, those whose output bean has no test run step. The
    	// result is null when the run has no attachments, and an empty list when all of them
    	// belong to steps.
    	if(attachments == null) {
    		TestRunAttachment[] testRunAttachments = testRun.getTestRunAttachments();
    		if (testRunAttachments != null && testRunAttachments.length > 0) {
    			attachments = new ArrayList<>();
    			for (TestRunAttachment testRunAttachment : testRunAttachments) {
    				TestRunAttachmentOutputBean testRunAttachmentOutputBean = new TestRunAttachmentOutputBean(testRunAttachment);
    				if(testRunAttachmentOutputBean.getTestRunStep() == null) {
    					attachments.add(testRunAttachmentOutputBean);
    				}
    			}
    		}
    	}
    	return attachments;
    }

    
    @XmlElement
    public String getExecutedBy() {
        if (executedBy == null)
            setLastExecutionDetails();
        return executedBy;
    }

    @XmlElement
    public Long getExecutorId() {
        if (executorId == null)
            setLastExecutionDetails();
        return executorId;
    }

    @XmlElement
    public String getExecutedByDisplayName()
    {
        if (executedBy == null)
            setLastExecutionDetails();
        // Empty string when no executor is known. The username itself is returned when it no
        // longer resolves to a user.
        String executedByDisplayName = "";
        if(StringUtils.isNotBlank(executedBy)){
            ApplicationUser user = userManager.getUserByName(executedBy);
            executedByDisplayName = user != null ? user.getDisplayName() : executedBy;
        }
        return executedByDisplayName;

    }

    @XmlElement
    public String getExecutionTimeStamp()
    {
        Timestamp tempTimeStamp = getExecutionTime();
        if (tempTimeStamp != null) {
            // Produces ISO-style text with milliseconds and a numeric zone offset such as +0000. A
            // new formatter per call means no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return formatter.format(tempTimeStamp);
        }
        return null;
    }

    @XmlElement
    public List<IssueWrapperBean> getBugs()
    {
        // Null when nothing is linked, but an empty list when links exist and none are visible to
        // the user.
        if (testRun.getTestRunBugs() != null && testRun.getTestRunBugs().length > 0)
            return PluginUtil.getIssueWrapper(getDefects());
        else
            return null;
    }

    /**
     * Raw linked ids with no permission filter and no de-duplication, unlike getDefects.
     */
    public List<Long> getBugIds()
    {
        TestRunBug[] testRunBugs = testRun.getTestRunBugs();
        if (testRunBugs != null && testRunBugs.length > 0) {
            List<Long> bugIds = new ArrayList<>();
            for (TestRunBug testRunBug : testRunBugs) {
                bugIds.add(testRunBug.getBugId());
            }
            return bugIds;
        } else
            return null;
    }

    public Long getEffort()
    {
        return testRun.getEffort();
    }

    public Long getEstimate()
    {
        return testRun.getEstimate();
    }

    public String getEstimateAsString() {
        return PluginUtil.convertMinuteToPrettifiedText(testRun.getEstimate());
    }

    public String getEffortAsString() {
        return PluginUtil.convertMinuteToPrettifiedText(testRun.getEffort());
    }

    /**
     * Counts only viewable, de-duplicated defects, so it can be lower than the number of bug ids.
     */
    public int getDefectCount() {
        return getDefects().size();
    }

    @XmlElement
    public Integer getType()
    {
        return testRun.getType();
    }

    @JsonIgnore
    public boolean isManual() {
        // Compares the stored type code with the MANUAL value. JsonIgnore keeps this flag out of
        // the JSON output.
        return testRun.getType().equals(TestRunTypeEnum.MANUAL.getValue());
    }

    @XmlElement
    public Long getTestCaseId()
    {
        return testRun.getTcId();
    }

    @XmlElement
    public String getChangeInfo()
    {
        return testRun.getChangeInfo();
    }

    @XmlElement
    public Collection<TestRunStepOutputBean> getTestRunSteps()
    {
    	// Steps are sorted with EntityComparator and wrapped in TestRunStepDisplayBean, so their
    	// text comes out with parameter values substituted. The result stays null when the run has
    	// no steps.
    	if (this.testRunSteps == null) {
    		TestRunStep[] testRunSteps = testRun.getTestRunSteps();
    		if (testRunSteps != null && testRunSteps.length > 0) {
    			Arrays.sort(testRunSteps, new EntityComparator());
    			this.testRunSteps = new ArrayList<TestRunStepOutputBean>();
    			for (TestRunStep testRunStep : testRunSteps) {
    				TestRunStepOutputBean testRunStepOutputBean = new TestRunStepDisplayBean(testRunStep);
    				this.testRunSteps.add(testRunStepOutputBean);
    			}
    		}
    	}
    	
        return this.testRunSteps;
    }
    
    @XmlElement
    public Collection<AutomationRunStepOutputBean> getAutomationRunSteps()
    {
    	// Kept in entity order without sorting; null when there are none.
    	if(this.automationRunSteps == null) {
    		AutomationRunStep[] automationRunSteps = testRun.getAutomationRunSteps();
    		if (automationRunSteps != null && automationRunSteps.length > 0) {
    			this.automationRunSteps = new ArrayList<AutomationRunStepOutputBean>();
    			for (AutomationRunStep automationRunStep : automationRunSteps) {
    				AutomationRunStepOutputBean stepOutputBean = new AutomationRunStepOutputBean(automationRunStep);
    				this.automationRunSteps.add(stepOutputBean);
    			}
    		}
    	}

        return this.automationRunSteps;
    }

    @XmlElement
    public Collection<TestRunHistoryOutputBean> getTestRunHistory()
    {
    	if(this.testRunHistory == null) {
    		TestRunHistory[] testRunHistories = testRun.getTestRunHistory();
    		if (testRunHistories != null && testRunHistories.length > 0) {
    			this.testRunHistory = new ArrayList<TestRunHistoryOutputBean>();
    			for (TestRunHistory testRunHistory : testRunHistories) {
    				TestRunHistoryOutputBean testRunHistoryOutputBean = new TestRunHistoryOutputBean(testRunHistory);
    				this.testRunHistory.add(testRunHistoryOutputBean);
    			}
    			// Sorted by TestRunHistoryComparator and then reversed, so the output runs
    			// opposite to the comparator's order, unlike setLastExecutionDetails which uses
    			// EntityComparator.
    			Collections.sort((List<TestRunHistoryOutputBean>) this.testRunHistory, new TestRunHistoryComparator());
    			Collections.reverse((List<TestRunHistoryOutputBean>) this.testRunHistory);
    		}
    	}

        return this.testRunHistory;
    }

    @XmlElement
    public Collection<IssueWrapperBean> getTestRunBugs() {
        return getBugs();
    }

    @XmlElement
    public Collection<TestRunAttachmentOutputBean> getTestRunAttachments(){
        return getAttachments();
    }

    @XmlElement
    public Timestamp getExecutionOn()
    {
        // The run's own stored execution time, as opposed to the history-derived getExecutionTime.
        return testRun.getExecutionOn();
    }

    @XmlElement
    public String getExecutedByFromRun()
    {
        // Resolves the run's own executor id to a current username and falls back to the name
        // stored on the run.
        Optional<ApplicationUser> optExecutor = userManager.getUserById(testRun.getExecutorId());
        if (optExecutor.isPresent()){
            return optExecutor.get().getUsername();
        }
        return testRun.getExecutedBy();
    }

    @Override
    public boolean equals(Object other)
	{
		// Equality is by ID alone; instanceof also returns false for null.
		if (!(other instanceof TestRunOutputBean)) {
			return false;
		}
		TestRunOutputBean othr = (TestRunOutputBean)other;
		
        if(this.getID().intValue() == othr.getID().intValue()){
            return true;
        }
        return false;
	}
    @Override
    public int hashCode() {
        int result = 0;
        // Equal IDs always give equal hashes, consistent with equals. ID 57: number 57, result 5,
        // hash 37*5+57=242. For ID 0 or below, number is 1 and result 0, so the hash is the ID
        // itself.
        int number = this.getID() > 0 ? this.getID() : 1;
        result = number / 10;
        int temp = this.getID();
        result = 37 * result + temp;
        return result;
    }
    @Override
    public int compareTo(TestRunOutputBean other) {
        
            // Orders beans by ascending ID, matching equals.
            return this.getID().compareTo(other.getID());
       
    }

    /**
     * @return the contextUser
     */
    public ApplicationUser getContextUser() {
        return contextUser;
    }
    /**
     * @param contextUser the contextUser to set
     */
    public void setContextUser(ApplicationUser contextUser) {
        this.contextUser = contextUser;
    }
    
    public ApplicationUser getTester() {
    	if(tester == null) {
    		// The static manager is fetched again if it is null; the field is shared by all
    		// instances.
    		if(userManager == null) {
    			userManager = ComponentAccessor.getUserManager();
    		}
    		if(userManager != null) {
    			// If the tester id finds no user, tester stays null and the lookup is repeated on
    			// each call; getExecutor works the same way with the executor id.
    			Optional<ApplicationUser> optionalTester = userManager.getUserById(testRun.getTesterId());
    			if(optionalTester.isPresent()) {
    				tester = optionalTester.get(); 
    			}
    		}
    	}
    	return tester;
	}
    
    public ApplicationUser getExecutor() {
    	if(executor == null) {
    		if(userManager == null) {
    			userManager = ComponentAccessor.getUserManager();
    		}
    		if(userManager != null) {
    			Optional<ApplicationUser> optionalExecutor = userManager.getUserById(testRun.getExecutorId());
    			if(optionalExecutor.isPresent()) {
    				executor = optionalExecutor.get(); 
    			}
    		}
    	}
    	return executor;
	}

	public Collection<TestRunIterationOutputBean> getTestRunIterations() {
		// Returns an empty list rather than null when the run has no iterations, unlike the other
		// collection getters.
		if (iterations == null) {
			iterations = new ArrayList<>();
			TestRunIteration[] testRunIterations = testRun.getTestRunIterations();
			if (testRunIterations != null && testRunIterations.length > 0) {
				for(TestRunIteration testRunIteration : testRunIterations) {
					iterations.add(new TestRunIterationOutputBean(testRunIteration));
				}
			}
		}
		return iterations;
	}
   
}
