/*
 * Manages report subscriptions. Create, update, delete and lookup calls go to
 * SynapseSubscriptionManager, with string user ids converted to Long. The read methods add the
 * name of each subscription's filter from SynapseFilterService as its report name.
 * getAllTodaySubscritions picks the subscriptions whose cron expression matches the current
 * minute.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.caesium.cron.rule.CronExpression;
import com.atlassian.scheduler.caesium.cron.rule.DateTimeTemplate;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.manager.SynapseSubscriptionManager;
import com.zalviria.synapse.service.SynapseSubscriptionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefaultSynapseSubscriptionService implements SynapseSubscriptionService{
	
	private final static Logger log = Logger.getLogger(DefaultSynapseSubscriptionService.class);
	
	private SynapseSubscriptionManager subscriptionManager;
	private SynapseFilterService synapseFilterService;
	
	public DefaultSynapseSubscriptionService(SynapseSubscriptionManager synapseSubscriptionManager, 
			SynapseFilterService synapseFilterService) {
		this.subscriptionManager = synapseSubscriptionManager;
		this.synapseFilterService = synapseFilterService;
	}
	
	@Override
	public SubscriptionOutputBean addSubscription(String name, String userId, String category, Integer filterId,
			String cronExpression, String recipients, boolean isActive) throws InvalidDataException {
		// Long.valueOf throws NumberFormatException when userId is null or not a number, before
		// the manager is reached.
		return subscriptionManager.addSubscription(name, Long.valueOf(userId), category, filterId, cronExpression, recipients, isActive);
	}
	
	@Override
	public SubscriptionOutputBean updateSubscription(Integer id, String name, Integer filterId, String cronExpression,
			String recipients, boolean isActive) throws InvalidDataException {
		return subscriptionManager.updateSubscription(id, name, filterId, cronExpression, recipients, isActive);
	}
	
	@Override
	public boolean deleteSubscription(Integer id) throws InvalidDataException {
		return subscriptionManager.deleteSubscription(id);
	}
	
	@Override
	public SubscriptionOutputBean getSubscription(Integer id) throws InvalidDataException {
		// A null subscription is returned as is, and the report name is set only when the filter
		// lookup finds a filter.
		SubscriptionOutputBean subscriptionOutputBean = subscriptionManager.getSubscription(id);
		if(subscriptionOutputBean != null){
			SynapseFilterOutputBean filter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
			if(filter != null){
				subscriptionOutputBean.setReportName(filter.getFilterName());
			}
		}
		return subscriptionOutputBean;
	}
	
	@Override
	public List<SubscriptionOutputBean> getSubscriptions(String subscriptionName, String userId) throws InvalidDataException {
		log.debug("Fetching Subscription of name:"+subscriptionName);
		// A blank name is rejected before the user id is parsed, so that check wins over a bad
		// user id.
		if(StringUtils.isBlank(subscriptionName)){
			throw new InvalidDataException("Invalid subscription name provided");
		}
		return subscriptionManager.getSubscriptions(subscriptionName, Long.valueOf(userId));
	}
	
	@Override
	public List<SubscriptionOutputBean> getSubscriptions(String userId) throws InvalidDataException{
		log.debug("Fetching Subscription for user:"+userId);
		// Makes one filter lookup per subscription to fill its report name.
		List<SubscriptionOutputBean> subscriptions = subscriptionManager.getSubscriptions(Long.valueOf(userId));
		if(subscriptions != null && subscriptions.size() > 0){
			for(SubscriptionOutputBean subscriptionOutputBean : subscriptions){
				SynapseFilterOutputBean filter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
				if(filter != null){
					subscriptionOutputBean.setReportName(filter.getFilterName());
				}
			}
		}
		return subscriptions;
	}
	
	@Override
	public List<SubscriptionOutputBean> getAllTodaySubscritions() throws InvalidDataException{
		// Stays null when the manager returns null or no subscriptions; otherwise an empty list
		// means none matched.
		List<SubscriptionOutputBean> todaysSubscription = null;
		final DateTimeTemplate now = new DateTimeTemplate(new Date(), null);
		// Seconds are zeroed so each expression is tested against the start of the current minute;
		// at 09:30:47 the check uses 09:30:00, so "0 30 9 * * ?" matches only when this runs
		// during that minute.
		now.setSecond(0);
		final List<SubscriptionOutputBean> allSubscriptions = subscriptionManager.getAllSubscriptions();
		if(allSubscriptions != null && allSubscriptions.size() > 0){
			todaysSubscription = new ArrayList<SubscriptionOutputBean>();
			for(SubscriptionOutputBean subscripton : allSubscriptions){
				try {
					// Each expression is parsed on its own; a syntax error is logged and only that
					// subscription is skipped.
					CronExpression expression = CronExpressionParser.parse(subscripton.getCronExpression());
					log.info("Expression is :" + expression);
					log.info("Now is :" + now);
					boolean isMatching = expression.matches(now);
					if(isMatching == true){
						todaysSubscription.add(subscripton);
						log.info("Cron expression "+subscripton.getCronExpression()+" matches the rule for the subscription '"+subscripton.getName()+"'");
					} else {
						log.info("Cron expression "+subscripton.getCronExpression()+" doesn't match the rule for the subscription '"+subscripton.getName()+"'");
					}
				} catch (CronSyntaxException e) {
					log.debug(e.getMessage(), e);
					log.error(e.getMessage());
				}
			}
		}
		return todaysSubscription;
	}
}
