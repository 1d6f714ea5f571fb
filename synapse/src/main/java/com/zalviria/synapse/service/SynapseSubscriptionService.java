package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

public interface SynapseSubscriptionService {

	/**
	 * userId and category are passed only here; updateSubscription identifies the row by
	 * subscriptionId and takes neither.
	 */
	public SubscriptionOutputBean addSubscription(String name, String userId, String category, Integer filterId, String cronExpression, String recipients, boolean isActive) throws InvalidDataException;

	public SubscriptionOutputBean updateSubscription(Integer subscriptionId, String name, Integer filterId, String cronExpression, String recipients, boolean isActive) throws InvalidDataException;

	public boolean deleteSubscription(Integer subscriptionId) throws InvalidDataException;

	public SubscriptionOutputBean getSubscription(Integer subscriptionId) throws InvalidDataException;

	public List<SubscriptionOutputBean> getSubscriptions(String userId) throws InvalidDataException;

	public List<SubscriptionOutputBean> getSubscriptions(String subscriptionName, String userId) throws InvalidDataException;

	/**
	 * Takes no user or name filter, unlike the getSubscriptions overloads.
	 */
	public List<SubscriptionOutputBean> getAllTodaySubscritions() throws InvalidDataException;

}
