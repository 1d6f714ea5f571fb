/*
 * Handles the Jira web requests that add, edit, delete, move through workflow and clone test
 * cycles belonging to a test plan issue. Request parameters reach the fields through the setters,
 * and each do method reads those fields and calls TestCycleService. Failures are collected with
 * addErrorMessage. A later invalidInput check turns any collected error into ERROR; otherwise the
 * action finishes on the page of the test plan issue found through tpId. One date pattern is used
 * both to parse the form's date text and to format stored times for the edit form.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.CycleCloneOptions;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestCycleService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TestCycleAction extends JiraWebActionSupport {

	private static final long serialVersionUID = -2752544296303258846L;
	
	private static final Logger log = Logger.getLogger(TestCycleAction.class);
	
	private final TestCycleService testcycleService;
	private final IssueManager issueManager;
	private final I18nHelper i18n;
	
	/**
	 * Form state for one request: filled by the setters before a do method runs, and read back by
	 * the views through the getters.
	 */
	private Integer cycleId;
	private Long tpId;
	private String cycleName;
	private String cycleEnv;
	private String cycleBuild;
	private String cycleAction;
	private String cloneResult;
	private String cloneComment;
	private String source;
	private String plannedStartDate;
	private String plannedEndDate;
	/**
	 * The pattern "MM/dd/yyyy" is shared by parsing in doCreate and doUpdate and by formatting in
	 * doEdit, so a date shown in the edit form parses back unchanged when it is submitted.
	 */
	private DateFormat dateFormat;

	/**
	 * The service, issue manager and i18n helper are supplied from outside through the
	 * constructor; the action never creates them itself.
	 */
	public TestCycleAction(TestCycleService testcycleService, IssueManager issueManager, I18nHelper i18n) {
		this.testcycleService = testcycleService;
		this.issueManager = issueManager;
		this.i18n = i18n;
		this.dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	} 
	
	/**
	 * Showing the screen for adding a Test Cycle. 
	 * 
	 */
	public String doAdd(){
		
		log.debug("Adding a new Test Cycle!");
		return SUCCESS;
	}

	/**
	 * Creating a new TestCycle from the Screen.
	 * 
	 * 
	 */
	public String doCreate(){
		
		if (log.isDebugEnabled()) {
			log.debug("Creating a new Test Cycle!");
			log.debug("Parameters Received!" + "\nCycle Name :" + cycleName + "\nEnvironment:" + cycleEnv + "\nBuild:" + cycleBuild 
					+ "\nPlanned Start Date:" + plannedStartDate + "\nPlanned End Date:" + plannedEndDate );
		}
		try{
			
			Date startDate = null;
			Date endDate = null;
			
			// A null or blank field leaves the date null, meaning no planned date. Text that fails
			// to parse adds the parser's message as an error and also leaves the date null.
			// SimpleDateFormat parses leniently by default, so a month of 13 rolls into January of
			// the next year instead of failing.
			if(plannedStartDate != null && !plannedStartDate.trim().isEmpty()){
				try {
					startDate = this.dateFormat.parse(plannedStartDate);
				} catch (ParseException ex) {
					log.debug(ex.getMessage(), ex);
					addErrorMessage(ex.getMessage());
				}
			}
			if(plannedEndDate != null && !plannedEndDate.trim().isEmpty()){
				try {
					endDate = this.dateFormat.parse(plannedEndDate);
				} catch (ParseException ex) {
					log.debug(ex.getMessage(), ex);
					addErrorMessage(ex.getMessage());
				}
			}
			
			// Stops before the service call if either date failed to parse, so a cycle is never
			// saved with one date silently dropped.
			if(invalidInput()){
				return ERROR;
			}
			testcycleService.addCycle(tpId, cycleName, cycleEnv, cycleBuild , startDate , endDate);
			
		}catch(InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error") 
					+ i18n.getText("servererror.action.testcycle.add.failed"));
		}
		
		// Checked again because the catch blocks above may have added errors after the first
		// check.
		if(invalidInput()){
			return ERROR;		
		}
		
		// With tpId null, or no issue found for it, the key is empty and the target becomes just
		// "/browse/".
		return returnComplete("/browse/" + getTestPlanIssueKey());
		
	}
	
	/**
	 * Loading the TestCycle details into the edit Screen.
	 * 
	 * 
	 */
	public String doEdit(){
		
		// Always returns SUCCESS, even when loading fails, so the edit form still opens and shows
		// the error messages. A date missing on the stored cycle leaves its field as it was.
		log.debug("Editing the test cycle :" + cycleId);
		try{
			TestCycleOutputBean cycleBean = testcycleService.getCycle(cycleId);
			cycleName = cycleBean.getName();
			cycleEnv = cycleBean.getEnvironment();
			cycleBuild = cycleBean.getBuild();
			if(cycleBean.getPlannedStartTime() != null){
				plannedStartDate = this.dateFormat.format(cycleBean.getPlannedStartTime());
			}
			if(cycleBean.getPlannedEndTime() != null){
				plannedEndDate = this.dateFormat.format(cycleBean.getPlannedEndTime());
			}
			
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
								+ i18n.getText("servererror.action.testcycle.get.failed"));
		}
		
		return SUCCESS;
		
	}
	
	/**
	 * Update the Cycle details from the Screen.
	 * 
	 * 
	 */
	public String doUpdate(){
		
		log.debug("Updating the test cycle :" + cycleId);
		try{
			Date startDate = null;
			Date endDate = null;
			
			if(plannedStartDate != null && !plannedStartDate.trim().isEmpty()){
				try {
					startDate = this.dateFormat.parse(plannedStartDate);
				} catch (ParseException ex) {
					log.debug(ex.getMessage(), ex);
					addErrorMessage(ex.getMessage());
				}
			}
			if(plannedEndDate != null && !plannedEndDate.trim().isEmpty()){
				try {
					endDate = this.dateFormat.parse(plannedEndDate);
				} catch (ParseException ex) {
					log.debug(ex.getMessage(), ex);
					addErrorMessage(ex.getMessage());
				}
			}
			if(invalidInput()){
				return ERROR;
			}
			TestCycleInputBean cycleInputBean = new TestCycleInputBean();
			cycleInputBean.setId(cycleId);
			cycleInputBean.setName(cycleName);
			cycleInputBean.setEnvironment(cycleEnv);
			cycleInputBean.setBuild(cycleBuild);
			// A null date becomes a null Timestamp, so clearing a date field in the form clears
			// the stored planned time.
			cycleInputBean.setStartTime((startDate != null)? new Timestamp(startDate.getTime()) : null );
			cycleInputBean.setEndTime(endDate != null ? new Timestamp(endDate.getTime()) : null );
			// The id is taken from the cycleId request parameter; name, environment and build are
			// sent exactly as submitted, including null.
			testcycleService.editCycle(cycleInputBean);
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
							 + i18n.getText("servererror.action.testcycle.update.failed"));
		}
		
		if(invalidInput()){
			return ERROR;		
		}
		
		return returnComplete("/browse/" + getTestPlanIssueKey());
		
	}
	
	/**
	 * Showing the delete confirmation screen for the selected Test cycle
	 * 
	 */
	public String doDelete(){
		
		// Only renders the confirmation screen; nothing is removed until doDeleteConfirm runs.
		log.debug("Deleting the test cycle :" + cycleId);
		return SUCCESS;
		
	}
	
	/**
	 * Deleting Test cycle with the confirmation received from Screen delete.
	 * 
	 */
	public String doDeleteConfirm(){
		
		log.debug("Delete confirmed! Performing delete for cycleId:" + cycleId);
		try{
			testcycleService.removeCycle(cycleId);
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
								 + i18n.getText("servererror.action.testcycle.delete.failed"));
		}
		
		if(invalidInput()){
			return ERROR;		
		}
		
		// Unlike create, update, progress and clone, deletion ends with the inline-redirect
		// variant of completion.
		return returnCompleteWithInlineRedirect("/browse/" + getTestPlanIssueKey());
		
	}
	
	/**
	 * Update the workflow status of Test Cycle
	 * 
	 */
	public String doProgress(){
		
		log.debug("Pogressing workflow in Testcycle with ID : " + cycleId + " for action :" + cycleAction);
		try{
			// cycleAction is passed through unchecked; working out which transition it names, and
			// rejecting bad ones, is left to the service.
			testcycleService.progressCycleWorkflow(cycleId , cycleAction);
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("servererror.action.testcycle.statusupdate.failed"));
		}
		if(invalidInput()){
			return ERROR;		
		}
		
		return returnComplete("/browse/" + getTestPlanIssueKey());
		
	}

	/**
	 * Cloning the test cycle
	 */
	public String doClone() {
		
		log.debug("Cloning the test cycle :" + cycleId);
		try{
			// Only the name is loaded, to prefill the clone form. Like doEdit, the method returns
			// SUCCESS whether or not loading worked.
			TestCycleOutputBean cycleBean = testcycleService.getCycle(cycleId);
			cycleName = cycleBean.getName();
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
								+ i18n.getText("servererror.action.testcycle.get.failed"));
		}
		
		return SUCCESS;
	}
	
	/**
	 * Cloning the test cycle - Completing
	 */
	public String doCloneComplete() {
		
		log.debug("Complete Cloning the test cycle :" + cycleId);
		try{
			if(log.isDebugEnabled()){
				log.debug("Received CycleId to clone :" + cycleId);
				log.debug("Received cycleName :" + cycleName);
				log.debug("Received cloneResult Option :" + cloneResult);
				log.debug("Received cloneComment Option :" + cloneComment);
			}
			
			CycleCloneOptions cloneOptions = new CycleCloneOptions();
			
			// Only a null cloneResult selects every status. A present value, even an empty one,
			// goes through the split, and only the statuses it names are cloned.
			if(cloneResult != null){
				
				// A comma-separated list of status names, each looked up with
				// TestRunStatusEnum.getEnum without trimming. For example, two valid names enable
				// exactly those two statuses, and a repeated name just enables the same option
				// again.
				String[] resultStates = cloneResult.split(",");
				
				if(resultStates != null && resultStates.length > 0){
					
					for(String resultState : resultStates){
						
						switch(TestRunStatusEnum.getEnum(resultState)){
							case BLOCKED:
								cloneOptions.cloneBlocked();
								break;
							case FAILED:
								cloneOptions.cloneFailed();
								break;
							case NOT_APPLICABLE:
								cloneOptions.cloneNA();
								break;
							case PASSED:
								cloneOptions.clonePassed();
								break;
							case NOT_TESTED:
								cloneOptions.cloneNotTested();
								break;
							default:
								//Ignore the invalid option.
								break;
						}
					}
				}
				
			}else {
				//cloning all
				cloneOptions.cloneAll();
			}
			
			// Any non-null value, even an empty one, turns on comment cloning, which fits a
			// checkbox that is only sent when it is ticked.
			if(cloneComment != null){
				cloneOptions.cloneComment();
			}
			
			// The cycle is cloned under the submitted cycleName, which the clone form prefilled
			// with the source cycle's name.
			TestCycleOutputBean clonedCycle = testcycleService.cloneCycle(cycleId, cycleName, cloneOptions);
			
			// When the request came from the details page, it moves on to the run details of the
			// new cycle using its new ID; otherwise it goes back to the test plan issue.
			if(source != null && "details".equals(source)){
				
				return returnCompleteWithInlineRedirect("/secure/ShowTestCycleRunDetail.jspa?cycleId=" + clonedCycle.getID() + "&tpId=" + tpId);
				
			}else{
				return returnComplete("/browse/" + getTestPlanIssueKey());
			}
			
		}catch(InvalidDataException e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(e.getMessage());
			return ERROR;
		}catch(Exception e){
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			addErrorMessage(i18n.getText("errormessage.unexpected.server.error")
								+ i18n.getText("servererror.action.testcycle.update.failed"));
			return ERROR;
		}
		
	}
	
	/**
	 * Get the key of the Test Plan issue, or an empty String if there is none
	 */
	private String getTestPlanIssueKey(){
		
		// Returns an empty string when tpId is null or when the lookup gives no issue, so callers
		// never have to handle a null key.
		Issue tpIssue = getTestPlanIssue();
		if(tpIssue != null){
			return tpIssue.getKey();
		}
		return "";
	}
	
	private Issue getTestPlanIssue(){
		
		// Skips the lookup when no tpId was submitted.
		if(tpId != null){
			return issueManager.getIssueObject(tpId);
		}
		return null;
		
	}
	
	/**
	 * Plain accessors through which the framework binds request parameters and the views read the
	 * values back; they do no checking of their own.
	 */
	public Long getTpId() {
		return tpId;
	}

	public void setTpId(Long tpId) {
		this.tpId = tpId;
	}

	public String getCycleName() {
		return cycleName;
	}

	public void setCycleName(String cycleName) {
		this.cycleName = cycleName;
	}

	public String getCycleEnv() {
		return cycleEnv;
	}

	public void setCycleEnv(String cycleEnv) {
		this.cycleEnv = cycleEnv;
	}

	public String getCycleBuild() {
		return cycleBuild;
	}

	public void setCycleBuild(String cycleBuild) {
		this.cycleBuild = cycleBuild;
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}

	public String getCycleAction() {
		return cycleAction;
	}

	public void setCycleAction(String cycleAction) {
		this.cycleAction = cycleAction;
	}

	public String getCloneResult() {
		return cloneResult;
	}

	public void setCloneResult(String cloneResult) {
		this.cloneResult = cloneResult;
	}

	public String getCloneComment() {
		return cloneComment;
	}

	public void setCloneComment(String cloneComment) {
		this.cloneComment = cloneComment;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getPlannedStartDate() {
		return plannedStartDate;
	}

	public void setPlannedStartDate(String plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
	}

	public String getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setPlannedEndDate(String plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}
	
}
