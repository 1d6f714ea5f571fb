package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * This class is dummy action and is used for dialogs
 *
 */
public class CommonAction extends JiraWebActionSupport {

	/** The SERIAL VERSION UID */
	private static final long serialVersionUID = 1L;
	
	/** The confirmation message */
	private String confirmMessage;
	
	/** The level 1 data */
	private String level1;
	
	/** The level 2 data */
	private String level2;
	
	/** The level 3 data */
	private String level3;
	
	/** The callback function */
	private String callBackFunction;
	
	/** The cancel callback */
	private String cancelCallback;
	
	/** The dialog title */
	private String dialogTitle;
	
	/** The progress hint message */
	private String progressHint;
	
	/** The progress bar type */
	private String progressBarType;
	
	/** The module name */
	private String moduleName;
	
	/** The filter category */
	private String filterCategory;
	
	/** The component type */
	private String componentType;
		
	/** The i18n helper */
	private final I18nHelper i18nHelper;
	
	/**
	 * Constructor
	 * 
	 * @param i18nHelper {@link I18nHelper}
	 */
	public CommonAction(final I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}
	
	/**
	 * This method presents confirmation dialog box for the users
	 * 
	 * @return success -The result status
	 */
	public String doShowDelete() {
		return "success";
	}
	
	/**
	 * This method presents a progress bar dialog box
	 * 
	 * @return success -The result status
	 */
	public String doShowProgressBar() {
		return "success";
	}

	/**
	 * This method presents a dialog box with a title
	 * 
	 * @return success -The result status
	 */
	public String doShowSaveAsDialog() {
		// componentType is appended after a space. If it was never set, string concatenation
		// renders it as the word null.
		this.dialogTitle = i18nHelper.getText("synapse.filter.save.title.name") + " " + this.componentType;
		return "success";
	}
	
	/**
	 * This method presents a dialog box with a title
	 * 
	 * @return success -The result status
	 */
	public String doShowEditSaveAsDialog() {
		// The edit dialog uses the bare title without a component type.
		this.dialogTitle = i18nHelper.getText("synapse.filter.save.title.name");
		return "success";
	}

	/**
	 * Return the confirmation message
	 * 
	 * @return String
	 */
	public String getConfirmMessage() {
		return confirmMessage;
	}

	/**
	 * Setting the confirmation message 
	 * 
	 * @param confirmMessage
	 */
	public void setConfirmMessage(final String confirmMessage) {
		this.confirmMessage = confirmMessage;
	}
	
	/**
	 * returns the data
	 * 
	 * @return String
	 */
	public String getLevel1() {
		// Rewrites "moveorcopy" to "moveorcopy:<user key>" on the first read. The rewritten value
		// is stored in the field, so later reads no longer match and the key is appended only
		// once. A logged-in user is required, since its key is read without a null check.
		if (level1 != null && level1.equals("moveorcopy")) {
			/** Setting the Logged-In user key */
			ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext ().getLoggedInUser();
			level1 = "moveorcopy:" + applicationUser.getKey();
		}
		return level1;
	}
	
	/**
	 * set the data
	 * 
	 * @param level1
	 */
	public void setLevel1(final String level1) {
		this.level1 = level1;
	}
	
	/**
	 * returns the data
	 * 
	 * @return String
	 */
	public String getLevel2() {
		return level2;
	}
	
	/**
	 * set the data
	 * 
	 * @param level2
	 */
	public void setLevel2(final String level2) {
		this.level2 = level2;
	}
	
	/**
	 * return the callback
	 * @return String
	 */
	public String getCallBackFunction() {
		return callBackFunction;
	}
	
	/**
	 * set the callback
	 * 
	 * @param callBackFunction
	 */
	public void setCallBackFunction(final String callBackFunction) {
		this.callBackFunction = callBackFunction;
	}

	/**
	 * return the data
	 * 
	 * @return String
	 */
	public String getLevel3() {
		return level3;
	}

	/**
	 * set the data
	 * 
	 * @param level3
	 */
	public void setLevel3(final String level3) {
		this.level3 = level3;
	}

	/**
	 * returns the cancel callback function
	 * 
	 * @return String
	 */
	public String getCancelCallback() {
		return cancelCallback;
	}

	/**
	 * sets the cancel callback function
	 * 
	 * @param cancelCallback
	 */
	public void setCancelCallback(final String cancelCallback) {
		this.cancelCallback = cancelCallback;
	}

	/**
	 * returns the dialog title
	 * 
	 * @return String
	 */
	public String getDialogTitle() {
		return dialogTitle;
	}

	/**
	 * sets the dialog title
	 * 
	 * @param dialogTitle
	 */
	public void setDialogTitle(final String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * returns the progress hint message
	 * 
	 * @return String
	 */
	public String getProgressHint() {
		return progressHint;
	}

	/**
	 * sets the progress hint message
	 * 
	 * @param progressHint
	 */
	public void setProgressHint(final String progressHint) {
		this.progressHint = progressHint;
	}
	
	/**
	 * returns the progress bar type
	 * 
	 * @return String
	 */
	public String getProgressBarType() {
		return progressBarType;
	}

	/**
	 * sets the progress bar type
	 * 
	 * @param progressBarType
	 */
	public void setProgressBarType(final String progressBarType) {
		this.progressBarType = progressBarType;
	}

	/**
	 * returns the module name
	 * 
	 * @return String
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * sets the module name
	 * 
	 * @param moduleName
	 */
	public void setModuleName(final String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * returns the component type
	 * 
	 * @return String
	 */
	public String getComponentType() {
		return this.componentType;
	}

	/**
	 * sets the component type
	 * 
	 * @param componentType
	 */
	public void setComponentType(final String componentType) {
		this.componentType = componentType;
	}

	/**
	 * returns the filter category
	 * 
	 * @return String
	 */
	public String getFilterCategory() {
		return this.filterCategory;
	}

	/**
	 * sets the filter category
	 * 
	 * @param filterCategory
	 */
	public void setFilterCategory(final String filterCategory) {
		this.filterCategory = filterCategory;
	}
	
}
