/*
 * Rebuilds a Jira issue as it stood at an earlier moment by undoing, newest first, every change
 * recorded in its history since then. getVersion drives the work: it starts from the current
 * values and sends each change item to a handler by kind. Synapse relation fields are undone on
 * lists in a SynapseFields holder, attachments on a list of file names, other custom fields
 * through a processor chosen by field type, and built-in fields directly on the issue object. The
 * three results go back together in a SynapseIssueWrapper.
 */
package com.zalviria.synapserm.version;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessor;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessorFactory;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to one issue, and getVersion writes the earlier values into that same
 * issue object, so they stay on the object after the call returns.
 */
public class IssueVersion {

    private static final Logger log = Logger.getLogger(IssueVersion.class);
    /**
     * Passed into the CustomFieldValueProcessorFactory that setCustomFields builds, so custom
     * field processors get the same formatting setup.
     */
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    /**
     * Parses resolution dates in setResolutionDate and is also handed to the custom field
     * processor factory.
     */
    private DateFieldFormat dateFieldFormat;
    /**
     * The issue to roll back; getVersion casts it to MutableIssue, so it must be one.
     */
    private Issue issue;
    /**
     * Formatter bound to the logged-in user, resolved once in the constructor.
     */
    private final DateTimeFormatter dateTimeFormater;

    /**
     * The user-specific formatter is resolved here from the factory, so it reflects whoever is
     * logged in when the object is built.
     */
    public IssueVersion(Issue issue, DateTimeFormatterFactory dateTimeFormatterFactory, DateFieldFormat dateFieldFormat) {
        this.issue = issue;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.dateFieldFormat = dateFieldFormat;
        this.dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser();
    }

    /**
     * This method returns SynapseIssueWrapper which contains the issue with
     * synapse fields as they were at the given date, by rolling back the
     * changes recorded in the change history since then
     *
     * @param date the point in time of the requested version
     * @return the issue, its synapse fields and attachment names at that date
     */
    public SynapseIssueWrapper getVersion(Timestamp date) {
        log.debug("Issue getting versioned for the date : " + date);

        SynapseIssueWrapper issueWrapper = new SynapseIssueWrapper();
        /*
		 * It will return the synapse fields like child requirement, parent
		 * requirement, test cases in case if the change in issue has changes on
		 * synapse fields it wont be captured the value to the synapse fields
		 * are set below
         */
        SynapseFields synapseFields = new SynapseFields(issue);
        /*
		 * It will return the mutable issue from wrapper if the change history
		 * list is empty the issue with latest version will be returned
         */
        MutableIssue mutissue = (MutableIssue) issue;

        // Only changes recorded since this instant are undone; everything earlier is already part
        // of the wanted state.
        Date sinceDate = getDate(date);

        // Getting the change histories since the requested date
        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistoriesSince(issue, sinceDate);

        /*
		 * Reset child, parent requirements and test cases to what are they in
		 * the latest version
         */
        List<String> latestTestCases = synapseFields.getTestCases(issue);
        // The parent and child lists are read from the current issue in the same way as the test
        // cases.
        List<String> latestChildReq = synapseFields.getChildRequirements(issue);
        List<String> latestParentReq = synapseFields.getParentRequirements(issue);
        log.debug("latestTestCases " + latestTestCases);
        // The lists are stored back into the holder because setSynapseFields edits them through
        // the no-argument getters, so the undo steps act on these exact lists.
        synapseFields.setTestCases(latestTestCases);
        synapseFields.setChildRequirements(latestChildReq);
        synapseFields.setParentRequirements(latestParentReq);

        // Getting the current attachment names
        AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
        // The name list starts as the current attachments; setAttachments then drops names added
        // since the date and puts back names deleted since, so it ends as the names at that date.
        List<Attachment> issueattachments = attachmentManager.getAttachments(issue);

        List<String> attachments = new ArrayList<>();
        for (Attachment attach : issueattachments) {
            attachments.add(attach.getFilename());
        }
        // Each change item is undone by writing its "from" value onto the issue. When a field
        // changed several times since the date, the result is the "from" value of the item handled
        // last, so the histories are handled newest first (the later id first within one instant),
        // whatever order the change history manager returns them in. All edits go into the same
        // object that was passed to the constructor.
        changeHistories = new ArrayList<>(changeHistories);
        // reversed() flips the whole chain, so both time and id run descending: histories at times
        // 10, 20, 20 with ids 5, 7, 6 are handled as (20,7), (20,6), (10,5).
        changeHistories.sort(Comparator.comparing(ChangeHistory::getTimePerformed).thenComparing(ChangeHistory::getId).reversed());
        for (ChangeHistory changeHistory : changeHistories) {
            // Items within one history are undone in the order the history lists them.
            List<ChangeItemBean> itemBeans = changeHistory.getChangeItemBeans();
            for (ChangeItemBean itemBean : itemBeans) {
                log.debug("Field  in issue version : " + itemBean.getField());
                log.debug("Created date in issue version : " + itemBean.getCreated());
                log.debug("getFieldType : " + itemBean.getFieldType());
                // Custom items split two ways: the six Synapse relation names below are undone on
                // the SynapseFields lists, and every other custom field goes through a
                // type-specific processor.
                if (itemBean.getFieldType().equals("custom")) {
                    if (!itemBean.getField().equals("Add Test Cases")
                            && !itemBean.getField().equals("Remove Test Cases")
                            && !itemBean.getField().equals("Add Parent Requirement")
                            && !itemBean.getField().equals("Add Child Requirement")
                            && !itemBean.getField().equals("Remove Parent Requirement")
                            && !itemBean.getField().equals("Remove Child Requirement")) {
                        setCustomFields(mutissue, itemBean);
                    } else {
                        synapseFields = setSynapseFields(synapseFields, itemBean);
                    }
                } else if (itemBean.getField().equalsIgnoreCase("Attachment")) { //Set Attachments
                    setAttachments(mutissue, itemBean, attachments);
                } else { // Set Jira fields
                    // Everything else goes to setJiraFields, which leaves the issue alone for
                    // field names it does not handle.
                    setJiraFields(mutissue, itemBean);
                }
            }

        }
        //Attachments
        issueWrapper.setAttachments(attachments);
        // The wrapper holds the constructor's issue object, now carrying the earlier values.
        issueWrapper.setIssue(mutissue);
        issueWrapper.setSynapseFields(synapseFields);

        return issueWrapper;
    }

