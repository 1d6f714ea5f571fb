/*
 * Holds the fields a client sends to create or update a test cycle, together with server-side
 * values such as times, ids and the executor. Five fields carry @XmlElement for XML binding. The
 * rest are reached only through getters and setters. Planned dates stay as raw strings here, while
 * actual start and end are Timestamps.
 */
package com.zalviria.synapse.bean;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element annotation lets JAXB bind request bodies to this class; the annotated fields
 * are the ones named as XML elements.
 */
@XmlRootElement
public class TestCycleInputBean {
    
    private Integer id;
    
    @XmlElement
    private String name;
    
    @XmlElement
    private String environment;
    
    @XmlElement 
    private String build;
    
    /**
     * The planned dates are kept unparsed, so this bean does not check their format; any date
     * parsing happens outside it.
     */
    @XmlElement
    private String plannedStartDate;
    
    @XmlElement
    private String plannedEndDate;
    
    private String status;

    /**
     * These two fields share names with fields on TestCycleDisplayBean, so the values can be
     * copied across by name.
     */
    private String periodClause;
    private String stringTpId;
    
    /**
     * Actual start and end times are Timestamps, unlike the string planned dates above.
     */
    private Timestamp startTime;
    private Timestamp endTime;

    private Integer applicationId;

    private String triggerKey;

    private String testType;
    
    private String callBackUrl;
    
    private String automationTestingStatus;

    /**
     * Uses a boxed Integer, so null can mean that no execution status was given.
     */
    private Integer executionStatus;
    
    private Integer autoBuildDetailId;

    /**
     * Uses a boxed Long, so it stays null until a setter assigns it.
     */
    private Long executorId;

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    /**
     * JAXB needs a public no-argument constructor to create the bean before it fills the fields.
     */
    public TestCycleInputBean() {
	
    }

    public String getName() {
	return name;
    }

    /**
     * The parameter is named cycleName but sets the name field.
     */
    public void setName(String cycleName) {
	this.name = cycleName;
    }

    public String getEnvironment() {
	return environment;
    }

    public void setEnvironment(String environment) {
	this.environment = environment;
    }

    public String getBuild() {
	return build;
    }

    public void setBuild(String build) {
	this.build = build;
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

    /**
     * Only the five XML-bound fields are printed. Null values appear as the text null, for example
     * {name:null,environment:QA,...}.
     */
    public String toString() {
	StringBuffer buff = new StringBuffer();
	buff.append("{name:").append(name).append(",")
		.append("environment:").append(environment).append(",")
		.append("build:").append(build).append(",")
		.append("plannedStartDate:").append(plannedStartDate).append(",")
		.append("plannedEndDate:").append(plannedEndDate)
		.append("}");

	return buff.toString();
    }

    public String getPeriodClause() {
        return periodClause;
    }

    public void setPeriodClause(String periodClause) {
        this.periodClause = periodClause;
    }

    public String getStringTpId() {
        return stringTpId;
    }

    public void setStringTpId(String stringTpId) {
        this.stringTpId = stringTpId;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public String getTriggerKey() {
        return triggerKey;
    }

    public void setTriggerKey(String triggerKey) {
        this.triggerKey = triggerKey;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getAutomationTestingStatus() {
		return automationTestingStatus;
	}

	public void setAutomationTestingStatus(String automationTestingStatus) {
		this.automationTestingStatus = automationTestingStatus;
	}

    public Integer getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(Integer executionStatus) {
        this.executionStatus = executionStatus;
    }

    public Integer getAutoBuildDetailId() {
        return autoBuildDetailId;
    }

    public void setAutoBuildDetailId(Integer autoBuildDetailId) {
        this.autoBuildDetailId = autoBuildDetailId;
    }


}
