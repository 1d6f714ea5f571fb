/*
 * Declares operations on active jobs, each addressed by a String key: checking whether a key is in
 * process, reading job details, and creating, updating and deleting keys.
 */
package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.ActiveJobInputBean;
import com.zalviria.synapse.bean.ActiveJobOutputBean;

public interface ActiveJobManager {

	boolean isKeyAlreadyInProcess(String key);

	ActiveJobOutputBean getJobDetails(String key);

	void updateActiveJobBean(ActiveJobInputBean activeJobInputBean);

	void updateValueForGivenKey(String key, String value);

	void createKey(String key, String url);

	void deleteKey(String key);

}