    /**
     * Undoes one Synapse relation change; the related item is in the to-string. An "Add" item is
     * undone by removing that item and a "Remove" item by adding it back. For example, with test
     * cases [A, B], an "Add Test Cases" item to B leaves [A]. List.remove drops only the first
     * equal entry, add appends even if the entry is already there, and an unmatched field name
     * changes nothing. Returns the same holder it received.
     */
    private SynapseFields setSynapseFields(SynapseFields synapseFields, ChangeItemBean itemBean) {
        if (itemBean.getField().equals("Add Test Cases")) {
            String toString = itemBean.getToString();
            synapseFields.getTestCases().remove(toString);
        } else if (itemBean.getField().equals("Remove Test Cases")) {
            String toString = itemBean.getToString();
            synapseFields.getTestCases().add(toString);
        } else if (itemBean.getField().equals("Add Parent Requirement")) {
            String toString = itemBean.getToString();
            synapseFields.getParentRequirements().remove(toString);
        } else if (itemBean.getField().equals("Add Child Requirement")) {
            String toString = itemBean.getToString();
            synapseFields.getChildRequirements().remove(toString);
        } else if (itemBean.getField().equals("Remove Parent Requirement")) {
            String toString = itemBean.getToString();
            synapseFields.getParentRequirements().add(toString);
        } else if (itemBean.getField().equals("Remove Child Requirement")) {
            String toString = itemBean.getToString();
            synapseFields.getChildRequirements().add(toString);
        }
        return synapseFields;
    }

    /**
     * Finds the custom field by its display name and uses the first match when several share that
     * name. If no field has the name, or no processor exists for its type, the value on the issue
     * stays as it is.
     */
    private void setCustomFields(MutableIssue mutissue, ChangeItemBean itemBean) {
        log.debug("Processing the custom field to set in the version : " + itemBean.getField());
        log.debug("Custom field value from change history bean : " + itemBean.getFromString());
        Collection<CustomField> customFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectsByName(itemBean.getField());
        List<CustomField> listFields = (List<CustomField>) customFields;
        // A fresh factory is built on every call, with the same formatter factory and date format
        // the instance holds.
        CustomFieldValueProcessorFactory customFieldValueProcessorFactory = new CustomFieldValueProcessorFactory(dateTimeFormatterFactory, dateFieldFormat);
        if (listFields != null && listFields.size() > 0) {
            String customFieldTypeKey = listFields.get(0).getCustomFieldType().getKey();
            log.debug("customFieldTypeKey before index spilting : " + customFieldTypeKey);
            // Only the part after the last colon picks the processor: a key "plugin.key:textfield"
            // becomes "textfield", and a key without a colon is used whole.
            if (customFieldTypeKey.lastIndexOf(':') != -1) {
                int index = customFieldTypeKey.lastIndexOf(':') + 1;
                customFieldTypeKey = customFieldTypeKey.substring(index);
            }
            CustomFieldValueProcessor customFieldValueProcessor = customFieldValueProcessorFactory.getCustomFieldValueProcessor(customFieldTypeKey);
            if (customFieldValueProcessor != null) {
                //In the below line of code from string of Change History is set a custom fields value, it sets the value for customfield with appropriate data type
                customFieldValueProcessor.setCustomFieldValue(itemBean, listFields.get(0), mutissue);
                log.debug("The custom field has been set with the value " + mutissue.getCustomFieldValue(listFields.get(0)) + " for the field " + itemBean.getField());
            }
        }
    }

