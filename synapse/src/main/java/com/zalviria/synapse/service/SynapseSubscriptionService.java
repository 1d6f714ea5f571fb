package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

public interface SynapseSubscriptionService {

	/**
	 * userKey and projectKey are passed only here; updateSubscription identifies the row by
	 * subscriptionId and takes neither.
	 */
	public SubscriptionOutputBean addSubscription(String key, String userKey, String projectKey, Integer templateId, String activeDays, String time, boolean addUserKey) throws InvalidDataException;

	public SubscriptionOutputBean updateSubscription(Integer subscriptionId, String key, Integer templateId, String activeDays, String time, boolean addUserKey) throws InvalidDataException;

	public boolean deleteSubscription(Integer subscriptionId) throws InvalidDataException;

	public SubscriptionOutputBean getSubscription(Integer subscriptionId) throws InvalidDataException;

	public List<SubscriptionOutputBean> getSubscriptions(String userKey) throws InvalidDataException;

	public List<SubscriptionOutputBean> getSubscriptions(String userKey, String projectKey) throws InvalidDataException;

	/**
	 * Takes no user or project filter, unlike the getSubscriptions overloads.
	 */
	public List<SubscriptionOutputBean> getAllTodaySubscritions() throws InvalidDataException;

}
