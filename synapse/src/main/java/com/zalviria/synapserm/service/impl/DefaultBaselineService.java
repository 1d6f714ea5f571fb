/*
 * Implements BaselineService by combining BaselineManager persistence calls with issue lookups and
 * version snapshots. Creating a baseline resolves or creates its group, stores the baseline, then
 * pins a version of each given issue as an item; each item is stored, given an approval with one
 * approver, and updated to reference that approval. Reads turn stored items into display beans by
 * rebuilding each issue as of its version's creation date. Deletion removes items before the
 * baseline itself, and an unknown project yields null from getBaselines but an
 * InvalidDataException from getBaselineByName and getGroupByName.
 */
package com.zalviria.synapserm.service.impl;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.ApprovalInputBean;
import com.zalviria.synapserm.bean.ApprovalOutputBean;
import com.zalviria.synapserm.bean.ApproverInputBean;
import com.zalviria.synapserm.bean.ApproverOutputBean;
import com.zalviria.synapserm.bean.BaselineDisplayBean;
import com.zalviria.synapserm.bean.BaselineInputBean;
import com.zalviria.synapserm.bean.BaselineItemDisplayBean;
import com.zalviria.synapserm.bean.BaselineItemInputBean;
import com.zalviria.synapserm.bean.BaselineItemOutputBean;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.GroupInputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.bean.OrderBean;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.bean.VersionDisplayBean;
import com.zalviria.synapserm.manager.BaselineManager;
import com.zalviria.synapserm.service.BaselineService;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.util.PluginUtil;
import com.zalviria.synapserm.version.IssueVersion;
import com.zalviria.synapserm.version.SynapseIssueWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultBaselineService implements BaselineService {

    /**
     * Every collaborator is injected through the constructor and kept in a final field.
     */
    private final BaselineManager baselineManager;
    private final VersionService   versionService;
    private final IssueManager     issueManager;
    private final ProjectManager   projectManager;
    /**
     * Supplies the version note text and the localized error messages.
     */
    private final I18nHelper i18nHelper;
    /**
     * The two date formatting dependencies are used only when handing them to IssueVersion to
     * rebuild a versioned issue.
     */
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final DateFieldFormat          dateFieldFormat;

    /**
     * Only stores the collaborators; no manager or issue calls happen until a service method runs.
     */
    public DefaultBaselineService(BaselineManager baselineManager, VersionService  versionService,
                                  IssueManager issueManager, ProjectManager projectManager,
                                  I18nHelper i18nHelper, DateTimeFormatterFactory dateTimeFormatterFactory,
                                  DateFieldFormat dateFieldFormat) {
        this.baselineManager          = baselineManager;
        this.versionService           = versionService;
        this.issueManager             = issueManager;
        this.projectManager           = projectManager;
        this.i18nHelper               = i18nHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.dateFieldFormat          = dateFieldFormat;
        
    }

    @Override
    public BaselineOutputBean addBaseline(String baselineName, Long projectId, String description,String groupName, Long userId, Collection<String> issueKeys) throws InvalidDataException {
    	// groupName, baselineName and description must be non-null because each is trimmed, and a
    	// null one throws NullPointerException. Calls with 'Release ' and with 'Release' both pass
    	// the name 'Release' to the manager, and the group is created with the same user when the
    	// lookup finds none.
    	GroupOutputBean groupOutputBean = baselineManager.getGroupByName(groupName.trim(), projectId);
    	if(groupOutputBean == null) {
    		GroupInputBean groupInputBean = new GroupInputBean();
    		groupInputBean.setGroupName(groupName.trim());
    		groupInputBean.setProjectId(projectId);
    		groupInputBean.setUserId(userId);
    		groupOutputBean = baselineManager.addGroup(groupInputBean);
    	}
    	
        BaselineInputBean baselineInputBean = new BaselineInputBean();
        baselineInputBean.setName(baselineName.trim());
        baselineInputBean.setDescription(description.trim());
        baselineInputBean.setProject(projectId);
        baselineInputBean.setGroupId(groupOutputBean.getId());
        // New baselines start active and record the same user as both creator and last updater.
        baselineInputBean.setActive(true);
        baselineInputBean.setCreatedUser(userId);
        baselineInputBean.setUpdatedUser(userId);
        BaselineOutputBean baselineOutputBean = baselineManager.addBaseline(baselineInputBean);
        
        // A null or empty key collection yields a baseline with no items.
        if (issueKeys != null && issueKeys.size() > 0) {
            for (String issueKey : issueKeys) {
                // Keys that resolve to no issue are skipped, so one bad key does not fail the
                // whole call.
                Issue issue = issueManager.getIssueByCurrentKey(issueKey);
            	if (issue != null) {
            		// When isCurrentVersionLatest reports false, a new version is created with the
            		// localized note. When it reports true, the first element of getVersions is
            		// used instead, and an issue with no versions then gets no item.
            		boolean isLatestVersion = versionService.isCurrentVersionLatest(issue.getId());
                    VersionBean versionBean = null;
            		if(!isLatestVersion) { 
            			versionBean = versionService.createVersion(issue.getId(), i18nHelper.getText("synapserm.web.panel.baseline.version.notes"));
            			versionBean.setBaselineName(baselineOutputBean.getName());
            			versionBean.setBaselineId(baselineOutputBean.getId());
            		}
            		else {
            			List<VersionBean> versions = versionService.getVersions(issue.getId());
                        if(versions!=null && versions.size()>0) {
                        	versionBean = versions.get(0);
                        }
            		}
            		if (versionBean != null) {
            			// Each auto-added item is approved by the creating user with the fixed
            			// comment 'Auto approval'.
            			addBaselineItem(baselineOutputBean.getId(), versionBean.getId(), userId,"Auto approval");
            		}
            	}
            }
        }
        
        return baselineOutputBean;
    }

    @Override
    public BaselineOutputBean getBaseline(Integer id) throws InvalidDataException {
        return baselineManager.getBaseline(id);
    }

    @Override
    public BaselineOutputBean editBaseline(Integer id, String baselineName, String description, Long userId) throws InvalidDataException {
        // Unlike addBaseline, the name and description are passed untrimmed, and the bean sets no
        // project, group or active flag.
        BaselineInputBean baselineInputBean = new BaselineInputBean();
        baselineInputBean.setId(id);
        baselineInputBean.setName(baselineName);
        baselineInputBean.setDescription(description);
        baselineInputBean.setUpdatedUser(userId);
        return baselineManager.editBaseline(baselineInputBean);
    }

    @Override
    public boolean deleteBaseline(Integer baselineId) throws InvalidDataException {

        // Items are deleted one by one before the baseline, so no item remains pointing at the
        // removed baseline. This method does not delete the approvals or approvers attached to
        // those items.
        Collection<BaselineItemOutputBean> baselineItemOutputBeans = baselineManager.getBaselineItems(baselineId);
        if(baselineItemOutputBeans!=null && baselineItemOutputBeans.size()>0){
            for(BaselineItemOutputBean baselineItemOutputBean: baselineItemOutputBeans){
                baselineManager.deleteBaselineItem(baselineItemOutputBean.getId());
            }
        }

        return baselineManager.deleteBaseline(baselineId);
    }

    @Override
    public BaselineItemOutputBean addBaselineItem(Integer baseline, Integer versionId, Long userId, String comment) throws InvalidDataException {
        // Makes four manager writes in order: create the active item, create an approval for it,
        // add the given user and comment as approver of that approval, then update the item with
        // the approval id. Each step needs the id produced by the step before it, so the order
        // cannot change.
        BaselineItemInputBean baselineItemInputBean = new BaselineItemInputBean();
        baselineItemInputBean.setBaseline(baseline);
        baselineItemInputBean.setVersion(versionId);
        baselineItemInputBean.setActive(true);
        BaselineItemOutputBean baselineItemOutputBean = baselineManager.addBaselineItem(baselineItemInputBean);
        ApprovalInputBean ApprovalInputBean = new ApprovalInputBean();
        ApprovalInputBean.setItemId(baselineItemOutputBean.getId());
        ApprovalOutputBean approvalOutputBean = baselineManager.addApproval(ApprovalInputBean);
        ApproverInputBean approverInputBean=new ApproverInputBean();
        approverInputBean.setApproval(approvalOutputBean.getId());
        approverInputBean.setComment(comment);
        approverInputBean.setUserId(userId);
        baselineManager.addApprover(approverInputBean);
        // A fresh bean holding only the item id and the approval id is used for the update, not
        // the bean that created the item.
        BaselineItemInputBean baselineItemInputBean1 = new BaselineItemInputBean();
        baselineItemInputBean1.setId(baselineItemOutputBean.getId());
        baselineItemInputBean1.setApproval(approvalOutputBean.getId());
        // The update returns the item as stored, with its approval id.
        return baselineManager.updateBaselineItem(baselineItemInputBean1);
    }

    @Override
    public BaselineItemOutputBean getBaselineItem(Integer baselineItemId) throws InvalidDataException {
        return baselineManager.getBaselineItem(baselineItemId);
    }

    @Override
    public Collection<BaselineItemOutputBean> getBaselineItems(Integer baseline) throws InvalidDataException {
        return baselineManager.getBaselineItems(baseline);
    }

    @Override
    public ApprovalOutputBean addApproval(Integer itemId, Long userId,String comment) throws InvalidDataException {
        // Creates the same approval and approver pair as addBaselineItem, but does not call
        // updateBaselineItem afterwards.
        ApprovalInputBean approvalInputBean = new ApprovalInputBean();
        approvalInputBean.setItemId(itemId);
        ApprovalOutputBean approvalOutputBean = baselineManager.addApproval(approvalInputBean);
        ApproverInputBean approverInputBean=new ApproverInputBean();
        approverInputBean.setApproval(approvalOutputBean.getId());
        approverInputBean.setComment(comment);
        approverInputBean.setUserId(userId);
        baselineManager.addApprover(approverInputBean);
        return approvalOutputBean;
    }

    @Override
    public ApprovalOutputBean getApproval(Integer approvalId) throws InvalidDataException {
        return baselineManager.getApproval(approvalId);
    }

    @Override
    public Collection<ApproverOutputBean> getApprovers(Integer approvalId) throws InvalidDataException {
        return baselineManager.getApprovers(approvalId);
    }

    @Override
    public Collection<BaselineDisplayBean> getBaselines(Long projectId, Collection<OrderBean> orderByList) throws InvalidDataException {
        // Resolves the id to a key and delegates to the key overload, which looks the project up
        // again; an unknown id returns null.
        Project project = projectManager.getProjectObj(projectId);
        if(project != null) {
        	return getBaselines(project.getKey(), orderByList);
        }
        return null;
    }

	@Override
	public Collection<BaselineDisplayBean> getBaselines(String projectKey, Collection<OrderBean> orderByList) throws InvalidDataException {
		// A blank key, an unknown key or a null result from the manager each return null. An empty
		// list comes back only when the manager returns an empty collection.
		if(StringUtils.isNotBlank(projectKey)) {
			Project project = projectManager.getProjectByCurrentKey(projectKey);
			if(project == null) {
				return null;
			}
			List<BaselineDisplayBean> baselineDisplayBeans = new ArrayList<>();
			Collection<BaselineOutputBean> baselineOutputBeans = baselineManager.getBaselines(project.getId(), orderByList);
			if(baselineOutputBeans!=null){
				for(BaselineOutputBean baselineOutputBean : baselineOutputBeans){
					BaselineDisplayBean baselineDisplayBean = new BaselineDisplayBean(baselineOutputBean);
					// Each baseline triggers its own getGroup call, so ten baselines mean ten
					// extra lookups.
					GroupOutputBean group = baselineManager.getGroup(baselineOutputBean.getGroup());
					baselineDisplayBean.setGroup(group);
					baselineDisplayBeans.add(baselineDisplayBean);
				}
				return baselineDisplayBeans;
			}
		}
		return null;
	}

    @Override
    public Collection<BaselineItemDisplayBean> getBaselineDetails(Integer baselineId) throws InvalidDataException {
        // Returns null, not an empty collection, when the baseline has no items. Items whose issue
        // no longer exists are dropped, so the result can be shorter than the item count.
        Collection<BaselineItemOutputBean> baselineItemOutputBeans = baselineManager.getBaselineItems(baselineId);
        if (baselineItemOutputBeans!=null && baselineItemOutputBeans.size()>0) {
            Collection<BaselineItemDisplayBean> baselieItemDisplayBeans = new ArrayList<BaselineItemDisplayBean>();
            for(BaselineItemOutputBean baselineItemOutputBean: baselineItemOutputBeans) {
                    VersionBean versionBean = versionService.getVersion(baselineItemOutputBean.getVersion());
                    Issue req = issueManager.getIssueObject(versionBean.getIssueId());
                    if(req!=null){
                        // getVersionedIssue loads the issue again by the same id, so each kept
                        // item costs two issue lookups.
                        VersionDisplayBean versionDisplayBean = getVersionedIssue(versionBean);
                        BaselineItemDisplayBean baselineItemDisplayBean = new BaselineItemDisplayBean(baselineItemOutputBean, versionDisplayBean, req);
                        baselineItemDisplayBean.setPluginKey(PluginUtil.getPluginKey());
                        baselieItemDisplayBeans.add(baselineItemDisplayBean);
                    }
            }
            return baselieItemDisplayBeans;
        }
        return null;
    }

    // Rebuilds the issue as it was when the version was created
    private VersionDisplayBean getVersionedIssue(VersionBean versionBean) {
        // A null version yields null. getBaselineDetails never reaches this branch because it has
        // already read the version's issue id.
        if(versionBean!=null){
            Issue issue = issueManager.getIssueObject(versionBean.getIssueId());
            VersionDisplayBean versionDisplayBean = new VersionDisplayBean(versionBean);
            IssueVersion issueVersion = new IssueVersion(issue, dateTimeFormatterFactory, dateFieldFormat);
            // The snapshot is taken at the version's created date, and its MutableIssue is what
            // the display bean carries next to the version data.
            SynapseIssueWrapper synapseIssueWrapper = issueVersion.getVersion(versionBean.getCreatedDate());
            MutableIssue versionedIssue = synapseIssueWrapper.getIssue();
            versionDisplayBean.setVersionedIssue(versionedIssue);
            return versionDisplayBean;
        }
        return null;
    }

	@Override
	public BaselineOutputBean getBaselineByName(String groupName,String baselineName, String projectKey) throws InvalidDataException {
		// Uses getProjectObjByKey, where getBaselines and getGroupByName use
		// getProjectByCurrentKey. An unknown key throws with the key in the message instead of
		// returning null.
		Project project = projectManager.getProjectObjByKey(projectKey);
		if(project == null) {
			throw new InvalidDataException(i18nHelper.getText("synapserm.group.error.message.project.invalid.key", projectKey));
		}
		return baselineManager.getBaselineByName(groupName, baselineName, project.getId());
	}

	@Override
	public GroupOutputBean updateGroup(Integer id, String group) throws InvalidDataException {
		// Existence is checked first so that a missing group raises a localized error before
		// updateGroup is reached; the new name is passed as given, untrimmed.
		GroupOutputBean groupOutputBean = baselineManager.getGroup(id);
		if(groupOutputBean == null) {
			throw new InvalidDataException(i18nHelper.getText("synapserm.group.error.message.group.invalid"));
		}
		return baselineManager.updateGroup(id,group);
	}

	@Override
	public GroupOutputBean getGroupByName(String group, String projectKey) throws InvalidDataException{
		// An unknown project key throws; for a known project the group name goes to the manager
		// untrimmed, unlike in addBaseline.
		Project project = projectManager.getProjectByCurrentKey(projectKey);
		if(project!=null) {
			return baselineManager.getGroupByName(group,project.getId());
		}
		throw new InvalidDataException(i18nHelper.getText("synapserm.group.error.message.project.invalid.key", projectKey));
	}

}
