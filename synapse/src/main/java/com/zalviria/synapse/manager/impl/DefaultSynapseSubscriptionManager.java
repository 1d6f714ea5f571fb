/*
 * Creates, changes, deletes and looks up Subscription rows through ActiveObjects, wrapping each
 * row in a SubscriptionOutputBean before returning it. Single-record methods find the row by
 * primary key and report a missing row with null or false instead of throwing. List methods query
 * by name and user id, by user id alone, or with no filter.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.Subscription;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.manager.SynapseSubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultSynapseSubscriptionManager implements SynapseSubscriptionManager {

    private static final Logger log = Logger.getLogger(DefaultSynapseSubscriptionManager.class);
    private final ActiveObjects activeObjects;

    public DefaultSynapseSubscriptionManager(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Stores the user id twice, as text in USER and as a number in USER_ID; the lookups here
     * filter only on USER_ID. A null result from create is passed on as null.
     */
    @Override
    public SubscriptionOutputBean addSubscription(String name, Long userId, String category, Integer filterId, String cronExpression, String recipients,
            boolean isActive) {
        Subscription subscription = activeObjects.create(Subscription.class, new DBParam("NAME", name), new DBParam("USER", String.valueOf(userId)), new DBParam("USER_ID", userId), new DBParam("CATEGORY", category), new DBParam("FILTER_ID", filterId), new DBParam(
                "CRON_EXPRESSION", cronExpression), new DBParam("RECIPIENTS", recipients), new DBParam("ACTIVE", isActive));
        if (subscription != null) {
            log.info("Subscription successfully created; Name:" + name);
            return new SubscriptionOutputBean(subscription);
        } else {
            log.info("Subscription creation failed; Name:" + name);
            return null;
        }
    }

    /**
     * Changes name, filter, cron expression, recipients and the active flag. Returns null when no
     * subscription has the id.
     */
    @Override
    public SubscriptionOutputBean updateSubscription(Integer id, String name, Integer filterId, String cronExpression, String recipients, boolean isActive) {
        Subscription subscription = activeObjects.get(Subscription.class, id);
        if (subscription != null) {
            // All five fields are overwritten, so a caller that wants to keep one must pass its
            // current value; category and user stay as they were.
            subscription.setName(name);
            subscription.setFilterId(filterId);
            subscription.setCronExpression(cronExpression);
            subscription.setRecipients(recipients);
            subscription.setActive(isActive);
            subscription.save();
            log.info("Subscription successfully updated; Name:" + name);
            return new SubscriptionOutputBean(subscription);
        } else {
            log.info("Subscription updation failed; Name:" + name);
            return null;
        }
    }

    /**
     * Returns true only when a row with the id existed and was handed to delete; an unknown id
     * removes nothing and returns false.
     */
    @Override
    public boolean deleteSubscription(Integer id) {
        Subscription subscription = activeObjects.get(Subscription.class, id);
        if (subscription != null) {
            activeObjects.delete(subscription);
            log.info("Subscription successfully deleted; Name:" + subscription.getName());
            return true;
        } else {
            log.info("Subscription was not deleted; Id:" + id);
            return false;
        }
    }

    /**
     * An unknown id gives null rather than an empty bean.
     */
    @Override
    public SubscriptionOutputBean getSubscription(Integer id) {
        Subscription subscription = activeObjects.get(Subscription.class, id);
        if (subscription != null) {
            return new SubscriptionOutputBean(subscription);
        }
        return null;
    }

	/**
	 * Matches the exact name and the user id together; unlike the other list methods it returns
	 * null, not an empty list, when nothing matches, so callers must check for null.
	 */
	@Override
	public List<SubscriptionOutputBean> getSubscriptions(String subscriptionName, Long userId) {
		List<SubscriptionOutputBean> allsimilarSubscriptions = new ArrayList<>();
		Subscription[] subscriptions = activeObjects.find(Subscription.class, Query.select().where("NAME = ? AND USER_ID = ?", subscriptionName,userId));
		if (subscriptions != null && subscriptions.length > 0) {
			for (Subscription subscription : subscriptions) {
				allsimilarSubscriptions.add(new SubscriptionOutputBean(subscription));
			}
			return allsimilarSubscriptions; 
		}
        return null;
	}
	/**
	 * Returns the subscriptions of one user, or an empty list when there are none.
	 */
	@Override
	public List<SubscriptionOutputBean> getSubscriptions(Long userId) {
		Subscription[] subscriptions = activeObjects.find(Subscription.class, Query.select().where(
				"USER_ID = ?",userId));
				List<SubscriptionOutputBean> subsriptionList = new ArrayList<>();
				if ((subscriptions != null) && (subscriptions.length > 0))
				{
					for (Subscription subscription : subscriptions) {
						subsriptionList.add(new SubscriptionOutputBean(subscription));
					}
				}
				return subsriptionList;
	}

	/**
	 * Loads every Subscription row with no filter, so the list grows with the whole table; an
	 * empty table gives an empty list.
	 */
	@Override
	public List<SubscriptionOutputBean> getAllSubscriptions() {
		Subscription[] subscriptions = activeObjects.find(Subscription.class);
      List<SubscriptionOutputBean> subsriptionList = new ArrayList<>();
       if ((subscriptions != null) && (subscriptions.length > 0))
       {
    	   for (Subscription subscription : subscriptions) {
    		   subsriptionList.add(new SubscriptionOutputBean(subscription));
    	   }
       }
       return subsriptionList;
	}
}
