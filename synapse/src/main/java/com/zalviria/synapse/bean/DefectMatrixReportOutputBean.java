/*
 * Groups report defects into a matrix two ways: chartData is keyed by x legend then y legend, and
 * tableData by y legend then x legend, each cell being a list of issues. addData files one defect
 * into both views and bumps a per-x count in xTotals. initZeros then gives every row the full set
 * of columns, using empty lists, so each cell can be rendered. Call initZeros after the last
 * addData, since a later add can bring new legends that leave gaps again. The getters return the
 * live maps, not copies.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefectMatrixReportOutputBean {
    private Collection<Issue> defects;
    private Map<String, Map<String, List<Issue>>> chartData = new HashMap<String, Map<String,List<Issue>>>();
    private Map<String, Map<String, List<Issue>>> tableData = new HashMap<String, Map<String,List<Issue>>>();
    private Map<String, Integer> xTotals = new HashMap<String, Integer>();
    private String xaxisLabel;
    private String yaxisLabel;
    
    /**
     * Appends without de-duplication, so the same defect added twice is counted twice; HashMap
     * also accepts null legends as keys. Example: ("Open","High",d1), ("Open","Low",d2),
     * ("Closed","High",d3) give chartData {Open:{High:[d1],Low:[d2]},Closed:{High:[d3]}},
     * tableData {High:{Open:[d1],Closed:[d3]},Low:{Open:[d2]}} and xTotals {Open:2,Closed:1}.
     */
    public void addData(String xAxisLegend, String yAxisLegend, Issue defect) {
        // Add for charts
        Map<String, List<Issue>> xAxisData = chartData.get(xAxisLegend);
        if(xAxisData == null) { // Not present. Add new element
            xAxisData = new HashMap<String, List<Issue>>();
            List<Issue> yAxisData = new ArrayList<Issue>();
            yAxisData.add(defect);
            xAxisData.put(yAxisLegend, yAxisData);
            
            chartData.put(xAxisLegend, xAxisData);
        } else {
            List<Issue> yAxisData = xAxisData.get(yAxisLegend);
            if(yAxisData == null) {
                yAxisData = new ArrayList<Issue>();
                xAxisData.put(yAxisLegend, yAxisData);
            }
            yAxisData.add(defect);
        }
        
        // Add for tables
        Map<String, List<Issue>> yViewData = tableData.get(yAxisLegend);
        if(yViewData == null) { // Not present. Add new element
            yViewData = new HashMap<String, List<Issue>>();
            List<Issue> xViewData = new ArrayList<Issue>();
            xViewData.add(defect);
            // Incrementing xview total in Map
            Integer xTotal = xTotals.get(xAxisLegend);
            if(xTotal == null) {
                xTotals.put(xAxisLegend, 1);
            } else {
                xTotals.put(xAxisLegend, xTotal.intValue() + 1);
            }
            
            yViewData.put(xAxisLegend, xViewData);
            
            tableData.put(yAxisLegend, yViewData);
        } else {
            List<Issue> xViewData = yViewData.get(xAxisLegend);
            if(xViewData == null) {
                xViewData = new ArrayList<Issue>();
                yViewData.put(xAxisLegend, xViewData);
            }
            xViewData.add(defect);
            
            // Incrementing xview total in Map
            Integer xTotal = xTotals.get(xAxisLegend);
            if(xTotal == null) {
                xTotals.put(xAxisLegend, 1);
            } else {
                xTotals.put(xAxisLegend, xTotal.intValue() + 1);
            }
        }
    }
    
    /**
     * Initiate all '0' values for charts and tables
     */
    public void initZeros() {
        // For charts
        Set<String> yLabels = new HashSet<String>();
        // The first pass collects every y legend used under any x, and the second adds an empty
        // list for each missing pair. With the example above, Closed gains Low:[] in chartData.
        // xTotals is left as is, since empty cells add no defects.
        if(chartData != null) {
            // Forming all y axis labels for charts
            for(String xKey: chartData.keySet()) {
                Map<String, List<Issue>> xAxisData = chartData.get(xKey);
                if(xAxisData != null) {
                    for(String yAxis: xAxisData.keySet()) {
                        yLabels.add(yAxis);
                    }
                }
            }
            // Populating zero values if any missing
            for(String xKey: chartData.keySet()) {
                Map<String, List<Issue>> xAxisData = chartData.get(xKey);
                if(xAxisData != null) {
                    for(String yAxis: yLabels) {
                        List<Issue> yAxisData = xAxisData.get(yAxis);
                        if(yAxisData == null) {
                            yAxisData = new ArrayList<Issue>();
                            xAxisData.put(yAxis, yAxisData);
                            // Re-puts the same map under an existing key, which is not a
                            // structural change to chartData, so the keySet iteration does not
                            // fail.
                            chartData.put(xKey, xAxisData);
                        }
                    }
                }
            }
        }
        
        // For tables
        Set<String> xLabels = new HashSet<String>();
        // Mirror of the chart pass with the axes swapped; in the example, Low gains Closed:[] in
        // tableData.
        if(tableData != null) {
            // Forming all x axis labels for tables
            for(String yKey: tableData.keySet()) {
                Map<String, List<Issue>> yAxisData = tableData.get(yKey);
                if(yAxisData != null) {
                    for(String xAxis: yAxisData.keySet()) {
                        xLabels.add(xAxis);
                    }
                }
            }
            // Populating zero values if any missing
            for(String yKey: tableData.keySet()) {
                Map<String, List<Issue>> yAxisData = tableData.get(yKey);
                if(yAxisData != null) {
                    for(String xAxis: xLabels) {
                        List<Issue> xAxisData = yAxisData.get(xAxis);
                        if(xAxisData == null) {
                            xAxisData = new ArrayList<Issue>();
                            yAxisData.put(xAxis, xAxisData);
                            tableData.put(yKey, yAxisData);
                        }
                    }
                }
            }
        }
    }

    
    public Collection<Issue> getDefects() {
        return defects;
    }
    public void setDefects(Collection<Issue> defects) {
        this.defects = defects;
    }
    public String getXaxisLabel() {
        return xaxisLabel;
    }
    public void setXaxisLabel(String xaxisLabel) {
        this.xaxisLabel = xaxisLabel;
    }
    public String getYaxisLabel() {
        return yaxisLabel;
    }
    public void setYaxisLabel(String yaxisLabel) {
        this.yaxisLabel = yaxisLabel;
    }
    public Map<String, Map<String, List<Issue>>> getChartData() {
        return chartData;
    }
    public Map<String, Map<String, List<Issue>>> getTableData() {
        return tableData;
    }
    /**
     * Live map of per-x defect counts, keyed by the same x legends as chartData.
     */
    public Map<String, Integer> getxTotals() {
        return this.xTotals;
    }
    
}
