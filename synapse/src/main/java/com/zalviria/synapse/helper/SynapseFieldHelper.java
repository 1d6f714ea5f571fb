package com.zalviria.synapse.helper;

import com.zalviria.synapse.bean.ImportBean;
import com.zalviria.synapse.bean.TestStepInputBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SynapseFieldHelper {
	
	private List<String> stepsList;
	private List<String> expectedResultList;
	private List<TestStepInputBean> testStepBeans;
	
	private static final Logger log = Logger.getLogger(SynapseFieldHelper.class);

	public SynapseFieldHelper() {
		super();
	}
	
	//building the list of Synapse fields offered for mapping
	public Map<String,List<String>> getSynapseFieldSet(boolean showStepData){
		Map<String, List<String>> synapseFieldToSet = new HashMap<String, List<String>>(); 
		List<String> synapseFieldList = new ArrayList<String>(); // Creating list of Synapse field names
		synapseFieldList.add("Step ID");
		synapseFieldList.add("Step");
		synapseFieldList.add("Expected Result");
		synapseFieldList.add("Requirement");
		synapseFieldList.add("Test Suite");
		synapseFieldList.add("Estimate");
		// read by the CSV reader: the row's kind (test case or requirement) and the record it links to
		synapseFieldList.add("Synapse Issue Type");
		synapseFieldList.add("Synapse Issue Link");
		
		
		if(showStepData)
			synapseFieldList.add("Test Data");
		
		synapseFieldToSet.put("synapse.import.label.jirafield.synapse.fields",synapseFieldList); 

		return synapseFieldToSet;
	}
	// Loading the synapse fields
	public void loadSynapseFields(ImportBean caseBean){
		log.debug("Loading Synapse field - steps");
		Map<Integer, TestStepInputBean> map = caseBean.getStepExpResult();// Getting Key:Integer, Test Step Input bean from key Value pair.
		List<TestStepInputBean> testStepBeans = new ArrayList<TestStepInputBean>(); // Creating list of type test step input bean
		if(map != null){
			log.debug("map.keySet() : "+map.keySet().size());
			 for(Integer stepId : map.keySet()){
				log.debug("stepId : "+stepId);
				TestStepInputBean testStepBean = map.get(stepId);
				testStepBeans.add(testStepBean); // Adding Test Step Input Bean to list
			}
		}
		
		this.testStepBeans = testStepBeans;
		
		log.debug("Loaded Synapse fields - steps :"+testStepBeans);
	}
	
	
	public List<String> getStepsList() {
		return stepsList;
	}

	public List<String> getExpectedResultList() {
		return expectedResultList;
	}
	public List<TestStepInputBean> getTestStepBeans() {
		return testStepBeans;
	}
	

}
