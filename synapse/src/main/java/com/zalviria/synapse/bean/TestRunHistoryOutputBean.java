/*
 * Presents a stored TestRunHistory record (activity, executor, execution time, run) through
 * XML-serialisable getters. The executor's Jira user is resolved through the UserManager and
 * cached. getExecutorName prefers the resolved user's username over the stored name. getStatusKey
 * maps an activity that names a TestRunStatusEnum to that enum's key.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.TestRunHistory;
import com.zalviria.synapse.enums.TestRunStatusEnum;

import java.sql.Timestamp;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
public class TestRunHistoryOutputBean {
    private TestRunHistory testRunHistory;
    private ApplicationUser executor;

    public TestRunHistoryOutputBean(TestRunHistory testRunHistory) {
        this.testRunHistory = testRunHistory;
        // Resolves the user eagerly so that getExecutorName can use the live username from the
        // first call.
        getExecutor();
    }

    @XmlElement
    public String getExecutorName() {
        if(executor != null) {
            return executor.getUsername();
        }

        String executorName = testRunHistory.getExecutorName();
        // Null, empty and whitespace-only stored names all serialise as "" rather than null.
        if(StringUtils.isBlank(executorName)) {
            return "";
        }
        return executorName;
    }

    @XmlElement
    public Long getExecutorId() {
        return testRunHistory.getExecutorId();
    }

    @XmlElement
    public Timestamp getExecutionTime() {
        return testRunHistory.getExecutionTime();
    }

    @XmlElement
    public String getActivityType() {
        return testRunHistory.getActivityType();
    }

    @XmlElement
    public String getActivity() {
        return testRunHistory.getActivity();
    }

    public String getStatusKey() {
        String status = getActivity();
        // A blank activity, or one that matches no status enum, is returned unchanged as the key.
        if(StringUtils.isNotBlank(status)) {
            TestRunStatusEnum statusEnum = TestRunStatusEnum.getEnum(status);
            if(statusEnum != null) {
                return statusEnum.getKey();
            }
        }
        return testRunHistory.getActivity();
    }

    @XmlElement
    public Integer getTestRunId() {
        return testRunHistory.getTestRun().getID();
    }

    public TestRunOutputBean getTestRun(){
        // A fresh wrapper is created on each call; it is not cached.
        return new TestRunOutputBean(testRunHistory.getTestRun());
    }

    @Override
    public String toString() {
        // Prints the stored executor name, not the resolved user's username.
        StringBuffer buff = new StringBuffer();
        buff.append("{activityType:")
                .append(testRunHistory.getActivityType()).append(",")
                .append("activity:")
                .append(testRunHistory.getActivity()).append(",")
                .append("executorName:")
                .append(testRunHistory.getExecutorName()).append(",")
                .append("executionTime:")
                .append(testRunHistory.getExecutionTime()).append(",")
                .append("testRunId:")
                .append(testRunHistory.getTestRun().getID()).append("}");
        return buff.toString();
    }

    public Integer getID() {
        return testRunHistory.getID();
    }

    public ApplicationUser getExecutor() {
        if (executor == null){
            // Looks the user up by the stored numeric executor id. If none is found, executor
            // stays null and the lookup repeats on every later call.
            final Optional<ApplicationUser> optExecutor = ComponentAccessor.getUserManager().getUserById(testRunHistory.getExecutorId());
            if (optExecutor.isPresent()){
                executor = optExecutor.get();
            }
        }
        return executor;
    }
}
