/*
 * Serves the pages that show a stored version of an issue, edit a version's notes and compare two
 * versions. Request values such as issueId, versionNo, leftVersion and rightVersion arrive through
 * the setters, a do-method loads data through VersionService, and the results stay in fields that
 * the view reads back through the getters. doGetVersion rebuilds the issue as it stood at a
 * version's creation date and fills the details, people and date parameter maps from that rebuilt
 * issue. Service errors are logged at debug level and doShowVersion, doEditNotes and doGetVersion
 * still return SUCCESS, leaving the affected fields null or unchanged.
 */
package com.zalviria.synapserm.action;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.component.IssueConstantWebComponent;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.CompareVersionBean;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.helper.CompareVersionHelper;
import com.zalviria.synapserm.helper.SynapseDateBlockHelper;
import com.zalviria.synapserm.helper.SynapseDetailsBlockHelper;
import com.zalviria.synapserm.helper.SynapsePeopleBlockHelper;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.version.IssueVersion;
import com.zalviria.synapserm.version.SynapseIssueWrapper;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.Action;

public class VersionAction extends JiraWebActionSupport {

	private Long issueId;

	/**
	 * Serves as input and output: a request sets it to pick a version, and doShowVersion and
	 * doGetVersion overwrite it.
	 */
	private Integer versionNo;
    
	private IssueManager issueManager;

	private VersionService versionService;

	/**
	 * Filled only at the end of getParametersToRenderView, so it stays null when no version was
	 * found.
	 */
	private Issue versionIssue;
	
	private String versionDate;

	private Integer leftVersion;

	private Integer rightVersion;

	private CompareVersionBean compareVersionBean;

	private IssueConstantWebComponent issueConstantWebComponent = null;
	
	private TextUtils textUtils = null;

	private static final Logger log = Logger.getLogger(VersionAction.class);
	
	private FieldVisibilityManager fieldVisibility;

	private Map<String,Object> detailsBlockParameters = null;

	private Map<String,Object> peopleBlockParameters = null;
	
	private Map<String,Object> dateBlockParameters = null;

	private SearchLinkGenerator searchLinkGenerator;

	private LabelUtil labelUtil;

	private I18nHelper i18n;

	private FieldScreenRendererFactory fieldScreenRendererFactory;

	private PermissionManager permissionManager;
	
	private UserFormatManager userFormatManager;

	private AvatarService avatarService;

	private DateTimeFormatterFactory dateTimeFormatterFactory;

	private DateFieldFormat dateFieldFormat;

	private List<VersionBean> allVersions;
	
	private SynapseIssueWrapper synapseIssueWrapper;
	
	private String notesToEdit;
	
	private DateTimeFormatter dateTimeFormatter;

	/**
	 * Classpath location of the Velocity template for the compare view.
	 */
	public static String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";

	private static final long serialVersionUID = 1L;

	public VersionAction(IssueManager issueManager,
			VersionService versionService,
			FieldVisibilityManager fieldVisibilityManager,
			SearchLinkGenerator searchLinkGenerator,
			LabelUtil labelUtil,
			I18nHelper i18n,
			FieldScreenRendererFactory fieldScreenRendererFactory,
			PermissionManager permissionManager,
			UserFormatManager userFormatManager,
			AvatarService avatarService,
			DateFieldFormat dateFieldFormat,
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.issueManager = issueManager;
		this.versionService = versionService;
		this.issueConstantWebComponent = new IssueConstantWebComponent();
		this.textUtils = new TextUtils();
		this.fieldVisibility = fieldVisibilityManager;
		this.dateFieldFormat = dateFieldFormat;
		// The formatter is fixed for the user who is logged in when the action is built, in the
		// COMPLETE style.
		this.dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
		this.dateTimeFormatterFactory = dateTimeFormatterFactory; 
		this.searchLinkGenerator  = searchLinkGenerator;
		this.labelUtil = labelUtil;
		this.i18n = i18n;
		this.fieldScreenRendererFactory = fieldScreenRendererFactory;
		this.permissionManager = permissionManager;
		this.userFormatManager = userFormatManager;
		this.avatarService = avatarService;
	}

