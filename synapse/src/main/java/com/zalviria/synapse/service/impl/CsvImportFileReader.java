/*
 * Turns an uploaded CSV file into test case and requirement beans inside an ImportResponseBean. It
 * uses column mappings held in the HTTP session: Jira issue fields, custom fields, Synapse fields
 * and custom-field data types. readFileContent loads those maps into instance fields and checks
 * them with validatingFieldMapping, then reads the file row by row. Each row goes to
 * readTestCaseRecord or readRequirementRecord, chosen by the mapped issue-type column. The bean
 * being built is handed from one row to the next through the response's lastImportBean. Problems
 * are added to errorMessages and flagged by setting the response action, which stops the read;
 * setHeaders separately puts the CSV header names into the session.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.util.I18nHelper;
import com.csvreader.CsvReader;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.ImportBean;
import com.zalviria.synapse.bean.ImportRequirementBean;
import com.zalviria.synapse.bean.ImportResponseBean;
import com.zalviria.synapse.bean.ImportTestCaseBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class CsvImportFileReader implements TestCaseFileReader {
    private static final Logger log = Logger.getLogger(CsvImportFileReader.class);
    private ConfigService configService;
    
    /**
     * Action value for problems in the mapping or in row data; the caller sees a non-blank action
     * and stops reading.
     */
    private static final String INPUT = "input";
    /**
     * Action value used only by validatingFieldMapping when a date format is missing or is not a
     * valid SimpleDateFormat pattern.
     */
    private static final String ERROR = "error";

    private final I18nHelper i18nHelper;
    /**
     * Created lazily by getErrorMessages and only ever appended to within this class, so messages
     * build up across calls on the same instance.
     */
    private List<String> errorMessages;
    /**
     * Each of these maps takes a target field name as key and gives the CSV header of its column
     * as value, which is then passed to csvReader.get. Keys include "summary", "issuekey",
     * "duedate", "Step ID", "Step" and "Synapse Issue Link". readFileContent fills them from the
     * session, so the private readers must only run after it has done so.
     */
    private Map<String,String> customFieldToUpdate;
    private Map<String,String> issueFieldToUpdate;
    private Map<String,String> synapseFieldToUpdate;
    /**
     * Maps a custom field key to its data type name; only "Date Picker", "Date Time Picker" and
     * "Number Field" trigger value checks.
     */
    private Map<String,String> customKeyAndDataType;
   
    public CsvImportFileReader(I18nHelper i18n, ConfigService configService) {
        this.configService = configService;
        this.i18nHelper = i18n;
       
    }
    @Override
    public ImportResponseBean readFileContent(File file) throws IOException {
        log.debug("About to read the file content...");
        ImportResponseBean importResponseBean = new ImportResponseBean();
        List<ImportTestCaseBean> testcaseBeanList = new ArrayList<ImportTestCaseBean>();
        List<ImportRequirementBean> reqBeanList = new ArrayList<ImportRequirementBean>();
        // These session attributes may be absent. validatingFieldMapping and the row readers use
        // issueFieldToUpdate, customFieldToUpdate and synapseFieldToUpdate directly, so the
        // session must hold them.
        customFieldToUpdate = (Map<String, String>) ServletActionContext.getRequest().getSession().getAttribute("customFieldToUpdate");
        issueFieldToUpdate = (Map<String, String>) ServletActionContext.getRequest().getSession().getAttribute("issueFieldToUpdate");
        synapseFieldToUpdate = (Map<String, String>) ServletActionContext.getRequest().getSession().getAttribute("synapseFieldToUpdate");
        customKeyAndDataType = (Map<String, String>) ServletActionContext.getRequest().getSession().getAttribute("customKeyAndDataType");
    	// User-supplied SimpleDateFormat pattern; it may be null or blank, and
    	// validatingFieldMapping decides whether that is allowed.
    	String dateFormat =	ServletActionContext.getRequest().getParameter("dateFormat");
    	  // The test case issue type name is what a row's Synapse Issue Type cell is compared with
    	  // to pick the test case path.
    	  IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().
    			  getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
    	IssueConstant requirementCaseIssueConstant = ComponentAccessor.getConstantsManager().
    			  getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        // The three loops below only log which mapped fields will be read.
        if(customFieldToUpdate != null) {
            log.debug("Custom field to read..");
            for(String customField : customFieldToUpdate.keySet()) {
                log.debug(customField);
            }
        }
        if(issueFieldToUpdate != null) {
            log.debug("Issue field to read..");
            for(String issueField : issueFieldToUpdate.keySet()) {
                log.debug(issueField);
            }
        }
        if(synapseFieldToUpdate != null) {
            log.debug("Synapse field to read..");
            for(String synapseField : synapseFieldToUpdate.keySet()) {
                log.debug(synapseField);
            }
        }
        
       // Checked before the file is opened so that a bad mapping or date pattern fails without
       // reading any rows.
       importResponseBean = validatingFieldMapping(importResponseBean, dateFormat);
        
        if(StringUtils.isNotBlank(importResponseBean.getAction())) {
            return importResponseBean;
        }        
        
        ConfigMapOutputBean configMapBean = this.configService.getConfigMapping("synapse.config.testdata");
        // Step data display is enabled only when the stored config value is exactly "true"; a
        // missing config gives false.
        boolean showStepData = (null == configMapBean) ? false : (configMapBean.getValue().equals("true") ? true : false);
        CsvReader csvReader = null;
        try {
            // A missing file is logged and rethrown as FileNotFoundException to the caller.
            InputStream inputStream = new FileInputStream(file);
            csvReader = new CsvReader(inputStream,Charset.forName("UTF-8"));
        } catch (FileNotFoundException e1) {
        	log.debug("File not found"+e1.getMessage(),e1);
            log.error(e1.getMessage());
            throw e1;
        }
        try {
            // Reading the header row first lets every later csvReader.get resolve a mapped header
            // name to the cell in the current row.
            csvReader.readHeaders();
            String synapseIssueType = null;
            int recordToBeUsedForLinkage = 0;
            ImportTestCaseBean testcaseBean = null;
            ImportRequirementBean requirementBean = null;
            while (csvReader.readRecord()) {
            	log.debug("current record = "+csvReader.getCurrentRecord());
            	// The reader's current record index becomes this row's record number, so Synapse
            	// Issue Link cells in other rows can refer to it by that number.
            	recordToBeUsedForLinkage =(int) csvReader.getCurrentRecord();
            	synapseIssueType = csvReader.get(synapseFieldToUpdate.get("Synapse Issue Type"));
            	// The readers pass their result back only through lastImportBean, so the open test
            	// case or requirement is restored into the locals before each row.
            	if(null != importResponseBean.getLastImportBean()) {
            		if(importResponseBean.getLastImportBean() instanceof ImportTestCaseBean) {
                		testcaseBean = (ImportTestCaseBean)importResponseBean.getLastImportBean();
                	} else {
                		requirementBean = (ImportRequirementBean)importResponseBean.getLastImportBean();
                	}
            	}
            	// When the issue-type cell is blank, the row is treated as a test case or test
            	// step row.
            	if(StringUtils.isBlank(synapseIssueType)) {
            		//case in which synapse type is not mapped
            		readTestCaseRecord(csvReader,importResponseBean,dateFormat,showStepData,testcaseBean,recordToBeUsedForLinkage);
            	} else {
            		//case in which synapse type is mapped
            		if(synapseIssueType.equals(testCaseIssueConstant.getName())) {
            			// A test case row ends any requirement context, so the requirement local
            			// is dropped.
            			requirementBean = null;
            			readTestCaseRecord(csvReader,importResponseBean,dateFormat,showStepData,testcaseBean,recordToBeUsedForLinkage);
        			
            		} else  {
            			log.debug("requirement block ");
            			// The open test case must be flushed into the list now, because the
            			// requirement read overwrites lastImportBean and the test case would
            			// otherwise be lost.
            			if(null != testcaseBean) {
                			if(null == importResponseBean.getImportTCBeans()) {
                				importResponseBean.setImportTCBeans(new ArrayList<ImportTestCaseBean>());
                			} 
                			importResponseBean.getImportTCBeans().add(testcaseBean);
                			testcaseBean = null;
                		}
    	        		// Each requirement row yields a fresh bean, which becomes lastImportBean
    	        		// unless a check fails.
    	        		importResponseBean =readRequirementRecord(csvReader,reqBeanList,importResponseBean,requirementBean,dateFormat);	
    	        		if(StringUtils.isNotBlank(importResponseBean.getAction())) {
    	        			return importResponseBean;
    	        		}
    	        		// Requirements get their record number here, whereas test cases set it
    	        		// when they are created in readTestCaseRecord.
    	        		importResponseBean.getLastImportBean().setRecordNo(recordToBeUsedForLinkage);
    	        		if(null == importResponseBean.getImportReqBeans()) {
    	        			importResponseBean.setImportReqBeans(new ArrayList<ImportRequirementBean>());
            			} 
    	        		importResponseBean.getImportReqBeans().add((ImportRequirementBean)importResponseBean.getLastImportBean());
            		}
            	}
            }
            // Worked trace for rows A(step 1), step 2, B(step 1), R(requirement): row 2 adds A to
            // the list, row 3 flushes B and adds R, and here lastImportBean is R. R is already
            // listed, so the contains check stops a duplicate. If the file ends on a test case,
            // that pending case is added here.
            if(importResponseBean.getLastImportBean() instanceof ImportTestCaseBean) {
            	if(null == importResponseBean.getImportTCBeans()) {
        			importResponseBean.setImportTCBeans(new ArrayList<ImportTestCaseBean>());
            	} 
        		importResponseBean.getImportTCBeans().add((ImportTestCaseBean)importResponseBean.getLastImportBean());
            } else if(null != importResponseBean.getLastImportBean() && !importResponseBean.getImportReqBeans().contains(importResponseBean.getLastImportBean())) {
            	if(null == importResponseBean.getImportReqBeans()) {
        			importResponseBean.setImportReqBeans(new ArrayList<ImportRequirementBean>());
            	} 
        		importResponseBean.getImportReqBeans().add((ImportRequirementBean)importResponseBean.getLastImportBean());
            }
        
            return importResponseBean;
        } finally {
            // Runs on the early returns too, so the reader and its file stream are closed on every
            // path out of the loop.
            csvReader.close();
        }
    }
    /**
     * Handles one row for the test case path. A row with summary or key and a step ID that is
     * blank or "1" opens a new test case and pushes the previous one into the list. Any other row
     * is treated as an extra step for the test case passed in. The bean to continue with is handed
     * back through lastImportBean.
     */
    private ImportResponseBean readTestCaseRecord(CsvReader csvReader,ImportResponseBean importResponseBean,String dateFormat, boolean showStepData, ImportTestCaseBean testcaseBean,int recordToBeUsedForLinkage) throws IOException {
    	log.debug("readTestCaseRecord - started");    	
    	// Step ID "1" marks the first step of a new test case, whose row also carries the
    	// issue-level fields.
    	String stepIdToBeChecked = "1";
    	String stepColumnName = "Step ID";
    	String synapseKeyStep = null;
		String synapseKeyExpResult = null;
		String synapseKeyStepDataResult = null;
		int counter = 0;
		int recordCounter = 0;
		TestStepInputBean testStepBean;
		 String summaryValue =  csvReader.get(issueFieldToUpdate.get("summary"));
         String keyValue =  csvReader.get(issueFieldToUpdate.get("issuekey"));
        //no summary and no key and stepId = 1 - error 
        
        String stepId = csvReader.get(synapseFieldToUpdate.get(stepColumnName));
        
        // A first-step row with neither summary nor key would start a test case with no identity,
        // so it is rejected.
        if(StringUtils.isBlank(summaryValue) && StringUtils.isBlank(keyValue) && StringUtils.isNotBlank(stepId)) {
        	if(stepId.equals(stepIdToBeChecked)) {
        		addErrorMessages(i18nHelper.getText("synapse.import.errmessage.summary.required"));
            	importResponseBean.setAction(INPUT);
            	return importResponseBean;
        	}
        }
        
        // When a row carries a summary or key, its step ID must parse as an integer; for example,
        // "1a" fails and the action is set to input.
        if((StringUtils.isNotBlank(summaryValue) || StringUtils.isNotBlank(keyValue)) && StringUtils.isNotBlank(stepId)) {
            int n=0;
            try {
            	n = Integer.valueOf(stepId);    
            }catch(NumberFormatException e) {
            	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.stepid.invalid",e.getMessage()));
            	importResponseBean.setAction(INPUT);
                return importResponseBean;
            }                    	
        }   
        
        // Example: a row with summary "Login" and step ID "2" does not match here, so it falls to
        // the else branch. It is appended as a step to the current test case and its summary cell
        // is not read.
        if((StringUtils.isNotBlank(summaryValue) || StringUtils.isNotBlank(keyValue) ) && (StringUtils.isBlank(stepId)||(StringUtils.isNotBlank(stepId) && stepId.equals(stepIdToBeChecked)) ) ) {
        	log.debug("reading record data..");
        	//issue level details of a new test case
            counter =0;
            // Starting a new test case means the one built from earlier rows is complete, so it is
            // moved into the response list first.
            if(testcaseBean == null) {
            	//first test case of the file
            	testcaseBean = new ImportTestCaseBean();  
            	testcaseBean.setRecordNo(recordToBeUsedForLinkage);
            } else {
            	if(null == importResponseBean.getImportTCBeans()) {
        			importResponseBean.setImportTCBeans(new ArrayList<ImportTestCaseBean>());
            	} 
        		importResponseBean.getImportTCBeans().add(testcaseBean);
            	testcaseBean = new ImportTestCaseBean();  
            	testcaseBean.setRecordNo(recordToBeUsedForLinkage);
            } 
            // The due date is only checked by parsing it with the user pattern; the raw cell text
            // is what gets stored. An empty cell fails to parse and is reported as an error.
            if(issueFieldToUpdate.containsKey("duedate")) {
                DateFormat formatter = new SimpleDateFormat(dateFormat);
                try {
                	formatter.parse(csvReader.get(issueFieldToUpdate.get("duedate")));
                }catch(ParseException e) {
                	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.value",recordCounter+"",e.getMessage()));
                	importResponseBean.setAction(INPUT);
                    return importResponseBean;
                }                    	
                
                testcaseBean.setDueDate(csvReader.get(issueFieldToUpdate.get("duedate")));
            }		
            
            testcaseBean = (ImportTestCaseBean)setJiraFields(csvReader,testcaseBean,importResponseBean);
            log.debug("jira value set in the issue object");
            Map<String,String> customField = new HashMap<String, String>();
            
            // Each custom value is checked before it is stored. All custom keys share one map,
            // which is set on the bean again on each pass.
            for(String customKey : customFieldToUpdate.keySet()) {
            	importResponseBean = validateCustomFields(customKey, csvReader, importResponseBean, recordCounter, dateFormat);
            	if(importResponseBean.getAction() != null) {
            		return importResponseBean;
            	}
            	customField.put(customKey, csvReader.get(customFieldToUpdate.get(customKey)));
            	testcaseBean.setCustomField(customField);
            }            
            
            log.debug("jira custom value set in the issue object");
            for(String synapseKey : synapseFieldToUpdate.keySet()) {

            	// The first step of a new test case is stored at index 0, because counter was
            	// reset above. "Step ID" does not match "Step" even with the case ignored.
            	if(synapseKey.equalsIgnoreCase("Step")) {
            		synapseKeyStep = synapseFieldToUpdate.get(synapseKey);
        			synapseKeyExpResult = synapseFieldToUpdate.get("Expected Result");
            		synapseKeyStepDataResult = synapseFieldToUpdate.get("Test Data");
            		if(StringUtils.isNotBlank(csvReader.get(synapseFieldToUpdate.get(synapseKey)))) {

            			testStepBean = new TestStepInputBean();
	            		testStepBean.setStep(csvReader.get(synapseKeyStep));
	            		testStepBean.setExpectedResult(csvReader.get(synapseKeyExpResult));
	            		testStepBean.setStepData(csvReader.get(synapseKeyStepDataResult));
	            		testcaseBean.getStepExpResult().put(counter, testStepBean);
            		}
            		
            	}
            	if(synapseKey.equals("Requirement")) {
            		testcaseBean.setRequirement(csvReader.get(synapseFieldToUpdate.get(synapseKey)));
            	}
            	if(synapseKey.equals("Test Suite")) {
            		testcaseBean.setTestSuite(csvReader.get(synapseFieldToUpdate.get(synapseKey)));
            	}                	
            	if(synapseKey.equals("Estimate")) {          		                		                    		
            		testcaseBean.setEstimation(csvReader.get(synapseFieldToUpdate.get(synapseKey)));
            	}
            	// The link cell must hold an integer record number. Integer.valueOf throws
            	// NumberFormatException otherwise, and nothing here catches it, so it leaves
            	// readFileContent.
            	if(synapseKey.equals("Synapse Issue Link")) {   
            		if(StringUtils.isNotBlank(csvReader.get(synapseFieldToUpdate.get("Synapse Issue Link")))) {
            			if(testcaseBean.getRecordToLink() == null) {
                            testcaseBean.setRecordToLink(new ArrayList<Integer>());
                        }
                        testcaseBean.getRecordToLink().add(Integer.valueOf(csvReader.get(synapseFieldToUpdate.get(synapseKey))));
            		}
            	}

            }
            
            log.debug("synapse value set in the issue object");
            counter++;            
		} else {
			log.debug("reading step data..");
			//summary/key is not there -- case of only step details/append to previous testcaseBean
			synapseKeyStep = synapseFieldToUpdate.get("Step");
			synapseKeyExpResult = synapseFieldToUpdate.get("Expected Result");
			synapseKeyStepDataResult = synapseFieldToUpdate.get("Test Data");
            // A continuation row with a blank Step cell adds nothing, but the open test case is
            // still passed on below.
            if(StringUtils.isNotBlank(csvReader.get(synapseKeyStep))) {
	            // A step row before any test case has been opened has nothing to attach to, so it
	            // is treated as a missing summary.
	            if(null == testcaseBean) {
	            	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.summary.required"));
	            	importResponseBean.setAction(INPUT);
	            	return importResponseBean;
	            }
	            if(testcaseBean.getStepExpResult().keySet() != null ) {
	            	// The next step index equals the number of steps already stored. For example,
	            	// steps at 0 and 1 give size 2, so this step goes in at 2.
	            	counter = testcaseBean.getStepExpResult().keySet().size();
	            }  
	            testStepBean = new TestStepInputBean();
	            testStepBean.setStep(csvReader.get(synapseKeyStep));
	    		testStepBean.setExpectedResult(csvReader.get(synapseKeyExpResult));
	    		testStepBean.setStepData(csvReader.get(synapseKeyStepDataResult));
	    		testcaseBean.getStepExpResult().put(counter, testStepBean);
            }
            counter++;
		}   
        // This is the only way the open test case reaches the next row, since the caller's local
        // variable is not updated by assignments here.
        importResponseBean.setLastImportBean(testcaseBean);
		return importResponseBean;
    }
    /**
     * Checks one custom cell against its mapped data type. Date Picker and Date Time Picker cells
     * must parse with dateFormat, and an empty cell also fails. Number Field cells must parse as a
     * Double when not blank. A failure adds a message and sets the action to input, which the
     * caller checks for null.
     */
    private ImportResponseBean validateCustomFields(String customKey, CsvReader csvReader,
			ImportResponseBean importResponseBean, int recordCounter, String dateFormat) throws IOException {
    	if(customKeyAndDataType.containsKey(customKey)) {
            	if(customKeyAndDataType.get(customKey).equals("Date Picker") || customKeyAndDataType.get(customKey).equals("Date Time Picker") ) {
            		DateFormat formatter = new SimpleDateFormat(dateFormat);
                    try {
                    	formatter.parse(csvReader.get(customFieldToUpdate.get(customKey)));
                    }catch(ParseException e) {
                    	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.value",recordCounter+"",e.getMessage()));
            			importResponseBean.setAction(INPUT);
            			return importResponseBean;
                    }                    	
            		   
            	} 
            }
            if(customKeyAndDataType.containsKey(customKey)) {
            	if(customKeyAndDataType.get(customKey).equals("Number Field")) {
            		try {
	            			if(StringUtils.isNotBlank(csvReader.get(customFieldToUpdate.get(customKey)))) {
	            				Double n = Double.valueOf(csvReader.get(customFieldToUpdate.get(customKey)));
	            			}
            		}catch(NumberFormatException e) {
            			addErrorMessages(i18nHelper.getText("synapse.import.errmessage.number.value",recordCounter+"",e.getMessage()));
            			importResponseBean.setAction(INPUT);
            			return importResponseBean;
            		}
            	}
            }
		return importResponseBean;
	}
	/**
	 * Copies the cell of each mapped standard Jira field onto the bean and returns the same bean;
	 * fields that are not mapped are left untouched. The due date is handled by the callers
	 * because it needs a format check.
	 */
	private ImportBean setJiraFields(CsvReader csvReader, ImportBean importBean, ImportResponseBean importResponseBean) throws IOException {
		for(String issueKey : issueFieldToUpdate.keySet()) {   
        	if(issueKey.equals("summary")) {
        		importBean.setSummary(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}
        	if(issueKey.equals("components")) {
        		importBean.setComponent(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}
        	if(issueKey.equals("issuekey")) {
        		importBean.setKey(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}   
        	if(issueKey.equals("description")) {
        		importBean.setDescription(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}
        	if(issueKey.equals("fixVersions")) {
        		importBean.setFixVersion(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}           	
        	if(issueKey.equals("versions")) {
        		importBean.setAffectVersion(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}
        	if(issueKey.equals("reporter")) {
        		importBean.setReporter(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}           
        	if(issueKey.equals("labels")) {
        		importBean.setLabel(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}           
        	if(issueKey.equals("environment")) {
        		importBean.setEnvironment(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}           
        	if(issueKey.equals("assignee")) {
        		importBean.setAssignee(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}           
        	if(issueKey.equals("priority")) {
        		importBean.setPriority(csvReader.get(issueFieldToUpdate.get(issueKey)));
        	}
        }
		return importBean;
	}
	/**
	 * Rejects mappings with neither summary nor issue key, using the input action. Using the error
	 * action, it also requires a date pattern when the due date or any date-type custom field is
	 * mapped. Building a SimpleDateFormat checks the pattern: for example, "dd/MM/yyyy" is
	 * accepted, while "qq" throws IllegalArgumentException and is reported as invalid.
	 */
	private ImportResponseBean validatingFieldMapping(ImportResponseBean importResponseBean, String dateFormat) {
		SimpleDateFormat format = null;		
		if(issueFieldToUpdate.containsKey("summary") == false && issueFieldToUpdate.containsKey("issuekey") == false) {
        	 addErrorMessages(i18nHelper.getText("synapse.import.errmessage.summary.required"));
        	 importResponseBean.setAction(INPUT);
        	 return importResponseBean;
        }
        // For the due date, a blank pattern counts as missing; the custom date check further down
        // only treats null as missing.
        if(issueFieldToUpdate.containsKey("duedate") && StringUtils.isBlank(dateFormat)) {
        	 addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.format.required"));
        	 importResponseBean.setAction(ERROR);
        	 return importResponseBean;
        }        
        if(issueFieldToUpdate.containsKey("duedate")) {
           if(dateFormat != null) {
                   try {
                       format = new SimpleDateFormat(dateFormat);
                   }catch(IllegalArgumentException e) {
                       importResponseBean.setAction(ERROR);
                       addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.format.invalid"));
                       return importResponseBean;
                   }
           }
        } else if(customKeyAndDataType != null && customFieldToUpdate != null){
            for(String customKey : customFieldToUpdate.keySet()) {
               if(customKeyAndDataType.containsKey(customKey)) {
                   if(customKeyAndDataType.get(customKey).equals("Date Picker") || customKeyAndDataType.get(customKey).equals("Date Time Picker") ) {
                       if(dateFormat == null) {
                           addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.format.required"));
                           importResponseBean.setAction(ERROR);
                           return importResponseBean;
                       }
                   }
               }
               if(customKeyAndDataType.containsKey(customKey)) {
            	   if(customKeyAndDataType.get(customKey).equals("Date Picker") || customKeyAndDataType.get(customKey).equals("Date Time Picker") ) {
	                   if(dateFormat != null) {
	                           try {
	                               format = new SimpleDateFormat(dateFormat);
	                           }catch(IllegalArgumentException e) {
			        					addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.format.invalid"));
			        					importResponseBean.setAction(ERROR);
			        					return importResponseBean;
	                           }
	                   }
                   }
               }
            }
        }
	return importResponseBean;
	}
	/**
	 * Builds one standalone requirement from a row; requirements have no steps, so rows never
	 * carry on to the next one. Summary or key must be present. A new bean always replaces the one
	 * passed in, and it is handed back through lastImportBean unless a check fails.
	 */
	private ImportResponseBean readRequirementRecord(CsvReader csvReader,List<ImportRequirementBean> beanList,ImportResponseBean importResponseBean,ImportRequirementBean requirementBean,String dateFormat) throws IOException {
		int recordCounter = 0;
		 String summaryValue =  csvReader.get(issueFieldToUpdate.get("summary"));
         String keyValue =  csvReader.get(issueFieldToUpdate.get("issuekey"));
        //no summary and no key - error 
        if(StringUtils.isBlank(summaryValue) && StringUtils.isBlank(keyValue)) {
        	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.summary.required"));
        	importResponseBean.setAction(INPUT);
        	return importResponseBean;
        } 
		        
        if((StringUtils.isNotBlank(summaryValue) || StringUtils.isNotBlank(keyValue)  ) ) {
        	log.debug("in reading req details");
        	 requirementBean = new ImportRequirementBean();//case for writing issue level details
        	// Same due date rule as for test cases: the cell must parse with dateFormat, and the
        	// raw text is what gets stored.
        	if(issueFieldToUpdate.containsKey("duedate")) {
        	DateFormat formatter = new SimpleDateFormat(dateFormat);
            try {
            	formatter.parse(csvReader.get(issueFieldToUpdate.get("duedate")));
            }catch(ParseException e) {
            	addErrorMessages(i18nHelper.getText("synapse.import.errmessage.date.value",recordCounter+"",e.getMessage()));
            	importResponseBean.setAction(INPUT);
                return importResponseBean;
            }                    	
        	requirementBean.setDueDate(csvReader.get(issueFieldToUpdate.get("duedate")));
        	}
        	requirementBean = (ImportRequirementBean)setJiraFields(csvReader,requirementBean,importResponseBean);
        	log.debug("requirementBean after jira - "+requirementBean);
        	Map<String,String> customField = new HashMap<String, String>();
            for(String customKey : customFieldToUpdate.keySet()) { 
            	importResponseBean = validateCustomFields(customKey, csvReader, importResponseBean, recordCounter, dateFormat); 
            	if(importResponseBean.getAction() != null) {
            		return importResponseBean;
            	}  	                		              	
        			customField.put(customKey, csvReader.get(customFieldToUpdate.get(customKey)));
        			requirementBean.setCustomField(customField);
            }      
            log.debug("requirementBean after custom - "+requirementBean);
            // Link cells must hold an integer record number that matches another row's record
            // number; a value that is not a number throws NumberFormatException out of this
            // method.
            if(synapseFieldToUpdate.containsKey("Synapse Issue Link")) {
        		if(StringUtils.isNotBlank(csvReader.get(synapseFieldToUpdate.get("Synapse Issue Link")))) {
	        		if(requirementBean.getRecordToLink() == null) {
	        			requirementBean.setRecordToLink(new ArrayList<Integer>());
	                }
	        		requirementBean.getRecordToLink().add(Integer.valueOf(csvReader.get(synapseFieldToUpdate.get("Synapse Issue Link"))));
        		}
        	}
        	
        }
        importResponseBean.setLastImportBean(requirementBean);
        return importResponseBean;
		
	}
	
	@Override
	public boolean validateFile(File file) throws IOException {
		
        MultiPartRequestWrapper  wrapper = ServletActionContext.getMultiPartRequest();
        String fileName = file.getName();
        String fileNameFromWrapper = wrapper.getFilesystemName("file");
        log.debug("fileName name : "+fileName);
        log.debug("fileNameFromWrapper : "+fileNameFromWrapper);
        if(file != null && ((fileName.endsWith(".csv") || fileName.endsWith(".CSV")) || (fileNameFromWrapper.endsWith(".csv") || fileNameFromWrapper.endsWith(".CSV")))) {
        	return true;
        }
        addErrorMessages(i18nHelper.getText("synapse.import.error.file.invalid"));
        return false;
	}

	/**
	 * Reads only the header row and stores the header names in the session as "csvHeaders". The
	 * stored list comes from Arrays.asList, so it cannot grow or shrink. A missing file is logged
	 * and rethrown.
	 */
	public void setHeaders(File file) throws IOException {
		log.debug("Populating Headers");
		CsvReader csvReader = null;
		try {
			InputStream inputStream = new FileInputStream(file);
			csvReader = new CsvReader(inputStream,Charset.forName("UTF-8"));
		} catch (FileNotFoundException e1) {
			log.error(e1.getMessage());
			log.debug(e1.getMessage(),e1);
			throw e1;
		}
		try {
			csvReader.readHeaders();
			String[] headers = csvReader.getHeaders();
			List<String> headerValues = Arrays.asList(headers);
			ServletActionContext.getRequest().getSession().setAttribute("csvHeaders", headerValues);
		} finally {
			// Closed in finally so the file stream is released even when reading the headers
			// fails.
			csvReader.close();
		}
	}
	/**
	 * Creates the list on first use so callers always get a list, even before any error has been
	 * added.
	 */
	public List<String> getErrorMessages(){
		if(errorMessages == null) {
			errorMessages = new ArrayList<>();
		}
		return errorMessages;
	}
	
	/**
	 * Goes through getErrorMessages so the list exists before the message is added.
	 */
	public void addErrorMessages(String msg) {
		getErrorMessages().add(msg);
	}
}
