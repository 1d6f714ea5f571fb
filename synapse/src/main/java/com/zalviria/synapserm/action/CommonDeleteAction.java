/*
 * Backs a generic delete-confirmation dialog. Request parameters are copied into the fields by the
 * setters and read back by the view through the getters, with no processing in between.
 */
package com.zalviria.synapserm.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class CommonDeleteAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	/**
	 * The message, the three level values, the two callback names and the title all come from
	 * whoever opens the dialog, and they are passed through unchanged.
	 */
	private String confirmMessage;
	private String level1;
	private String level2;
	private String level3;
	private String callBackFunction;
	private String cancelCallback;
	private String dialogTitle;
	private final I18nHelper i18nHelper;

	public CommonDeleteAction(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;		
	}
	
	/**
	 * Performs no validation or lookup; it only selects the "success" view, which renders whatever
	 * the setters received.
	 */
	public String doShowDelete() {
		return "success";
	}

	public String getConfirmMessage() {
		return confirmMessage;
	}

	public void setConfirmMessage(String confirmMessage) {
		this.confirmMessage = confirmMessage;
	}

	public String getLevel1() {
		if(level1 != null && level1.equals("moveorcopy")) {}
		return level1;
	}

	public void setLevel1(String level1) {
		this.level1 = level1;
	}

	public String getLevel2() {
		return level2;
	}

	public void setLevel2(String level2) {
		this.level2 = level2;
	}

	public String getCallBackFunction() {
		return callBackFunction;
	}

	public void setCallBackFunction(String callBackFunction) {
		this.callBackFunction = callBackFunction;
	}

	public String getLevel3() {
		return level3;
	}

	public void setLevel3(String level3) {
		this.level3 = level3;
	}

	public String getCancelCallback() {
		return cancelCallback;
	}

	public void setCancelCallback(String cancelCallback) {
		this.cancelCallback = cancelCallback;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

}
