/*
 * Orders test run output beans by ascending numeric ID, so ID 3 comes before ID 7, and equal IDs
 * return 0.
 */
package com.zalviria.synapse.util.comparator;

import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.Comparator;

public class TestRunBeanComparator implements Comparator<TestRunOutputBean> 
{
	@Override
	public int compare(TestRunOutputBean o1, TestRunOutputBean o2) {
		
		if(o1.getID() > o2.getID()){
			return 1;
		} else if(o1.getID() < o2.getID()){
			return -1;
		}
		
		return 0;
	}

}
