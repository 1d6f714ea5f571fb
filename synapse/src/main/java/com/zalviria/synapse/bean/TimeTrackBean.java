/*
 * Stores time tracking figures for serialization without computing anything. Setting a figure
 * leaves its percent and label untouched, so callers must set all three themselves.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Estimate, effort and forecast values with their percentages and display labels.
 */
@XmlRootElement
public class TimeTrackBean {
    @XmlElement
    private Long estimate;
    @XmlElement
    private String estimateDisplayLabel = "";
    @XmlElement
    private Long effort;
    @XmlElement
    private String effortDisplayLabel = "";
    @XmlElement
    private Float estimatePercent = 0.0f;
    @XmlElement
    private Float effortPercent = 0.0f;
    @XmlElement
    private Long forecast;
    @XmlElement
    private Float forecastPercent = 0.0f;
    @XmlElement
    private String forecastDisplayLabel = "";

    public Long getEstimate() {
        return estimate;
    }

    public void setEstimate(Long estimate) {
        this.estimate = estimate;
    }

    public String getEstimateDisplayLabel() {
        return estimateDisplayLabel;
    }

    public void setEstimateDisplayLabel(String estimateDisplayLabel) {
        this.estimateDisplayLabel = estimateDisplayLabel;
    }

    public Long getEffort() {
        return effort;
    }

    public void setEffort(Long effort) {
        this.effort = effort;
    }

    public String getEffortDisplayLabel() {
        return effortDisplayLabel;
    }

    public void setEffortDisplayLabel(String effortDisplayLabel) {
        this.effortDisplayLabel = effortDisplayLabel;
    }

    public Float getEstimatePercent() {
        return estimatePercent;
    }

    public void setEstimatePercent(Float estimatePercent) {
        this.estimatePercent = estimatePercent;
    }

    public Float getEffortPercent() {
        return effortPercent;
    }

    public void setEffortPercent(Float effortPercent) {
        this.effortPercent = effortPercent;
    }

    public Long getForecast() {
        return forecast;
    }

    /**
     * Stores the given value in forecast; the parameter name differs from the field, but the field
     * is the same.
     */
    public void setForecast(Long effortForecast) {
        this.forecast = effortForecast;
    }

    public Float getForecastPercent() {
        return forecastPercent;
    }

    public void setForecastPercent(Float forecastPercent) {
        this.forecastPercent = forecastPercent;
    }

    public String getForecastDisplayLabel() {
        return forecastDisplayLabel;
    }

    public void setForecastDisplayLabel(String forecastDisplayLabel) {
        this.forecastDisplayLabel = forecastDisplayLabel;
    }

}
