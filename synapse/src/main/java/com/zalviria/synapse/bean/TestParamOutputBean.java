/*
 * Presents a TestParam for XML/JSON output. Scalar getters read through to the wrapped param, and
 * its values are wrapped once into TestParamValueOutputBean objects and cached. Equality and
 * hashing depend only on the param id.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestParam;
import com.zalviria.synapse.ao.TestParamValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestParamOutputBean {

	public static final Integer SCOPE_PROJECT = 0;
	public static final Integer SCOPE_TEST_CASE = 1;


	protected TestParam testParam;
	List<TestParamValueOutputBean> testParamValues;
	
    public TestParamOutputBean(TestParam testParam) {
        this.testParam = testParam;        
    }
    
    @XmlElement
    public Integer getId(){
    	return testParam.getID();
    }
    
    @XmlElement
    public String getName(){
        return testParam.getName();
    }
    
    @XmlElement
    public Integer getScope(){
        return testParam.getScope();
    }
    
    @XmlElement
    public Long getScopeRefId(){
        return testParam.getScopeRefId();
    }
    
    @XmlElement
    public Collection<TestParamValueOutputBean> getTestParamValues() {
    	// The first call builds and caches the list; a null or empty values array gives an empty
    	// list. Later calls return the cached list unchanged.
    	if(testParamValues == null){
	        testParamValues = new ArrayList<TestParamValueOutputBean>();
	        TestParamValue[] paramValues = testParam.getTestParamValues();
	        if(paramValues != null && paramValues.length > 0 ){
	            for(TestParamValue paramValue : paramValues){
	                testParamValues.add(new TestParamValueOutputBean(paramValue));
	            }
	        }
	        return testParamValues;
    	}else{
    		return testParamValues;
    	}
    }
    
    @Override
    public boolean equals(Object other) {
    	if(!(other instanceof TestParamOutputBean)){
    		return false;
    	}
    	TestParamOutputBean othr = (TestParamOutputBean) other;
    	// Two beans are equal when their ids match as ints, whatever their other fields hold.
    	if(this.getId().intValue() == othr.getId().intValue()){
    		return true;
    	}
    	return false;
    }
    
    @Override
    public int hashCode() {
    	// The hash comes from the id alone, so equal ids give equal hashes. Example: id 25 gives
    	// result 25/10 = 2 and hash 37*2+25 = 99; an id of 0 or below uses 1/10 = 0, so the hash
    	// is just the id.
    	int result = (this.getId().intValue() > 0 ? this.getId().intValue() : 1) / 10;
    	int temp = this.getId();
    	return 37 * result + temp;
    }


}
