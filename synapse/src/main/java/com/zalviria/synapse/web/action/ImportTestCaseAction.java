/*
 * Drives a test case import through several requests. The upload step takes a posted file,
 * converting TestLink XML to CSV first, and validates it. It stores the file's path and headers in
 * the HTTP session, along with the groups of target fields offered for mapping. The import step
 * reads the posted mapping form into per-target session maps, reads the stored file, counts its
 * records and hands the work to a background CreateOrUpdateImportIssue thread tracked under a
 * per-user status key. Each request gets a new action, so state between steps travels only through
 * session attributes such as importFile, jiraFields and the field-mapping maps.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.CreateFailureBean;
import com.zalviria.synapse.bean.ImportResponseBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.handler.TestLinkCsvXMLHandler;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.zalviria.synapse.helper.JiraFieldHelper;
import com.zalviria.synapse.helper.SynapseFieldHelper;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.service.impl.CsvImportFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class ImportTestCaseAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    private static final Logger            log                = Logger.getLogger(ImportTestCaseAction.class);
    private TestStepService                testStepService;
    private I18nHelper             i18nHelper;
    private final TestSuiteService         testSuiteService;
    private IssueManager                   issueManager;
    private SynapseConfig                  synapseConfig;
    /**
     * Number of test case plus requirement rows read by the last import; stays 0 until
     * doImportTestCases gets past the file read.
     */
    private int                     		totalRecords 		= 0;
    private final TestCaseToRequirementLinkService tcrLinkService;

    protected String importProject;

    private JiraAuthenticationContext      jiraAuthenticationContext;

    private List<Map<String, List<String>>> jiraFields;

    private List<String> headers;
    private JiraFieldHelper jiraFieldHelper;
    private SynapseFieldHelper synapseFieldHelper;
    private CustomFieldHelper customFieldHelper;
    private ConfigService configService;
    private ActiveJobService statusService;
    private TestRunService testRunService;
    private IssueIndexingService issueIndexingService;
    private RequirementService requirementService;
    private PermissionUtil permissionUtil;
    /**
     * Built in the constructor from the same I18nHelper and ConfigService; it validates the
     * uploaded file, reads its headers and parses its content.
     */
    private CsvImportFileReader fileReader;

    // validation Error while creating test Cases
    protected List<CreateFailureBean> createFailureBeans  = null;

    public ImportTestCaseAction(I18nHelper i18nHelper, IssueManager issueManager, TestStepService testStepService, SynapseConfig synapseConfig,TestCaseToRequirementLinkService tcrLinkService, TestSuiteService testSuiteService,        JiraAuthenticationContext jiraAuthenticationContext, ConfigService configService, ActiveJobService statusService,
            TestRunService testRunService, IssueIndexingService issueIndexingService, RequirementService requirementService, PermissionUtil permissionUtil) {
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.testStepService = testStepService;
        this.synapseConfig = synapseConfig;
      this.tcrLinkService = tcrLinkService;
        this.testSuiteService = testSuiteService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.statusService = statusService;
        this.jiraFieldHelper = new JiraFieldHelper(jiraAuthenticationContext);
        this.synapseFieldHelper = new SynapseFieldHelper();
        this.configService = configService;
        this.customFieldHelper = new CustomFieldHelper(jiraAuthenticationContext);
        this.testRunService = testRunService;
        this.issueIndexingService = issueIndexingService;
        this.requirementService = requirementService;
        this.permissionUtil = permissionUtil;
        this.fileReader = new CsvImportFileReader(i18nHelper, configService);
    }

    public TestCaseToRequirementLinkService getTcrLinkService() {
         return tcrLinkService;
        }


    public String doShowProjectSeletion() {
        return SUCCESS;
    }

    public String doShowTestCaseImport() {
        return SUCCESS;
    }
    

    /**
     * Takes the file posted as "file" (a TestLink XML file is first turned into a CSV file), keeps
     * its path in the session as "importFile" and offers its headers for the field mapping.
     */
    public String doShowFieldMapping() {
        // Outside a multipart request the wrapper is null, which leaves file null and ends in the
        // invalid-file error below.
        MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
        File file = (wrapper == null) ? null : wrapper.getFile("file");
        try {
            if (file != null && file.getName().toLowerCase().endsWith(".xml")) {
                // The CSV is written beside the upload by appending .csv, so upload.xml becomes
                // upload.xml.csv, and every later step works only on that CSV.
                File csvFile = new File(file.getPath() + ".csv");
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // These three features stop the parser from loading an external DTD or resolving
                // external entities while it reads the uploaded XML.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.newSAXParser().parse(file, new TestLinkCsvXMLHandler(csvFile.getPath()));
                file = csvFile;
            }
            if (file == null || !fileReader.validateFile(file)) {
                addErrorMessage(i18nHelper.getText("synapse.import.error.file.invalid"));
                return ERROR;
            }
            fileReader.setHeaders(file);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            addErrorMessage(i18nHelper.getText("synapse.import.error.file.invalid"));
            return ERROR;
        }
        // This path is the hand-off to doImportTestCases, which opens the file again in a later
        // request.
        ServletActionContext.getRequest().getSession().setAttribute("importFile", file.getPath());
        // Headers come from the csvHeaders session attribute, which this method never writes
        // itself; if the attribute is absent the headers stay null.
        setHeaders((List<String>) ServletActionContext.getRequest().getSession().getAttribute("csvHeaders"));
        getFieldMapping();
        return SUCCESS;
    }

     /**
      * Builds the three groups of target fields offered on the mapping page and stores them on the
      * action and in the session under jiraFields. The list order is fixed: index 0 holds Jira
      * issue fields, 1 Synapse fields and 2 custom fields. getFieldsToUpdate reads the groups back
      * by these indexes, so reordering the adds breaks the mapping.
      */
     public void getFieldMapping() {
        log.debug("getFieldMapping - Starts");
        List<Map<String, List<String>>> jiraFields = new ArrayList<Map<String, List<String>>>();
        ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
        boolean showStepData = false; 
        // A missing entry, or any value other than exactly "true", leaves showStepData false.
        if(configMapBean != null && configMapBean.getValue().equals("true")){
        	// Step data fields are offered only when enabled in config
        	showStepData = true;
        }
        Map<String, List<String>> customFieldToSet = customFieldHelper.getCustomFieldset();
        log.debug("Custom fields to set : " +customFieldToSet);
        Map<String, List<String>> navFieldToSet = jiraFieldHelper.getJiraFieldset();
        log.debug("Jira fields to set : " +navFieldToSet);
        Map<String, List<String>> synapseFieldToSet = synapseFieldHelper.getSynapseFieldSet(showStepData);
        log.debug("Synapse fields to set : " +synapseFieldToSet);
        jiraFields.add(navFieldToSet);
        jiraFields.add(synapseFieldToSet);
        jiraFields.add(customFieldToSet);
        ServletActionContext.getRequest().getSession().setAttribute("jiraFields", jiraFields);
        setJiraFields(jiraFields);

    }
     /**
      * Turns the submitted mapping form into session maps. Each parameter named <csv
      * column>-<suffix> maps that column to the chosen value in fieldMappingValue. The value is
      * then sorted into the custom, issue or Synapse map, keyed by the value with the column as
      * entry; the groups are checked in that order and the first one holding the value wins.
      * Example: parameter "Step Title-3" with value "Summary" gives fieldMappingValue {Step
      * Title=Summary} and, if Summary is an issue field, issueFieldToUpdate {Summary=Step Title}.
      */
     public String getFieldsToUpdate() throws InvalidDataException{
        Enumeration<String> en = ServletActionContext.getRequest().getParameterNames();
        Map<String,String> fieldMapping =new HashMap<String,String>();
        Map<String,String> customFieldToUpdate =new HashMap<String,String>();
        Map<String,String> issueFieldToUpdate =new HashMap<String,String>();
        Map<String,String> synapseFieldToUpdate =new HashMap<String,String>();
        while(en.hasMoreElements()){
            String enname = en.nextElement();
            String ennamevalue  = ServletActionContext.getRequest().getParameter(enname);
            log.debug("Getting request paramter : "+enname);
            log.debug("Getting request paramter value: "+ennamevalue);
            String csvName = null;
            if (enname.lastIndexOf('-') !=-1) {
                // Cutting at the last '-' lets column names contain hyphens themselves:
                // "Pre-Condition-2" yields "Pre-Condition".
                csvName = enname.substring(0,enname.lastIndexOf('-'));
                log.debug("csvName : "+csvName);
                if(StringUtils.isNotBlank(csvName)){
                    fieldMapping.put(csvName, ennamevalue);
                }
            }
            ServletActionContext.getRequest().getSession().setAttribute("fieldMappingValue", fieldMapping);
        
           List<Map<String, List<String>>> jiraFields = (List<Map<String, List<String>>>)ServletActionContext.
                    getRequest().getSession().getAttribute("jiraFields");
            // If the session has no jiraFields, as before getFieldMapping has run, only
            // fieldMappingValue is filled.
            if(jiraFields != null){
                Map<String, List<String>> customfield = jiraFields.get(2);
                List<String> customfieldlist = customfield.get("synapse.import.label.jirafield.custom.fields");
                Map<String, List<String>> issuefield = jiraFields.get(0);
                List<String> issuefieldlist = issuefield.get("synapse.import.label.jirafield.issue.fields");
                List<String> synapsefieldlist = jiraFields.get(1).get("synapse.import.label.jirafield.synapse.fields");
                // When two parameters pick the same target field, the one enumerated later
                // overwrites the earlier column in these maps.
                if (customfieldlist !=null && customfieldlist.contains(ennamevalue)) {
                    customFieldToUpdate.put(ennamevalue, csvName);
                }
                else if(issuefieldlist != null && issuefieldlist.contains(ennamevalue)){
                    issueFieldToUpdate.put(ennamevalue, csvName);
                }
                else if(synapsefieldlist != null && synapsefieldlist.contains(ennamevalue)){
                    synapseFieldToUpdate.put(ennamevalue, csvName);
                }
            }
        }
        // All four maps are replaced on each call, so a mapping left in the session by an earlier
        // import is overwritten even when the form is empty.
        ServletActionContext.getRequest().getSession().setAttribute("fieldMappingValue", fieldMapping);
        ServletActionContext.getRequest().getSession().setAttribute("customFieldToUpdate", customFieldToUpdate);
        ServletActionContext.getRequest().getSession().setAttribute("issueFieldToUpdate", issueFieldToUpdate);
        ServletActionContext.getRequest().getSession().setAttribute("synapseFieldToUpdate", synapseFieldToUpdate);
        return SUCCESS;
     }
    /**
     * Lists the projects an import may target. Every project is returned when the mapping setting
     * is missing, contains "-1" or contains its own key name; otherwise only projects whose
     * numeric id appears in it as a string are kept. Example: mapping [10000, 10002] over projects
     * 10000, 10001 and 10002 returns 10000 and 10002.
     */
    public List<Project> getProjects() {
        List<Project> mappedProjects = new ArrayList<Project>();
        List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
        List<String> mappedProjectIds = synapseConfig.getPropertyValues("synapse.config.project.mapping");
        if (!(mappedProjectIds != null && !mappedProjectIds.contains("-1") && !mappedProjectIds.contains("synapse.config.project.mapping"))) {
            return allProjects;
        }

        if (allProjects != null && mappedProjectIds != null) {
            for (Project project : allProjects) {
                if (mappedProjectIds.contains(String.valueOf(project.getId()))) {
                    mappedProjects.add(project);
                }
            }
        }
        return mappedProjects;
    }

    /**
     * Reads the mapped file of the session and creates or updates its issues in the background,
     * with progress under the user's import status key.
     */
    public String doImportTestCases() {
        HttpServletRequest request = ServletActionContext.getRequest();
        try {
            // Runs first so the session mapping maps match this request's form before the file is
            // read.
            getFieldsToUpdate();
            // If importFile is missing from the session, new File(null) throws a
            // NullPointerException, which the RuntimeException branch turns into ERROR.
            ImportResponseBean importResponseBean = fileReader.readFileContent(new File((String) request.getSession().getAttribute("importFile")));
            // A non-blank action means the reader did not accept the content; its collected
            // messages are shown, that action name becomes the result and no import starts.
            if (StringUtils.isNotBlank(importResponseBean.getAction())) {
                for (String message : fileReader.getErrorMessages()) {
                    addErrorMessage(message);
                }
                return importResponseBean.getAction();
            }
            // Counts both kinds of rows, treating a null list as empty: 12 test cases and 3
            // requirements give 15.
            totalRecords = (importResponseBean.getImportTCBeans() == null ? 0 : importResponseBean.getImportTCBeans().size())
                    + (importResponseBean.getImportReqBeans() == null ? 0 : importResponseBean.getImportReqBeans().size());
            // There is one status key per user, so a second import by the same user is tracked
            // under the same key; the URL registered with it is the import project selection page.
            String statusKey = "com.zalviria.synapse.importtc.status" + ":" + getLoggedInUser().getKey();
            statusService.createKey(statusKey, "/secure/ShowTestCaseImportProjectSelection.jspa");
            // The import runs on its own thread and this action returns SUCCESS without waiting.
            // The thread is handed everything it needs, including the parsed beans, the
            // testSuiteId and dateFormat request parameters, the user and importProject, since it
            // may outlive this request.
            new Thread(new CreateOrUpdateImportIssue(i18nHelper, issueManager, testStepService, synapseConfig, tcrLinkService,
                    testSuiteService, jiraAuthenticationContext, configService, statusService, testRunService, importResponseBean,
                    request.getParameter("testSuiteId"), getLoggedInUser(), importProject, request.getParameter("dateFormat"),
                    issueIndexingService, requirementService, permissionUtil)).start();
        } catch (IOException | InvalidDataException | RuntimeException e) {
            // Only the message is logged at error level; the stack trace goes to debug, and the
            // same message is shown to the user.
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            addErrorMessage(e.getMessage());
            return ERROR;
        }
        return SUCCESS;
    }

    public String getImportProject() {
        return importProject;
    }

    public void setImportProject(String importProject) {
        this.importProject = importProject;
    }

    public String getContextPath() {
        HttpServletRequest request = ExecutingHttpRequest.get();
        return request.getContextPath();
    }

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public List<Map<String, List<String>>> getJiraFields() {
		return jiraFields;
	}

	public void setJiraFields(List<Map<String, List<String>>> jiraFields) {
		this.jiraFields = jiraFields;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

    public TestStepService getTestStepService() {
        return testStepService;
    }

    public void setTestStepService(TestStepService testStepService) {
        this.testStepService = testStepService;
    }

    public TestSuiteService getTestSuiteService() {
        return testSuiteService;
    }

    public List<CreateFailureBean> getCreateFailureBeans() {
        return createFailureBeans;
    }

    public void setCreateFailureBeans(List<CreateFailureBean> createFailureBeans) {
        this.createFailureBeans = createFailureBeans;
    }
}
