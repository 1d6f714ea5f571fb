/*
 * Exposes a TestIteration as an XML/JSON-ready view. Each scalar getter reads straight from the
 * wrapped iteration. The iteration's params are wrapped into IterationParamOutputBean objects
 * once, on first request, and that list is then reused.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.IterationParam;
import com.zalviria.synapse.ao.TestIteration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestIterationOutputBean {

	private TestIteration testIteration;
	private List<IterationParamOutputBean> iterationParams;
	
	public TestIterationOutputBean(TestIteration testIteration) {
		this.testIteration = testIteration;
	}
	
	@XmlElement
	public Integer getId(){
		return testIteration.getID();
	}
	
	@XmlElement
	public String getName(){
		return testIteration.getName();
	}
	
	@XmlElement
	public Integer getOrderNumber(){
		return testIteration.getOrderNumber();
	}
	
	@XmlElement
	public Long getTestCase(){
		return testIteration.getTestCase();
	}
	
	@XmlElement
	public List<IterationParamOutputBean> getIterationParams(){
		// The list is built only on the first call, and later calls return the same list, so
		// params added to the iteration after that do not show up. A null or empty params array
		// leaves an empty list, never null.
		if(iterationParams == null){
			iterationParams = new ArrayList<IterationParamOutputBean>();
			IterationParam iterationParam[] = testIteration.getIterationParams(); 
			if(iterationParam != null && iterationParam.length > 0 ){
				for(IterationParam ip : iterationParam){
					iterationParams.add(new IterationParamOutputBean(ip));
				}
			}
		}
		
		return iterationParams;
		
	}
}
