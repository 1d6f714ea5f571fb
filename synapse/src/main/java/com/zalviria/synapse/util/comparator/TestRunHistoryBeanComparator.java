/*
 * Orders run history beans by the natural ordering of their execution times. A null bean sorts
 * before any non-null one, and two nulls compare as equal.
 */
package com.zalviria.synapse.util.comparator;

import com.zalviria.synapse.bean.TestRunHistoryOutputBean;

import java.util.Comparator;

public class TestRunHistoryBeanComparator implements Comparator<TestRunHistoryOutputBean> {

	@Override
	public int compare(TestRunHistoryOutputBean arg0, TestRunHistoryOutputBean arg1) {
		if (arg0 == null && arg1 == null){
			return 0;
		}
		if (arg0 != null && arg1 != null){
			return arg0.getExecutionTime().compareTo(arg1.getExecutionTime());
		}
		if (arg0 == null){
			return -1;
		}
		if (arg1 == null){
			return 1;
		}

		return 0;
	}
}
