package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.SubscriptionOutputBean;

import java.util.List;

public interface SynapseSubscriptionManager {

	/**
	 * Argument order differs from update. Here synapseType comes before jobType, and only add
	 * takes projectId and query.
	 */
	public SubscriptionOutputBean addSubscription(String name, Long projectId, String synapseType, Integer jobType, String userKeysEmails, String query, boolean isSynapse);

	/**
	 * jobType comes before synapseType, the reverse of addSubscription.
	 */
	public SubscriptionOutputBean updateSubscription(Integer id, String name, Integer jobType, String synapseType, String userKeysEmails, boolean isSynapse);

	public boolean deleteSubscription(Integer id);

	public SubscriptionOutputBean getSubscription(Integer id);

	public List<SubscriptionOutputBean> getSubscriptions(String email, Long id);

	public List<SubscriptionOutputBean> getSubscriptions(Long projectId);

	public List<SubscriptionOutputBean> getAllSubscriptions();

}
