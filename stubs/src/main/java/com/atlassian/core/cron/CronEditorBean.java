package com.atlassian.core.cron;

/** Stand-in for the host's CronEditorBean (the issue-tracker host is served by no registry): the schedule a user
 * picked in a cron editor. Modes: "daily", "daysOfWeek", "daysOfMonth", "advanced" (the cron string as typed). */
public class CronEditorBean {

	public static final String DAILY_SPEC_MODE = "daily";
	public static final String DAYS_OF_WEEK_SPEC_MODE = "daysOfWeek";
	public static final String DAYS_OF_MONTH_SPEC_MODE = "daysOfMonth";
	public static final String ADVANCED_MODE = "advanced";

	private String cronString;
	private String mode;
	private String seconds;
	private String minutes;
	private String hoursRunOnce;
	private String hoursRunOnceMeridian;
	private String dayOfMonth;
	private String specifiedDaysOfWeek;

	public String getCronString() {
		return cronString;
	}

	public void setCronString(String cronString) {
		this.cronString = cronString;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getSeconds() {
		return seconds;
	}

	public void setSeconds(String seconds) {
		this.seconds = seconds;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	/** The hour, 1 to 12, of a schedule run once a day. */
	public String getHoursRunOnce() {
		return hoursRunOnce;
	}

	public void setHoursRunOnce(String hoursRunOnce) {
		this.hoursRunOnce = hoursRunOnce;
	}

	/** "AM" or "PM". */
	public String getHoursRunOnceMeridian() {
		return hoursRunOnceMeridian;
	}

	public void setHoursRunOnceMeridian(String hoursRunOnceMeridian) {
		this.hoursRunOnceMeridian = hoursRunOnceMeridian;
	}

	/** A day (1-31), "L" (the last), or either followed by "W" (the nearest weekday). */
	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	/** Days of the week in cron syntax, e.g. "MON-FRI" or "2,4". */
	public String getSpecifiedDaysOfWeek() {
		return specifiedDaysOfWeek;
	}

	public void setSpecifiedDaysOfWeek(String specifiedDaysOfWeek) {
		this.specifiedDaysOfWeek = specifiedDaysOfWeek;
	}
}
