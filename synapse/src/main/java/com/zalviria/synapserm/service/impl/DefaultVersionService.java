/*
 * Serves requirement version history for a Jira issue by wrapping the version manager with input
 * checks and display formatting. Most entry points first reject a null issue id, or an id that
 * Jira cannot resolve to an issue, by throwing InvalidDataException. They then delegate to the
 * version manager. Listing and creating versions also fill in a creation date formatted for the
 * user, and listing attaches each version's baselines. isCurrentVersionLatest builds on
 * getVersions to compare against the issue's last update time.
 */
package com.zalviria.synapserm.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.manager.BaselineManager;
import com.zalviria.synapserm.manager.VersionManager;
import com.zalviria.synapserm.service.VersionService;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultVersionService implements VersionService {
    private static final Logger log = Logger.getLogger(DefaultVersionService.class);

    private VersionManager versionManager;
    private IssueManager issueManager;
    private final BaselineManager baselineManager;
    /**
     * Built once for the user logged in at construction; each use calls forLoggedInUser again so
     * output follows the user logged in at call time.
     */
    private DateTimeFormatter dateTimeFormatter;

    public DefaultVersionService(VersionManager versionManager, IssueManager issueManager, BaselineManager baselineManager, DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.baselineManager = baselineManager;
        this.dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
    }

    @Override
    public List<VersionBean> getVersions(Long issueId) throws InvalidDataException {
        log.debug("Get Versions - Issue id : " + issueId);
        if(issueId == null) {
            log.debug("Get Versions - Issue id : " + issueId + ". Throwing exception");
            throw new InvalidDataException();
        }
        // The issue is used only for this existence check, so an id with no matching issue is
        // rejected before any version lookup.
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        if(issue == null) {
            log.debug("Get Versions - Issue id : invalid" + issue + ". Throwing exception");
            throw new InvalidDataException();
        }
        List<VersionBean> versions = versionManager.getVersions(issueId);
        log.debug("Get Versions - versions : " + versions);
        if(versions != null && versions.size() > 0) {
            for(VersionBean versionBean : versions) {
                // Converts the stored creation time to a Date and renders it in the complete
                // date-time style for the current user.
                long milliseconds = versionBean.getCreatedDate().getTime();
                Date date = new Date(milliseconds);
                versionBean.setFormattedDate(dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(date));
                // Baselines are fetched one version at a time, so a list of n versions makes n
                // baseline lookups.
                Collection<BaselineOutputBean> baselines = baselineManager.getBaselineByVersion(versionBean.getId());
                versionBean.setBaselines(baselines);
                // Names are joined by prefixing each with a comma and space and then dropping the
                // first two characters: baselines A and B give ", A, B" and then "A, B". An empty
                // collection leaves the string empty, and a null collection leaves the bean's
                // baseline name unset.
                String baselineNames = "";
                if(baselines != null) {
                    for(BaselineOutputBean baseline : baselines) {
                        baselineNames = baselineNames + ", " + baseline.getName();
                    }
                    if(baselineNames.length() > 2) {
                        baselineNames = baselineNames.substring(2);
                    }
                    else {
                        baselineNames = "";
                    }
                    versionBean.setBaselineName(baselineNames);

                }
            }
        }
        return versions;
    }

    @Override
    public VersionBean createVersion(Long issueId, String notes) throws InvalidDataException {
        log.debug("Create Versions - Issue id : " + issueId + " and notes is " + notes);
        if(issueId == null) {
            log.debug("Create Versions - Issue id : " + issueId + ". Throwing exception");
            throw new InvalidDataException();
        }
        MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        if(issue == null) {
            log.debug("Create Versions - Issue id : invalid" + issue + ". Throwing exception");
            throw new InvalidDataException();
        }
        // Only the created bean's date is formatted here; unlike getVersions, no baselines are
        // attached.
        VersionBean createdVersion = versionManager.createVersion(issueId, notes);
        if(createdVersion != null) {
            long milliseconds = createdVersion.getCreatedDate().getTime();
            Date date = new Date(milliseconds);
            createdVersion.setFormattedDate(dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(date));
        }
        log.debug("Create Versions - created : " + createdVersion);
        return createdVersion;
    }

    @Override
    public List<VersionBean> getVersion(Long issueId, Integer versionNo) throws InvalidDataException {
        log.debug("Get Versions - Issue id : " + issueId);
        if(issueId == null) {
            log.debug("Get Versions - Issue id : " + issueId + ". Throwing exception");
            throw new InvalidDataException();
        }
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        if(issue == null) {
            log.debug("Get Versions - Issue id : invalid" + issue + ". Throwing exception");
            throw new InvalidDataException();
        }
        // Returned as the manager gives it, without the date formatting or baselines that
        // getVersions adds.
        List<VersionBean> versions = versionManager.getVersion(issueId, versionNo);
        log.debug("Get Versions - versions : " + versions);
        return versions;
    }

    @Override
    public VersionBean getVersion(Integer versionId) throws InvalidDataException {
        // Passes straight to the manager with no null or existence check on the id.
        return versionManager.getVersion(versionId);
    }

    @Override
    public boolean isCurrentVersionLatest(Long issueId) throws InvalidDataException {
        // Uses the injected issue manager; an unknown issue yields false rather than an exception.
        Issue requirement = issueManager.getIssueObject(issueId);
        if (requirement != null) {
            Timestamp updatedTime = requirement.getUpdated();
            List<VersionBean> versions = this.getVersions(issueId);
            if(versions != null && versions.size() > 0) {
                // Only the first version in the list is compared. The issue counts as current when
                // that version's recorded issue date equals the issue's updated timestamp to the
                // millisecond. An empty list falls through to false.
                VersionBean versionBean = versions.get(0);
                if(versionBean.getIssueDate().getTime() == updatedTime.getTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public VersionBean editNotes(Long issueId, String notes, Integer versionNo) throws InvalidDataException {
        log.debug("Edit notes - Issue id : " + issueId);
        if(issueId == null) {
            log.debug("Edit notes - Issue id : " + issueId + ". Throwing exception");
            throw new InvalidDataException();
        }
        Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        if(issue == null) {
            log.debug("Edit notes - Issue id : invalid" + issue + ". Throwing exception");
            throw new InvalidDataException();
        }
        // Returns the manager's bean as is, so its formatted date is not filled in here.
        VersionBean versions = versionManager.editNotes(issueId, notes, versionNo);
        log.debug("Edit notes" + versions);
        return versions;
    }
}
