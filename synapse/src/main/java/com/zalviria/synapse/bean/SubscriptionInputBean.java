/*
 * Holds a report subscription as the settings form submits it: its id, name, schedule, time,
 * recipients and whether it is active. Each value is read and written through a plain getter and
 * setter with no checks.
 */
package com.zalviria.synapse.bean;

/**
 * Report subscription as entered on the settings form.
 */
public class SubscriptionInputBean {

	private String subscriptionId;
	private String name;
	private String schedule;
	private String time;
	private String recipients;
	/**
	 * A primitive, so it is false when never set, while the String fields stay null.
	 */
	private boolean active;

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
