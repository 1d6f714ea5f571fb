package com.zalviria.synapse.util.comparator;

import com.zalviria.synapse.bean.TestCycleOutputBean;

import java.util.Comparator;

/**
 * Orders cycles by actual start time, ascending; cycles not started come first. Equal start
 * times are ordered by ID.
 */
public class TestCycleBeanComparator implements Comparator<TestCycleOutputBean> {

	@Override
	public int compare(TestCycleOutputBean o1, TestCycleOutputBean o2) {
		if (o1.getStartTime() == null && o2.getStartTime() != null) {
			return -1;
		}
		if (o1.getStartTime() != null && o2.getStartTime() == null) {
			return 1;
		}
		if (o1.getStartTime() != null) {
			int byStart = o1.getStartTime().compareTo(o2.getStartTime());
			if (byStart != 0) {
				return byStart;
			}
		}
		return o1.getID().compareTo(o2.getID());
	}

}
