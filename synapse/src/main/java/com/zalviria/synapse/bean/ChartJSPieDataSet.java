/*
 * Chart data is built by appending to label, data and colour lists, and each numeric addDataSet
 * call adds one entry to all three at the same index. Colours are either passed in or generated at
 * random. The string getters turn a list's toString form into comma-separated text without the
 * brackets.
 */
package com.zalviria.synapse.bean;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Pie chart data: parallel lists of labels, values and colours, or a single
 * string data value.
 */
@XmlRootElement
public class ChartJSPieDataSet {

	@XmlElement
	private ArrayList<String> label = new ArrayList<String>();
	@XmlElement
	private ArrayList<Integer> data = new ArrayList<Integer>();
	@XmlElement
	private ArrayList<String> color = new ArrayList<String>();
	@XmlElement
	private String stringdata = null;

	public void addDataSet(String label, Integer data, String color) {
		this.label.add(label);
		this.data.add(data);
		this.color.add(color);
	}

	public void addDataSet(String label, Integer data) {
		this.label.add(label);
		this.data.add(data);
		this.color.add(randomColor());
	}

	/**
	 * Adds nothing to the data list, so after this call the label and colour lists are longer than
	 * data. stringdata keeps only the most recent value passed.
	 */
	public void addDataSet(String label, String stringdata, String color) {
		this.label.add(label);
		this.stringdata = stringdata;
		this.color.add(color);
	}

	public ArrayList<String> getLabel() {
		return label;
	}

	public ArrayList<Integer> getData() {
		return data;
	}

	public ArrayList<String> getColor() {
		return color;
	}

	/**
	 * Math.random() lies in [0,1), so the rounded result ranges from 0 to 255 inclusive.
	 */
	private long randomColorFactor() {
		return Math.round(Math.random() * 255);
	}

	/**
	 * Produces text such as rgba(12,200,37,0.9), always with alpha 0.9, so repeated calls can give
	 * different colours for the same label.
	 */
	private String randomColor() {
		return "rgba(" + randomColorFactor() + "," + randomColorFactor() + "," + randomColorFactor() + ",0.9)";
	}

	public String getStringdata() {
		return stringdata;
	}

	public void setStringdata(String stringdata) {
		this.stringdata = stringdata;
	}

	/**
	 * For labels [Pass, Fail] this returns Pass, Fail.
	 */
	public String getStringLabel() {
		return getDefectKeys(label.toString());
	}

	public String getStringColor() {
		return getDefectKeys(color.toString());
	}

	// Strips the surrounding brackets of a list's toString() form
	public String getDefectKeys(String rawKeys) {
		// Null or blank input gives an empty string. Otherwise the first and last characters are
		// dropped, so [a, b] becomes a, b.
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1);
		} else {
			return "";
		}
	}
}
