package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.SubscriptionOutputBean;

import java.util.List;

public interface SynapseSubscriptionManager {

	/**
	 * Only add takes userId and category.
	 */
	public SubscriptionOutputBean addSubscription(String name, Long userId, String category, Integer filterId, String cronExpression, String recipients, boolean isActive);

	/**
	 * Takes the subscription id first; the other fields come in the order of addSubscription.
	 */
	public SubscriptionOutputBean updateSubscription(Integer id, String name, Integer filterId, String cronExpression, String recipients, boolean isActive);

	public boolean deleteSubscription(Integer id);

	public SubscriptionOutputBean getSubscription(Integer id);

	public List<SubscriptionOutputBean> getSubscriptions(String subscriptionName, Long userId);

	public List<SubscriptionOutputBean> getSubscriptions(Long userId);

	public List<SubscriptionOutputBean> getAllSubscriptions();

}
