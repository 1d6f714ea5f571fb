/*
 * Sorts ColumnOutputBean objects ascending by order value, as ColumnConfigOutputBean.getColumns
 * needs.
 */
package com.zalviria.synapse.core.column.config;

import java.util.Comparator;

public class ColumnOrderComparator implements Comparator<ColumnOutputBean>{
	

	public int compare(ColumnOutputBean o1, ColumnOutputBean o2) {
		return o1.getOrder().compareTo(o2.getOrder());
	}

}