	public String doShowVersion() {
		try {
			List<VersionBean> versions = versionService.getVersions(issueId);
			log.debug("No of Versions for the issue " + issueId + " is " + (versions == null ? 0 : versions.size()));
			if(versions != null) {
				// Proposes the number of the next version: with 3 stored versions the page shows
				// 4. When the service returns null, versionNo keeps whatever the request set.
				versionNo = versions.size() + 1;
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
		}		
		return SUCCESS;
	}
	
	public String doEditNotes() {
		try {
			// getVersion returns a list, and only its first entry's notes are used; an empty list
			// leaves notesToEdit null.
			List<VersionBean> versions = versionService.getVersion(issueId,versionNo);
			log.debug("No of Versions for the issue " + issueId + " is " + (versions == null ? 0 : versions.size()));
			if(versions != null && versions.size() > 0) {
				notesToEdit = versions.get(0).getVersionNotes();
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
		}		
		return SUCCESS;
	}

	public String doGetVersion() {
		log.debug("Show version starts.........");
		Issue issue = issueManager.getIssueObject(issueId);
		// This local shadows the versionIssue field; the field is set later through
		// setVersionIssue inside getParametersToRenderView.
		MutableIssue versionIssue = null;
		log.debug("Preparing version " + versionNo + " for issue........." + issue);
		try {
			List<VersionBean> version = versionService.getVersion(issueId,versionNo);
			if(version != null && !version.isEmpty()) {
				IssueVersion issueVersion = new IssueVersion(issue,dateTimeFormatterFactory,dateFieldFormat);
				// The number and date are read back from the stored version, so the page shows
				// what was actually found rather than the raw request value.
				versionNo = version.get(0).getVersionNo();
				// Date.toLocaleString follows the server's default locale, not the user's
				// formatter.
				versionDate = version.get(0).getCreatedDate().toLocaleString();
				// The issue's state is rebuilt for the version's creation date; this local also
				// shadows the field, which is filled by the setter on the next line.
				SynapseIssueWrapper synapseIssueWrapper = issueVersion.getVersion(version.get(0).getCreatedDate());
				setSynapseIssueWrapper(synapseIssueWrapper);
				versionIssue = synapseIssueWrapper.getIssue();
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
		}	

		log.debug("Issue versioned successfully........" + versionNo);
		
		// When the version is missing or the service failed, no view parameters are built and all
		// the block maps stay null.
		if(versionIssue != null) {
			getParametersToRenderView(versionIssue);
		}
		
		return SUCCESS;
	}
	
	private void getParametersToRenderView(MutableIssue versionIssue) {
		Map<String, Object> detailsBlockParameters = new SynapseDetailsBlockHelper(
				fieldVisibility, searchLinkGenerator, labelUtil, dateTimeFormatterFactory, dateFieldFormat, i18n)
				.getDetailsBlockParameters(versionIssue);
		// The map is stored before setActionDependantDetailsFields adds to it; because the same
		// map object is kept, the environment entries still reach the view.
		setDetailsBlockParameters(detailsBlockParameters);

		setActionDependantDetailsFields(detailsBlockParameters,versionIssue);

		log.debug("detailsBlockParameters : " + detailsBlockParameters);

		SynapsePeopleBlockHelper peopleBlockHelper = new SynapsePeopleBlockHelper(
				permissionManager, issueManager, fieldVisibility, i18n);

		Map<String, Object> peopleDetailsParameters = peopleBlockHelper
				.getPeopleBlockParameters(versionIssue);

		log.debug("peopleDetailsParameters in action : "
				+ peopleDetailsParameters);

		setPeopleBlockParameters(peopleDetailsParameters);

		SynapseDateBlockHelper dateBlockHelper = new SynapseDateBlockHelper(
				permissionManager, issueManager, fieldVisibility, dateTimeFormatterFactory, dateFieldFormat, i18n);

		Map<String, Object> dateDetailsParameters = dateBlockHelper
				.getDateBlockParameters(versionIssue);

		setDateBlockParameters(dateDetailsParameters);

		// Set last, so the view sees versionIssue only after all three parameter maps are ready.
		setVersionIssue(versionIssue);
	}

	private void setActionDependantDetailsFields(Map<String, Object> detailsBlockParameters,Issue issue) {
		// Environment entries are added only when the field is visible for this issue and has
		// non-blank text; otherwise the keys are absent from the map.
		if(!fieldVisibility.isFieldHidden("environment", issue) && StringUtils.isNotBlank(issue.getEnvironment())) {
			// Passes this action as the rendering context that getViewHtml needs.
			detailsBlockParameters.put("renderedEnvironmentHtml",getRenderedEnvironmentFieldValue(issue,this));
			detailsBlockParameters.put("environment", issue.getEnvironment());
		}		
		log.debug("DetailsBlockParameters view parameters has been set........");
	}
	
	public String getAssigneeDisplayHtml(Issue issue)
    {
        // A null issue renders as an empty string instead of reaching the user format lookup.
        if (issue == null)
        {
            return "";
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("avatarURL",getAvatarURL(issue.getAssignee()));
        // Supplies the text the user format shows when the assignee key does not resolve to a
        // user, which is the unassigned case.
        parameters.put("defaultFullName", i18n.getText("common.status.unassigned"));

        return userFormatManager.formatUserkey(issue.getAssigneeId(), "avatarFullNameHover", "issue_summary_assignee",parameters);
    }

    public String getReporterDisplayHtml(Issue issue)
    {
        if (issue == null)
        {
            return "";
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("avatarURL",getAvatarURL(issue.getReporter()));

        return userFormatManager.formatUserkey(issue.getReporterId(), "avatarFullNameHover", "issue_summary_reporter",parameters);
    }
    
    private String getAvatarURL(ApplicationUser user) 
    { 
        // The avatar is resolved as seen by the currently logged-in user, who is passed as the
        // viewer, for the given user at normal size.
        return avatarService.getAvatarURL(ComponentAccessor.getJiraAuthenticationContext().getUser(),user, Avatar.Size.NORMAL).toString(); 
    }
    
    private String getRenderedEnvironmentFieldValue(Issue issue, Action action)
    {
        OrderableField environmentField = ComponentAccessor.getFieldManager().getOrderableField("environment");
        // Uses the view-issue screen layout so the environment renders with the field's configured
        // renderer.
        FieldScreenRenderer renderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.VIEW_ISSUE_OPERATION);
        FieldLayoutItem fieldLayoutItem = renderer.getFieldScreenRenderLayoutItem(environmentField).getFieldLayoutItem();

        return environmentField.getViewHtml(fieldLayoutItem,action,issue);
    }
    
	/**
	 * Renders the description HTML the same way the environment is rendered, with this action as
	 * the context.
	 */
	public String getRenderedDescriptionFieldValue(Issue issue)
    {
        OrderableField descField = ComponentAccessor.getFieldManager().getOrderableField("description");
        FieldScreenRenderer renderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.VIEW_ISSUE_OPERATION);
        FieldLayoutItem fieldLayoutItem = renderer.getFieldScreenRenderLayoutItem(descField).getFieldLayoutItem();

        return descField.getViewHtml(fieldLayoutItem,this,issue);
    }

	public String doCompareVersion() {
		// Loads the full version list before the check, so the page can offer the version choices
		// even when the request is rejected.
		setAllVersions();
		if(leftVersion != null && rightVersion != null) {
			CompareVersionHelper compareVersionHelper = new CompareVersionHelper(versionService, dateFieldFormat, dateTimeFormatterFactory, fieldVisibility, 
					searchLinkGenerator, labelUtil, i18n, permissionManager);
			// The same issueId is passed for both sides, so two versions of one issue are
			// compared.
			CompareVersionBean compareVersionBean = compareVersionHelper.getCompareVersion(issueId,issueId,leftVersion,rightVersion);
			setCompareVersionBean(compareVersionBean);
			return SUCCESS;
		}
		// Reached when either side is missing; the localized message is shown and ERROR selects
		// the error view.
		addErrorMessage(i18n.getText("synapserm.compare.version.error.message"));
		return ERROR;
	}

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

	public Integer getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(Integer versionNo) {
		this.versionNo = versionNo;
	}
	
	public VersionService getVersionService() {
		return versionService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public Issue getVersionIssue() {
		return versionIssue;
	}

	public void setVersionIssue(Issue versionIssue) {
		this.versionIssue = versionIssue;
	}

	public String getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	public Integer getLeftVersion() {
		return leftVersion;
	}

	public void setLeftVersion(Integer leftVersion) {
		this.leftVersion = leftVersion;
	}

	public Integer getRightVersion() {
		return rightVersion;
	}

	public void setRightVersion(Integer rightVersion) {
		this.rightVersion = rightVersion;
	}

	public CompareVersionBean getCompareVersionBean() {
		return compareVersionBean;
	}

	public void setCompareVersionBean(CompareVersionBean compareVersionBean) {
		this.compareVersionBean = compareVersionBean;
	}
	
	public IssueConstantWebComponent getIssueConstantWebComponent() {
		return issueConstantWebComponent;
	}
	
	public TextUtils getTextUtils() {
		return textUtils;
	}
	
	public FieldVisibilityManager getFieldVisibility() {
		return fieldVisibility;
	}
	
	public Map<String, Object> getDetailsBlockParameters() {
		return detailsBlockParameters;
	}

	public void setDetailsBlockParameters(
			Map<String, Object> detailsBlockParameters) {
		this.detailsBlockParameters = detailsBlockParameters;
	}

	public SearchLinkGenerator getSearchLinkGenerator() {
		return searchLinkGenerator;
	}

	public I18nHelper getI18n() {
		return i18n;
	}

	public Map<String, Object> getPeopleBlockParameters() {
		return peopleBlockParameters;
	}

	public void setPeopleBlockParameters(
			Map<String, Object> peopleBlockParameters) {
		this.peopleBlockParameters = peopleBlockParameters;
	}

	public Map<String, Object> getDateBlockParameters() {
		return dateBlockParameters;
	}

	public void setDateBlockParameters(Map<String, Object> dateBlockParameters) {
		this.dateBlockParameters = dateBlockParameters;
	}

	public List<VersionBean> getAllVersions() {
		return allVersions;
	}

	/**
	 * Takes no argument, so it is not a bean property setter; it reloads the list from the service
	 * and sets allVersions to null when the service throws.
	 */
	public void setAllVersions() {
		List<VersionBean> versionBeans = null;
		try {
			versionBeans = versionService.getVersions(issueId);
		} catch (InvalidDataException e1) {
			log.debug(e1.getMessage(), e1);
		}
		this.allVersions = versionBeans;
	}
	
	public SynapseIssueWrapper getSynapseIssueWrapper() {
		return synapseIssueWrapper;
	}

	public void setSynapseIssueWrapper(SynapseIssueWrapper synapseIssueWrapper) {
		this.synapseIssueWrapper = synapseIssueWrapper;
	}

	public Issue getIssueForKey(String key) {
		// Resolves by the issue's current key, as used by templates that render issue keys.
		return issueManager.getIssueByCurrentKey(key);
	}
	
	public String getStringKeys(String rawKeys) {
		if(rawKeys != null && rawKeys.trim().length() > 0) {
			// Drops the first and last characters and then every space, for example "[AB-1, AB-2]"
			// becomes "AB-1,AB-2"; null or blank input gives an empty string.
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		}
		return "";
	}

	public String getNotesToEdit() {
		return notesToEdit;
	}

	public DateTimeFormatter getDateTimeFormatter() {
		return dateTimeFormatter;
	}

	public void setDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
		this.dateTimeFormatter = dateTimeFormatter;
	}
}
