/*
 * Result of an import step: the parsed test case and requirement beans, an action string, error
 * messages, the last ImportBean handled and a map from record number to issue id. All fields are
 * plain getters and setters with no defaults, so each is null until a caller sets it.
 */
package com.zalviria.synapse.bean;

import java.util.List;
import java.util.Map;

public class ImportResponseBean {

    private List<ImportTestCaseBean> importTCBeans;
    private List<ImportRequirementBean> importReqBeans;
    private String action;
    private List<String> errorMessages;
    private ImportBean lastImportBean;
    /**
     * Integer record numbers map to Long issue ids; as a Map, a repeated record number keeps only
     * the last id put for it.
     */
    private Map<Integer,Long> recordNoToIssueIdMap;
    
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public List<String> getErrorMessages() {
        return errorMessages;
    }
    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }
    public List<ImportTestCaseBean> getImportTCBeans() {
        return importTCBeans;
    }
    public void setImportTCBeans(List<ImportTestCaseBean> importTCBeans) {
        this.importTCBeans = importTCBeans;
    }
    public List<ImportRequirementBean> getImportReqBeans() {
        return importReqBeans;
    }
    public void setImportReqBeans(List<ImportRequirementBean> importReqBeans) {
        this.importReqBeans = importReqBeans;
    }
    public ImportBean getLastImportBean() {
        return lastImportBean;
    }
    public void setLastImportBean(ImportBean lastImportBean) {
        this.lastImportBean = lastImportBean;
    }
    public Map<Integer, Long> getRecordNoToIssueIdMap() {
        return recordNoToIssueIdMap;
    }
    public void setRecordNoToIssueIdMap(Map<Integer, Long> recordNoToIssueIdMap) {
        this.recordNoToIssueIdMap = recordNoToIssueIdMap;
    }
}
