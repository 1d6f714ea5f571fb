// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.scheduler.caesium.cron.rule;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Stand-in for the host's DateTimeTemplate (the issue-tracker host is served by no registry): a moment split into
 * the fields a cron expression is matched against. */
public class DateTimeTemplate {

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	/** The date's fields in the zone (null: the default zone). */
	public DateTimeTemplate(Date date, TimeZone zone) {
		Calendar calendar = new GregorianCalendar(zone == null ? TimeZone.getDefault() : zone);
		calendar.setTime(date);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
	}

	public int getYear() {
		return year;
	}

	/** 1 (January) to 12. */
	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	/** 1 (Sunday) to 7 (Saturday). */
	public int getDayOfWeek() {
		return calendar().get(Calendar.DAY_OF_WEEK);
	}

	public int getDaysInMonth() {
		return calendar().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private Calendar calendar() {
		return new GregorianCalendar(year, month - 1, day);
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
}
