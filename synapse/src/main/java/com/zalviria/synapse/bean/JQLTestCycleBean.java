/*
 * Mutable JAXB root element holding a main clause, a status and four ids (bug, run, cycle, plan),
 * all as strings. It uses plain getters and setters with no validation.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JQLTestCycleBean {

    private String mainClause;
    private String status;
    @XmlElement
    private String bugID;
    /**
     * Ids are strings, so no numeric format is enforced on what is stored or emitted.
     */
    @XmlElement
    private String testRunID;
    @XmlElement
    private String testCycleID;
    @XmlElement
    private String testPlanID;

    public String getMainClause() {
        return mainClause;
    }

    public void setMainClause(String mainClause) {
        this.mainClause = mainClause;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBugID() {
        return bugID;
    }

    public void setBugID(String bugID) {
        this.bugID = bugID;
    }

    public String getTestRunID() {
        return testRunID;
    }

    public void setTestRunID(String testRunID) {
        this.testRunID = testRunID;
    }

    public String getTestCycleID() {
        return testCycleID;
    }

    public void setTestCycleID(String testCycleID) {
        this.testCycleID = testCycleID;
    }

    public String getTestPlanID() {
        return testPlanID;
    }

    public void setTestPlanID(String testPlanID) {
        this.testPlanID = testPlanID;
    }
}