    /**
     * Dispatches on the field id of a built-in field and mostly writes the item's from-string, the
     * value before the change. Summary, priority, Fix Version, Version, environment, security,
     * issuetype, duedate and resolutiondate must match exactly; description, assignee, reporter,
     * component, status, resolution and labels ignore case.
     */
    private void setJiraFields(MutableIssue mutissue, ChangeItemBean itemBean) {
        log.debug("Processing the Jira field to set in the version : " + itemBean.getField());
        if ("summary".equals(itemBean.getField())) {
            mutissue.setSummary(itemBean.getFromString());
        } else if ("description".equalsIgnoreCase(itemBean.getField())) {
            mutissue.setDescription(itemBean.getFromString());
        } else if ("assignee".equalsIgnoreCase(itemBean.getField())) {
            // Assignee and reporter both come from a user search on the from-string; a blank value
            // or no hit gives null, so the field ends up empty.
            ApplicationUser user = setAssignee(itemBean.getFromString());
            mutissue.setAssignee(user);
        } else if ("reporter".equalsIgnoreCase(itemBean.getField())) {
            ApplicationUser user = setAssignee(itemBean.getFromString());
            mutissue.setReporter(user);
        } else if ("component".equalsIgnoreCase(itemBean.getField())) {
            // The component collection comes back edited from the issue's current one and is then
            // set on the issue.
            Collection<ProjectComponent> components = setComponent(itemBean, mutissue);
            mutissue.setComponent(components);
        } else if ("priority".equals(itemBean.getField())) {
            // A blank or unknown priority name yields null, which is then set as the issue's
            // priority.
            Priority priority = setPriority(itemBean.getFromString(), mutissue);
            mutissue.setPriority(priority);
        } else if ("Fix Version".equals(itemBean.getField())) {
            setFixedVersion(mutissue, itemBean);
        } else if ("Version".equals(itemBean.getField())) {
            setAffectedVersion(mutissue, itemBean);
        } else if ("environment".equals(itemBean.getField())) {
            setEnvironment(mutissue, itemBean.getFromString());
        } else if ("security".equals(itemBean.getField())) {
            // security level changes are not rolled back
        } else if ("status".equalsIgnoreCase(itemBean.getField())) {
            setStatus(mutissue, itemBean.getFromString());
        } else if ("resolution".equalsIgnoreCase(itemBean.getField())) {
            setResolution(mutissue, itemBean.getFromString());
        } else if ("issuetype".equals(itemBean.getField())) {
            setIssueType(mutissue, itemBean.getFromString());
        } else if ("duedate".equals(itemBean.getField())) {
            setDueDate(mutissue, itemBean.getFromString());
        } else if ("resolutiondate".equals(itemBean.getField())) {
            setResolutionDate(mutissue, itemBean.getFromString());
        } else if ("labels".equalsIgnoreCase(itemBean.getField())) {
            setLabels(mutissue, itemBean);
        }
    }

    /**
     * An item with blank from id and non-blank to id means the attachment was added after the
     * date, so its name, the to-string, is removed. An item with a from-string and no to-string
     * means it was deleted, so its name is appended again. Other combinations leave the list
     * alone. With names [a.txt, b.png], undoing the add of b.png leaves [a.txt]; remove drops only
     * the first equal name.
     */
    private void setAttachments(MutableIssue mutissue, ChangeItemBean itemBean, List<String> attachments) {
        AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
        //setting the attachments

        if (StringUtils.isBlank(itemBean.getFrom()) && StringUtils.isNotBlank(itemBean.getTo())) {
            //If the From value is blank and To has some value it will be removed from the attachments
            if (attachments != null && attachments.size() > 0) {
                attachments.remove(itemBean.getToString());
            }
        }

        if (StringUtils.isNotBlank(itemBean.getFromString()) && StringUtils.isBlank(itemBean.getToString())) {
            if (attachments != null) {
                attachments.add(itemBean.getFromString());
            }
        }
    }

