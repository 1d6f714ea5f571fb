package com.zalviria.synapse.util.comparator;

import com.zalviria.synapse.bean.TestRunHistoryOutputBean;

import java.util.Comparator;

/**
 * Orders run history entries by execution time, ascending; entries without a time come first.
 * Equal times are ordered by ID.
 */
public class TestRunHistoryComparator implements Comparator<TestRunHistoryOutputBean> {

	@Override
	public int compare(TestRunHistoryOutputBean o1, TestRunHistoryOutputBean o2) {
		if (o1.getExecutionTime() == null && o2.getExecutionTime() != null) {
			return -1;
		}
		if (o1.getExecutionTime() != null && o2.getExecutionTime() == null) {
			return 1;
		}
		if (o1.getExecutionTime() != null) {
			int byTime = o1.getExecutionTime().compareTo(o2.getExecutionTime());
			if (byTime != 0) {
				return byTime;
			}
		}
		return o1.getID().compareTo(o2.getID());
	}

}
