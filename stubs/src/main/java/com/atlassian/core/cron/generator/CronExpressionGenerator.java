// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.core.cron.generator;

import org.apache.commons.lang.StringUtils;

import com.atlassian.core.cron.CronEditorBean;

/** Stand-in for the host's CronExpressionGenerator (the issue-tracker host is served by no registry): turns a
 * cron editor's choice into a cron expression (seconds minutes hours day-of-month month day-of-week). */
public class CronExpressionGenerator {

	public String getCronExpressionFromInput(CronEditorBean bean) {
		String mode = bean.getMode();
		if (CronEditorBean.ADVANCED_MODE.equals(mode) || (mode == null && StringUtils.isNotBlank(bean.getCronString()))) {
			return bean.getCronString();
		}
		String time = orZero(bean.getSeconds()) + " " + orZero(bean.getMinutes()) + " " + hour24(bean);
		if (CronEditorBean.DAYS_OF_WEEK_SPEC_MODE.equals(mode)) {
			return time + " ? * " + (StringUtils.isBlank(bean.getSpecifiedDaysOfWeek()) ? "*" : bean.getSpecifiedDaysOfWeek());
		}
		if (CronEditorBean.DAYS_OF_MONTH_SPEC_MODE.equals(mode)) {
			return time + " " + (StringUtils.isBlank(bean.getDayOfMonth()) ? "1" : bean.getDayOfMonth()) + " * ?";
		}
		return time + " * * ?";
	}

	private static String orZero(String value) {
		return StringUtils.isBlank(value) ? "0" : value.trim();
	}

	/** 12 AM is 0, 12 PM is 12, other PM hours add 12. */
	private static String hour24(CronEditorBean bean) {
		if (StringUtils.isBlank(bean.getHoursRunOnce())) {
			return "0";
		}
		int hour = Integer.parseInt(bean.getHoursRunOnce().trim());
		boolean pm = "PM".equalsIgnoreCase(bean.getHoursRunOnceMeridian());
		if (hour == 12) {
			hour = pm ? 12 : 0;
		} else if (pm) {
			hour += 12;
		}
		return String.valueOf(hour);
	}
}