    /**
     * Replaces the issue's labels with those named in the space-separated from-string. Only Label
     * objects already on the issue can be kept: with labels {alpha, beta, gamma} and from-string
     * "alpha beta", the result is {alpha, beta}, and a token with no matching label on the issue
     * is dropped. A blank from-string leaves the issue with no labels. Returns the same issue
     * object.
     */
    public MutableIssue setLabels(MutableIssue issueObject, ChangeItemBean itemBean) {
        log.debug("Jira Label field to set : " + itemBean);
        LabelManager labelManager = ComponentAccessor.getComponent(LabelManager.class);
        List<Label> labelstoSet = new ArrayList<Label>();
        Set<Label> labels = issueObject.getLabels();
        log.debug("labels from getlables: " + labels);

        if (StringUtils.isNotBlank(itemBean.getFromString())) {
            StringTokenizer st = new StringTokenizer(itemBean.getFromString(), " ");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // The labels are read again from the issue for every token; all labels whose text
                // equals the token are kept.
                for (Label label : issueObject.getLabels()) {
                    if (label.getLabel().equals(token)) {
                        labelstoSet.add(label);
                    }
                }
            }
            issueObject.setLabels(new HashSet<Label>(labelstoSet));
        } else {
            issueObject.setLabels(new HashSet<Label>(labelstoSet));
        }
        log.debug("Jira Label field has set in Issue object Successfully!");
        return issueObject;
    }

    /**
     * Parses the from-string with the date picker parser of the shared date field format; a null
     * from-string clears the resolution date.
     */
    private void setResolutionDate(MutableIssue mutissue, String fromString) {
        if (fromString != null) {
            Date date = dateFieldFormat.parseDatePicker(fromString);
            Timestamp timeStampDate = new Timestamp(date.getTime());
            mutissue.setResolutionDate(timeStampDate);
        } else {
            mutissue.setResolutionDate(null);
        }
    }

    /**
     * Parses the from-string with the fixed pattern below. A null value clears the due date, and
     * so does a parse failure, which also returns early so no half-built date is set.
     */
    private void setDueDate(MutableIssue mutissue, String fromString) {
        log.debug("Due date to set : " + fromString);
        // The format is created per call because SimpleDateFormat keeps mutable state and must not
        // be shared across threads.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
        if (fromString != null) {
            Date date = null;
            try {
                date = inputFormat.parse(fromString);
            } catch (ParseException e) {
                mutissue.setDueDate(null);
                e.printStackTrace();
                return;
            }
            Timestamp timeStampDate = new Timestamp(date.getTime());
            mutissue.setDueDate(timeStampDate);
        } else {
            mutissue.setDueDate(null);
        }
    }

    /**
     * Sets the issue type whose name equals the from-string; if several match, the last one wins,
     * and with no match the type stays unchanged.
     */
    private void setIssueType(MutableIssue mutissue, String fromString) {
        Collection<IssueType> issueTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        for (IssueType issueType : issueTypes) {
            if (issueType.getName().equals(fromString)) {
                mutissue.setIssueType(issueType);
            }
        }
    }

    /**
     * Sets both the status object and the status to the first and any later statuses whose name
     * equals the given text, so the last match wins. A blank name or no match leaves the status
     * unchanged. Returns the same issue.
     */
    public MutableIssue setStatus(MutableIssue issueObject, String status) {
        log.debug("Jira Status field to set : " + status);
        if (StringUtils.isNotBlank(status)) {
            Collection<Status> statuses = ComponentAccessor.getConstantsManager().getStatuses();
            for (Status statusObj : statuses) {
                if (statusObj.getName().equals(status)) {
                    issueObject.setStatusObject(statusObj);
                    issueObject.setStatus(statusObj);
                }
            }
        }
        log.debug("Jira Status field has set in Issue object Successfully!");
        return issueObject;
    }

    /**
     * A non-blank name is looked up among all resolutions, with the last match winning and no
     * match leaving the resolution as it is. A blank name clears both resolution setters, which
     * restores an issue that had no resolution at the date.
     */
    public MutableIssue setResolution(MutableIssue issueObject, String resolution) {
        log.debug("Jira Resolution field to set : " + resolution);
        if (StringUtils.isNotBlank(resolution)) {
            Collection<Resolution> resolutions = ComponentAccessor.getConstantsManager().getResolutions();
            for (Resolution resolutionObj : resolutions) {
                if (resolutionObj.getName().equals(resolution)) {
                    issueObject.setResolutionObject(resolutionObj);
                    issueObject.setResolution(resolutionObj);
                }
            }
        } else {
            issueObject.setResolutionObject(null);
            issueObject.setResolution(null);
        }
        log.debug("Jira Resolution field has set in Issue object Successfully!");
        return issueObject;
    }

    /**
     * Writes the given environment text only when it is not blank; a blank value leaves the
     * current environment in place.
     */
    public MutableIssue setEnvironment(MutableIssue issueObject, String environment) {
        log.debug("Jira Environment field to set : " + environment);
        if (StringUtils.isNotBlank(environment)) {
            issueObject.setEnvironment(environment);
        }
        return issueObject;
    }

    /**
     * Undoes one change to the fix versions. A to-string without a from-string means versions were
     * added after the date, so they are removed. A from-string without a to-string means versions
     * were removed, so they are added back. When both or neither are set, nothing changes. Returns
     * the same issue.
     */
    public MutableIssue setFixedVersion(MutableIssue issueObject, ChangeItemBean itemBean) {
        log.debug("Jira Fix Version field to set : " + itemBean);
        if (StringUtils.isNotBlank(itemBean.getToString()) && StringUtils.isBlank(itemBean.getFromString())) {
            //ChangeItemBean has: 'to-value not null and from value null'  all to-string token versions (after comma) will be removed from the issue's fix versions
            Collection<Version> fixVersionCollectionIssue = issueObject.getFixVersions();
            // The text is split on commas without trimming, so "1.0, 2.0" gives the tokens "1.0"
            // and " 2.0", and each token must equal a version name exactly.
            StringTokenizer st = new StringTokenizer(itemBean.getToString(), ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(token);
                for (Version fixedVersion : versionCollection) {
                    // Versions with the same name in other projects are skipped, so only the
                    // issue's own project versions are touched.
                    if (fixedVersion.getName().equals(token) && fixedVersion.getProjectId().equals(issueObject.getProjectId())) {
                        fixVersionCollectionIssue.remove(fixedVersion);
                    }
                }
            }
            // The collection taken from the issue is edited and then set back, so the issue's
            // version list reflects the removals.
            issueObject.setFixVersions(fixVersionCollectionIssue);
        }
        if (StringUtils.isNotBlank(itemBean.getFromString()) && StringUtils.isBlank(itemBean.getToString())) {
            //part 2 :  if from is nonnull token versions will add to this collection.
            Collection<Version> fixVersionCollectionIssue = issueObject.getFixVersions();
            StringTokenizer st = new StringTokenizer(itemBean.getFromString(), ",");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(token);
                for (Version fixedVersion : versionCollection) {
                    if (fixedVersion.getName().equals(token) && fixedVersion.getProjectId().equals(issueObject.getProjectId())) {
                        fixVersionCollectionIssue.add(fixedVersion);
                    }
                }
            }
            issueObject.setFixVersions(fixVersionCollectionIssue);
        }

        log.debug("Jira Fix version field has set in Issue object Successfully!");
        return issueObject;
    }

    /**
     * Applies the same add and remove undo rules as setFixedVersion to the affected versions, the
     * field the history records as "Version", again matching tokens by exact name within the
     * issue's project.
     */
    public MutableIssue setAffectedVersion(MutableIssue issueObject, ChangeItemBean itemBean) {
        log.debug("Jira AffectedVersion field to set : " + itemBean);

        log.debug("Jira AffectedVersion getToString : " + itemBean.getToString());
        log.debug("Jira AffectedVersion getFromString : " + itemBean.getFromString());

        if (StringUtils.isNotBlank(itemBean.getToString()) && StringUtils.isBlank(itemBean.getFromString())) {
            Collection<Version> affectedVersionCollectionIssue = issueObject.getAffectedVersions();
            StringTokenizer st = new StringTokenizer(itemBean.getToString(), ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(token);
                for (Version affectedVersion : versionCollection) {
                    if (affectedVersion.getName().equals(token) && affectedVersion.getProjectId().equals(issueObject.getProjectId())) {
                        affectedVersionCollectionIssue.remove(affectedVersion);
                    }
                }
            }
            issueObject.setAffectedVersions(affectedVersionCollectionIssue);
        }
        if (StringUtils.isNotBlank(itemBean.getFromString()) && StringUtils.isBlank(itemBean.getToString())) {
            //part 2 :  if from is nonnull tokenversions will add to this collection.
            Collection<Version> affectedVersionCollectionIssue = issueObject.getAffectedVersions();
            StringTokenizer st = new StringTokenizer(itemBean.getFromString(), ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(token);
                for (Version affectedVersion : versionCollection) {
                    if (affectedVersion.getName().equals(token) && affectedVersion.getProjectId().equals(issueObject.getProjectId())) {
                        affectedVersionCollectionIssue.add(affectedVersion);
                    }
                }
            }
            issueObject.setAffectedVersions(affectedVersionCollectionIssue);
        }
        log.debug("Jira Affected version field has set in Issue object Successfully!");
        return issueObject;
    }

    /**
     * Returns the priority whose name equals the given text, taking the first in the manager's
     * order; it returns null for blank text or an unknown name. The issue parameter is not read.
     */
    public Priority setPriority(String priority, MutableIssue issueObject) {
        if (StringUtils.isNotBlank(priority)) {
            Collection<Priority> priorities = ComponentAccessor.getConstantsManager().getPriorities();
            for (Priority priorityObj : priorities) {
                if (priorityObj.getName().equals(priority)) {
                    return priorityObj;
                }
            }
        }
        return null;
    }

    /**
     * Works like the version handlers but matches names against the components of the issue's
     * project. Components named in a to-only item are taken off, and those in a from-only item are
     * put back. It edits the issue's current component collection and returns it in every case,
     * unchanged when neither pattern applies.
     */
    private Collection<ProjectComponent> setComponent(ChangeItemBean itemBean, MutableIssue mutissue) {
        Collection<ProjectComponent> projectComponentCollection = mutissue.getProjectObject().getComponents();
        Collection<ProjectComponent> issueComponentCollection = mutissue.getComponents();
        List<String> reqComp = new ArrayList<String>();
        log.debug("issuecom : " + issueComponentCollection.toString());
        log.debug("component to string : " + itemBean.getToString());
        log.debug("component from string : " + itemBean.getFromString());
        if (StringUtils.isNotBlank(itemBean.getToString()) && StringUtils.isBlank(itemBean.getFromString())) {
            //part 1:  all to-value if from null then all token to-value will remove from component
            StringTokenizer st = new StringTokenizer(itemBean.getToString(), ",");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                for (ProjectComponent comp : projectComponentCollection) {
                    log.debug("token : " + token + " comp " + comp.getName());
                    if (comp.getName().equals(token) && comp.getProjectId().equals(mutissue.getProjectId())) {
                        log.debug("removing itemBean.toString() : " + itemBean.getToString());
                        issueComponentCollection.remove(comp);
                    }
                }
            }
            return issueComponentCollection;
        } else if (StringUtils.isNotBlank(itemBean.getFromString()) && StringUtils.isBlank(itemBean.getToString())) {
            //part 2 :  if from is nonnull tokencomponents will add to this component.
            StringTokenizer st = new StringTokenizer(itemBean.getFromString(), ",");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                for (ProjectComponent comp : projectComponentCollection) {
                    if (comp.getName().equals(token) && comp.getProjectId().equals(mutissue.getProjectId())) {
                        log.debug("adding itemBean.FromString() : " + itemBean.getFromString());
                        issueComponentCollection.add(comp);
                    }
                }
            }
            return issueComponentCollection;
        }
        return issueComponentCollection;
    }

    /**
     * Looks the name up with a user search run in the logged-in user's context and takes the first
     * user returned; a blank name or empty result gives null.
     */
    private ApplicationUser setAssignee(String assignee) {
        if (StringUtils.isNotBlank(assignee)) {
            //setting the assignee
            UserSearchService userService = ComponentAccessor.getComponent(UserSearchService.class);
            JiraServiceContext context = new JiraServiceContextImpl(ComponentAccessor
                    .getJiraAuthenticationContext().getLoggedInUser());
            List<ApplicationUser> assigneeAppUserList = userService.findUsers(context, assignee);
            if (assigneeAppUserList != null && assigneeAppUserList.size() > 0) {
                return assigneeAppUserList.get(0);
            }
        }
        return null;
    }

    /**
     * Keeps the same millisecond value, turning the timestamp into the Date the history query
     * takes; the timestamp must not be null.
     */
    private Date getDate(Timestamp date) {
        return new Date(date.getTime());
    }
}
