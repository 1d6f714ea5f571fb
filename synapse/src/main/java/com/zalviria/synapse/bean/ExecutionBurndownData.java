/*
 * Holds the actual and ideal series for a burndown chart as lists of ChartJSDataSet points, filled
 * by addDataSet and addIdealDataSet. It is marshalled as a JAXB root element together with a date
 * format string. getIdealJSONData and getActualJSONData turn their series into a JSON array string
 * of {x, y, r} objects in list order.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExecutionBurndownData {
	
	@XmlElement
	private List<ChartJSDataSet> dataSet = new ArrayList<ChartJSDataSet>();

	@XmlElement
	private List<ChartJSDataSet> idealDataSet = new ArrayList<ChartJSDataSet>();
	
    
    public void addDataSet(ChartJSDataSet dataSet) {
    	this.dataSet.add(dataSet);
    }
    
    public void addIdealDataSet(ChartJSDataSet dataSet) {
    	this.idealDataSet.add(dataSet);
    }

    @XmlElement
    private String dateFormat = "YYYY-MM-DD";
    
    public List<ChartJSDataSet> getDataSet() {
        return dataSet;
    }

    public List<ChartJSDataSet> getIdealDataSet() {
        return idealDataSet;
    }
	
    public String getIdealJSONData(){
        JSONObject responseDetailsJson = new JSONObject();
    	JSONArray jsonArray=new JSONArray();
    	// A point whose put throws JSONException is skipped after its stack trace is printed, and
    	// the loop goes on; an empty series yields "[]".
    	for(ChartJSDataSet p : idealDataSet){    
    	JSONObject idealChartData = new JSONObject();
    	try {
			idealChartData.put("x", p.getX());
			idealChartData.put("y", p.getY());
			idealChartData.put("r", p.getRadius());
			jsonArray.put(idealChartData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	}
    	try {
			// The array is put under a key and read back only to get its string form, so the
			// returned text holds just the array; null is returned if this step throws.
			responseDetailsJson.put("ideal", jsonArray);
			return responseDetailsJson.get("ideal").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    public String getActualJSONData(){
        JSONObject responseDetailsJson = new JSONObject();
    	JSONArray jsonArray=new JSONArray();
    	for(ChartJSDataSet p : dataSet){    
    	JSONObject actualChartData = new JSONObject();
    	try {
			actualChartData.put("x", p.getX());
			actualChartData.put("y", p.getY());
			actualChartData.put("r", p.getRadius());
			jsonArray.put(actualChartData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	}
    	try {
			// Uses the same key as the ideal method, which never appears in the output.
			responseDetailsJson.put("ideal", jsonArray);
			return responseDetailsJson.get("ideal").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
    }
    
}
