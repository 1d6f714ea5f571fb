/*
 * Supplies issue ids to leave out of picker results for an id and kind.
 */
package com.zalviria.synapse.core.issue.picker;

import java.util.List;

public interface IssuePickerService {

	public List<Long> getExclusionIssueList(Long id,String fetchType);
	
}
