/*
 * Lets the logged-in Jira user list, create, edit and delete their report subscriptions. The
 * request binds form values through the setters. The two save actions copy them into a
 * SubscriptionInputBean and check it with validateInputs. They then turn schedule, time and day
 * fields into a cron expression through CronEditorBean and CronExpressionGenerator, map recipient
 * user names to a comma-separated id list, and call SynapseSubscriptionService. A failed
 * validation reloads the page data and returns ERROR; a successful save or delete redirects to the
 * subscription list. The scheduleChanged flag, reset by the edit view, decides whether an edit
 * rebuilds the cron.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.core.cron.CronEditorBean;
import com.atlassian.core.cron.generator.CronExpressionGenerator;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.SubscriptionInputBean;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.service.SynapseSubscriptionService;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MySettingsAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	
	private final static Logger log = Logger.getLogger(MySettingsAction.class);

	private String contextPath;
	
	private SynapseSubscriptionService synapseSubscriptionService;
	
	private SynapseFilterService synapseFilterService;
	
	private Collection<SubscriptionOutputBean> subscriptions;
	
	private Collection<SynapseFilterOutputBean> filters;
	
	private SynapseFilterOutputBean selectedFilter;
	
	/**
	 * Bound only for deletion, separate from subscriptionId, which the show-edit and save-edit
	 * actions use.
	 */
	private Integer deleteSubscriptionId;
	
	private String subscriptionName;
	
	/**
	 * Passed unchanged to addSubscription, so new subscriptions get this value unless the request
	 * sets it.
	 */
	private String category = "REPORT";
	
	private Integer filterId;
	
	private String cronExpression;
	
	private String recipients;
	
	private boolean active;
	
	private String schedule;
	
	/**
	 * Holds a day number, or "32" for the last day; the monthly branch may add a "W" suffix to it.
	 */
	private String dayOfMonth;
	
	private boolean nearestWeekday;
	
	/**
	 * Passed as is to CronEditorBean.setSpecifiedDaysOfWeek for the weekly schedule.
	 */
	private String weekDays;
	
	private String scheduleTime;
	
	private boolean includeWeekend;
	
	/**
	 * Read by the view: "new" is set by the new-subscription and validation-failure paths, "edit"
	 * by doShowEditSubscription.
	 */
	private String subscriptionMode;
	
	private Integer subscriptionId;
	
	private SubscriptionOutputBean selectedSubscription;
	
	/**
	 * A string flag: only the exact value "true" makes an edit revalidate and rebuild the
	 * schedule.
	 */
	private String scheduleChanged;
	
	private final I18nHelper i18nHelper;
    private final UserManager userManager;
	
	public MySettingsAction(SynapseSubscriptionService synapseSubscriptionService, SynapseFilterService synapseFilterService,
			I18nHelper i18nHelper, UserManager userManager) {
		this.synapseSubscriptionService = synapseSubscriptionService;
		this.synapseFilterService = synapseFilterService;
		this.i18nHelper = i18nHelper;
		this.userManager = userManager;
	}
	
	public String doShowSubscriptions() {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		try {
			// The user id is passed as a string; if the service throws, subscriptions stays null
			// and the page still renders.
			this.subscriptions = synapseSubscriptionService.getSubscriptions(String.valueOf(user.getId()));			
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		HttpServletRequest request = ExecutingHttpRequest.get();
		// The context path is exposed to the view so it can build links.
		contextPath = request.getContextPath();
		return SUCCESS;
	}
	
	public String doShowMySettings() {
		HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		return SUCCESS;
	}
	
	public String doShowNewSubscription() {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		try {
			this.filters = synapseFilterService.getFiltersForSubscription(String.valueOf(user.getId()));			
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage(), e);
		}
		// No context path is set here, unlike the list and settings actions.
		subscriptionMode = "new";
		return SUCCESS;
	}
	
	public String doSaveNewSubscription() {
		
		try {
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			
			String cron = "";

			SubscriptionInputBean subscriptionInputBean = new SubscriptionInputBean();
			// The chosen filter id goes into the bean's subscription-id slot, which validateInputs
			// checks first, so a form with no filter selected fails with the "invalid" message.
			subscriptionInputBean.setSubscriptionId(filterId == null ? null : String.valueOf(filterId));
			subscriptionInputBean.setName(subscriptionName);
			subscriptionInputBean.setSchedule(schedule);
			subscriptionInputBean.setTime(scheduleTime);
			subscriptionInputBean.setRecipients(recipients);
			subscriptionInputBean.setActive(active);
			
			try {
				validateInputs(subscriptionInputBean, null);			
			} catch (InvalidDataException e) {
				
				// Reloads what the form needs to render again, because the validation error
				// returns to the same view.
				filters = synapseFilterService.getFiltersForSubscription(String.valueOf(user.getId()));
				selectedSubscription = synapseSubscriptionService.getSubscription(subscriptionId);
				HttpServletRequest request = ExecutingHttpRequest.get();
				contextPath = request.getContextPath();
				subscriptionMode = "new";
				
				if (StringUtils.isNotBlank(schedule)) {
					// Cases fall through: "daily" clears both weekDays and dayOfMonth, "weekly"
					// only dayOfMonth, and "monthly" clears weekDays and then returns ERROR in the
					// "cron" case; every path ends in ERROR.
					switch (schedule) {
					case "daily":
						weekDays = null;
						dayOfMonth = null;
					case "weekly":
						dayOfMonth = null;
						break;
					case "monthly":
						weekDays = null;
					case "cron":
						return ERROR;
					}
				}
				return ERROR;
			}

			CronEditorBean cronBean = new CronEditorBean();
			// Zero seconds makes the generated expression fire at the start of the chosen minute.
			cronBean.setSeconds("0");
			
			if (StringUtils.isNotBlank(scheduleTime)) {
				// Fills hour, meridian and minute on the bean; validation has already parsed the
				// same time, so this call does not throw for input that passed.
				populateScheduleTime(scheduleTime, cronBean);
			}			
			
			if (StringUtils.isNotBlank(schedule)) {
				switch (schedule) {
				case "daily" : 
					
					cronBean.setMode("daily");

					// Without weekends, "daily" becomes a days-of-week schedule limited to
					// MON-FRI, overriding the "daily" mode set just above.
					if(!includeWeekend) {
						cronBean.setMode("daysOfWeek");
						cronBean.setSpecifiedDaysOfWeek("MON-FRI");
					} else {
						cronBean.setDayOfMonth("*");
					}					
					break;
					
				case "weekly" : 
					
					dayOfMonth = null;
					cronBean.setMode("daysOfWeek");
					cronBean.setSpecifiedDaysOfWeek(weekDays);					
					break;
					
				case "monthly" : 
					
					weekDays = null;
					cronBean.setMode("daysOfMonth");
					if (StringUtils.isNotBlank(dayOfMonth)) {
						// "32" stands for the last day of the month
						if (dayOfMonth.equals("32")) {
							// In cron syntax "LW" is the last weekday of the month, while plain
							// "L" is the last day.
							if (nearestWeekday) {
								cronBean.setDayOfMonth("LW");
							} else {
								cronBean.setDayOfMonth("L");
							}
						} else {
							if (nearestWeekday) {
								// Appending "W" picks the weekday nearest that day, e.g. "15"
								// becomes "15W".
								cronBean.setDayOfMonth(dayOfMonth + "W");
							} else {
								cronBean.setDayOfMonth(dayOfMonth);
							}
						}
					}					
					break;
					
				case "cron" :

					// The raw expression from the form goes in as the bean's cron string; no other
					// field is set for this mode.
					cronBean.setCronString(cronExpression);
					break;
				}
			}
			
			// Validation rejects a blank schedule for new subscriptions, so one of the switch
			// branches has always filled the bean before this call.
			cron = new CronExpressionGenerator().getCronExpressionFromInput(cronBean);
			
			String userIds = "";
			
			if(StringUtils.isNotBlank(recipients)) {
				// Names that resolve to no user are skipped here; validateInputs has already
				// rejected the request if any name was unknown.
				String[] userNames = recipients.split(",");
				if (userNames != null && userNames.length > 0) {
					for (String userName : userNames) {
						ApplicationUser emailUser = ComponentAccessor.getUserManager().getUserByName(userName.trim());
						if (emailUser != null) {
							// Each id gets a leading comma: recipients "u1, u2" with ids 10 and 12
							// give ",10,12", which the next step trims to "10,12".
							userIds += "," + emailUser.getId();
						}						
					}
				}
			}
			
			if (StringUtils.isNotBlank(userIds)) {
				if (userIds.startsWith(",")) {
					userIds = userIds.substring(1);
				}
			}		
			
			// The filter id is stored as a separate argument, and the user id again as a string.
			synapseSubscriptionService.addSubscription(subscriptionName, String.valueOf(user.getId()), category, filterId, cron, userIds, active);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return ERROR;
		}
		return returnComplete("/secure/ShowSynapseSubscriptions.jspa");
	}
	
	public String doShowEditSubscription() {
		try {
			// Loads the filter and subscription named by the request so the edit form can show
			// their current values.
			selectedFilter = synapseFilterService.getFilter(filterId);
			selectedSubscription = synapseSubscriptionService.getSubscription(subscriptionId);
			// Resets the flag, so saving this form keeps the stored cron unless the page sends
			// "true".
			setScheduleChanged("false");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage(), e);
		}
		subscriptionMode = "edit";
		return SUCCESS;
	}
	
	public String doSaveSubscription() {
		try {
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			
			String cron = "";

			SubscriptionInputBean subscriptionInputBean = new SubscriptionInputBean();
			subscriptionInputBean.setSubscriptionId(filterId == null ? null : String.valueOf(filterId));
			subscriptionInputBean.setName(subscriptionName);
			subscriptionInputBean.setSchedule(schedule);
			subscriptionInputBean.setTime(scheduleTime);
			subscriptionInputBean.setRecipients(recipients);
			subscriptionInputBean.setActive(active);						
			
			// The stored subscription supplies the id and name for the duplicate check, the
			// current cron, and the filter id used by the update.
			SubscriptionOutputBean subscriptionOutputBean = synapseSubscriptionService.getSubscription(subscriptionId);
			
			try {
				SubscriptionInputBean oldSubscriptionInputBean = new SubscriptionInputBean();
				// If nothing is found, the old bean stays empty but is still non-null, so
				// validateInputs follows its edit rules.
				if (subscriptionOutputBean != null) {
					oldSubscriptionInputBean.setSubscriptionId(String.valueOf(subscriptionOutputBean.getID()));
					oldSubscriptionInputBean.setName(subscriptionOutputBean.getName());
				}
				validateInputs(subscriptionInputBean, oldSubscriptionInputBean);			
			} catch (InvalidDataException e) {
				
				filters = synapseFilterService.getFiltersForSubscription(String.valueOf(user.getId()));
				selectedFilter = synapseFilterService.getFilter(filterId);
				selectedSubscription = synapseSubscriptionService.getSubscription(subscriptionId);
				HttpServletRequest request = ExecutingHttpRequest.get();
				contextPath = request.getContextPath();
				subscriptionMode = "new";
				
				if (StringUtils.isNotBlank(schedule)) {
					switch (schedule) {
					case "daily":
						weekDays = null;
						dayOfMonth = null;
					case "weekly":
						dayOfMonth = null;
						break;
					case "monthly":
						weekDays = null;
					case "cron":
						return ERROR;
					}
				}
				
				return ERROR;
			}
			
			// Starts from the stored expression; only a "true" scheduleChanged replaces it below.
			cron = subscriptionOutputBean.getCronExpression();
			
			if ("true".equals(scheduleChanged)) {
				CronEditorBean cronBean = new CronEditorBean();
				cronBean.setSeconds("0");
				
				if (StringUtils.isNotBlank(scheduleTime)) {
					populateScheduleTime(scheduleTime, cronBean);
				}
				
				if (StringUtils.isNotBlank(schedule)) {
					switch (schedule) {
					case "daily" : 
						
						cronBean.setMode("daily");
	
						if(!includeWeekend) {
							cronBean.setMode("daysOfWeek");
							cronBean.setSpecifiedDaysOfWeek("MON-FRI");
						} else {
							cronBean.setDayOfMonth("*");
						}					
						break;
						
					case "weekly" : 
						
						dayOfMonth = null;
						cronBean.setMode("daysOfWeek");
						cronBean.setSpecifiedDaysOfWeek(weekDays);					
						break;
						
					case "monthly" : 
						
						weekDays = null;
						cronBean.setMode("daysOfMonth");
						if (StringUtils.isNotBlank(dayOfMonth)) {
							// "32" stands for the last day of the month
							if (dayOfMonth.equals("32")) {
								if (nearestWeekday) {
									cronBean.setDayOfMonth("LW");
								} else {
									cronBean.setDayOfMonth("L");
								}
							} else {
								if (nearestWeekday) {
									cronBean.setDayOfMonth(dayOfMonth + "W");
								} else {
									cronBean.setDayOfMonth(dayOfMonth);
								}
							}
						}					
						break;
						
					case "cron" :

						cronBean.setCronString(cronExpression);
						break;
					}
				}
				
				cron = new CronExpressionGenerator().getCronExpressionFromInput(cronBean);
			}
			
			String userIds = "";
			
			if(StringUtils.isNotBlank(recipients)) {
				String[] userNames = recipients.split(",");
				if (userNames != null && userNames.length > 0) {
					for (String userName : userNames) {
						ApplicationUser emailUser = ComponentAccessor.getUserManager().getUserByName(userName.trim());
						if (emailUser != null) {
							userIds += "," + emailUser.getId();
						}						
					}
				}
			}
			
			if (StringUtils.isNotBlank(userIds)) {
				if (userIds.startsWith(",")) {
					userIds = userIds.substring(1);
				}
			}		
			
			if (subscriptionOutputBean != null) {
				// The update keeps the stored filter id; the submitted filterId only takes part in
				// validation.
				synapseSubscriptionService.updateSubscription(subscriptionId, subscriptionName, subscriptionOutputBean.getFilterId(), cron, userIds, active);
			}
			
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return ERROR;
		}
		return returnComplete("/secure/ShowSynapseSubscriptions.jspa");
	}

	/**
	 * Checks run in order: filter, name, unique name, schedule and time, then recipients. Each
	 * failure adds a translated error message and throws, so only the first problem is reported,
	 * except unknown recipients, which are all listed before the throw. A null old bean means a
	 * new subscription; a non-null one selects the edit rules.
	 */
	private void validateInputs(SubscriptionInputBean subscriptionInputBean, SubscriptionInputBean oldSubscriptionInputBean) throws InvalidDataException {
		
		if(StringUtils.isBlank(subscriptionInputBean.getSubscriptionId())) {
			addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.invalid"));
			throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.invalid"));
		}
		
		if (StringUtils.isBlank(subscriptionInputBean.getName())) {
			addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.name.invalid"));
			throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.name.invalid"));
		}
		
		// The service is asked for this user's subscriptions with the submitted name.
		List<SubscriptionOutputBean> subs = synapseSubscriptionService.getSubscriptions(subscriptionInputBean.getName(), String.valueOf(getLoggedInUser().getId()));
		if (subs != null && subs.size() > 0) {
			// For a new subscription, any match counts as a duplicate name.
			if (oldSubscriptionInputBean == null) {
				addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.name.already.exist"));
				throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.name.already.exist"));
			} else {
				for (SubscriptionOutputBean sub : subs) {
					// On edit, the subscription being edited is skipped: saving subscription 7 as
					// "Weekly" passes when only subscription 7 is returned, but fails when
					// subscription 9 has that exact name.
					if (!String.valueOf(sub.getID()).equals(oldSubscriptionInputBean.getSubscriptionId())) {
						if (sub.getName().equals(subscriptionInputBean.getName())) {
							addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.name.already.exist"));
							throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.name.already.exist"));
						}
					}
				}				
			}
		}
		
		// New subscriptions always need a schedule and a time; edits need them only when the
		// schedule was changed.
		if (oldSubscriptionInputBean == null) {
			if (StringUtils.isBlank(subscriptionInputBean.getSchedule())) {
				addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.schedule.invalid"));
				throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.schedule.invalid"));
			}
			
			if (StringUtils.isBlank(subscriptionInputBean.getTime())) {
				addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
				throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
			}
			
			String time = subscriptionInputBean.getTime();
			
			CronEditorBean cronBean = new CronEditorBean();
			cronBean.setSeconds("0");
			
			try {
				// Parses the time into a throwaway bean. Input such as "ab" or "10:" throws, and
				// that is turned into the time-invalid message.
				populateScheduleTime(time, cronBean);
			} catch (Exception e) {
				addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
				throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
			}
		} else {
			if ("true".equals(scheduleChanged)) {
				if (StringUtils.isBlank(subscriptionInputBean.getSchedule())) {
					addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.schedule.invalid"));
					throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.schedule.invalid"));
				}
				
				if (StringUtils.isBlank(subscriptionInputBean.getTime())) {
					addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
					throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
				}
				
				String time = subscriptionInputBean.getTime();
				
				
				CronEditorBean cronBean = new CronEditorBean();
				cronBean.setSeconds("0");
				
				try {
					populateScheduleTime(time, cronBean);
				} catch (Exception e) {
					addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
					throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.time.invalid"));
				}
			}			
		}		
		
		String recipients = subscriptionInputBean.getRecipients();
		if (StringUtils.isBlank(recipients)) {
			addErrorMessage(i18nHelper.getText("synapse.my.settings.subscriptions.recipients.invalid"));
			throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.recipients.invalid"));
		}
		
		boolean isInvalidUser = false;
		// Blank entries such as the middle of "a,,b" are ignored; each remaining name is trimmed
		// and looked up by user name.
		String[] emailAddresses = recipients.split(",");
		if (emailAddresses != null && emailAddresses.length > 0) {
			for(String emailAddress : emailAddresses) {

				if (StringUtils.isNotBlank(emailAddress)) {
					ApplicationUser user = userManager.getUserByName(emailAddress.trim());
					if (user == null) {
						// The message text is built by concatenating the name into the string, so
						// it names the offending entry.
						addErrorMessage(i18nHelper.getText("User name '" + emailAddress.trim() + "' is invalid"));
						isInvalidUser = true;
					}
				}					
			}
			
			// The throw comes after the loop, so every unknown name has already added its own
			// error message.
			if (isInvalidUser) {
				throw new InvalidDataException(i18nHelper.getText("synapse.my.settings.subscriptions.recipients.invalid"));
			}
		}
	}

	/**
	 * Converts a 24-hour "H:mm" or "H" string into the bean's 12-hour fields. Examples: "00:30"
	 * gives 12 AM and minute 30, "12:05" gives 12 PM and minute 5, and "17:45" gives 5 PM and
	 * minute 45. Non-numeric parts throw NumberFormatException, and "10:" throws because it has no
	 * minute part.
	 */
	private void populateScheduleTime(String time, CronEditorBean cronBean) {
		
		// The colon must come after at least one digit; ":30" takes the hour-only branch and fails
		// to parse.
		if (time.indexOf(":") > 0) {
			String[] minuteHour = time.split(":");
			Integer hours = Integer.valueOf(minuteHour[0]);
			// Hours outside 0 to 23, such as "25:00", match neither branch and set no hour or
			// meridian fields.
			if (hours >= 0 && hours < 12) {
				cronBean.setHoursRunOnceMeridian("AM");
				cronBean.setHoursRunOnce(String.valueOf(hours == 0 ? 12 : hours));
			} else if (hours >= 12 && hours < 24) {
				if (hours == 12) {
					cronBean.setHoursRunOnce(String.valueOf(hours));	
				} else {
					cronBean.setHoursRunOnce(String.valueOf(hours - 12));
				}
				cronBean.setHoursRunOnceMeridian("PM");
			}
			
			Integer minutes = 0;
			// Only a two-character minute is parsed: "9:5" leaves minutes at 0, and "10:75" parses
			// 75, which the range check then skips, so the minute field stays unset.
			if (minuteHour[1].length() == 2) {
				minutes = Integer.valueOf(minuteHour[1]);
			}
			if (minutes >= 0 && minutes <= 59) {
				cronBean.setMinutes(String.valueOf(minutes));
			}
		} else {
			Integer hours = Integer.valueOf(time);
			if (hours >= 0 && hours < 12) {
				cronBean.setHoursRunOnceMeridian("AM");
				cronBean.setHoursRunOnce(String.valueOf(hours == 0 ? 12 : hours));
			} else if (hours >= 12 && hours < 24) {
				if (hours == 12) {
					cronBean.setHoursRunOnce(String.valueOf(hours));	
				} else {
					cronBean.setHoursRunOnce(String.valueOf(hours - 12));
				}
				cronBean.setHoursRunOnceMeridian("PM");
			}
			// An hour-only time such as "9" always runs on the hour.
			cronBean.setMinutes(String.valueOf(0));
		}
		
	}
	
	public String doDeleteSubscription() {
		try {
			// Failures are only logged; the user is redirected to the list either way.
			synapseSubscriptionService.deleteSubscription(deleteSubscriptionId);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return returnComplete("/secure/ShowSynapseSubscriptions.jspa");
	}

	/**
	 * Null when loading the subscriptions failed in doShowSubscriptions.
	 */
	public Collection<SubscriptionOutputBean> getSubscriptions() {
		return subscriptions;
	}

	public Collection<SynapseFilterOutputBean> getFilters() {
		return filters;
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	public Integer getFilterId() {
		return filterId;
	}
	
	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}
	
	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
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

	public Integer getDeleteSubscriptionId() {
		return deleteSubscriptionId;
	}

	public void setDeleteSubscriptionId(Integer deleteSubscriptionId) {
		this.deleteSubscriptionId = deleteSubscriptionId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * The value "32" is the last-day marker read by the monthly schedule branch of both save
	 * actions.
	 */
	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public boolean isNearestWeekday() {
		return nearestWeekday;
	}

	public void setNearestWeekday(boolean nearestWeekday) {
		this.nearestWeekday = nearestWeekday;
	}

	public String getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(String weekDays) {
		this.weekDays = weekDays;
	}

	public String getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public boolean isIncludeWeekend() {
		return includeWeekend;
	}

	public void setIncludeWeekend(boolean includeWeekend) {
		this.includeWeekend = includeWeekend;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getSubscriptionMode() {
		return subscriptionMode;
	}

	public void setSubscriptionMode(String subscriptionMode) {
		this.subscriptionMode = subscriptionMode;
	}

	public Integer getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(Integer subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public SynapseFilterOutputBean getSelectedFilter() {
		return selectedFilter;
	}

	public SubscriptionOutputBean getSelectedSubscription() {
		return selectedSubscription;
	}

	public String getScheduleChanged() {
		return scheduleChanged;
	}

	/**
	 * Set to "false" by doShowEditSubscription; the save actions compare it to "true" to decide
	 * whether the schedule is rebuilt.
	 */
	public void setScheduleChanged(String scheduleChanged) {
		this.scheduleChanged = scheduleChanged;
	}
	
}
