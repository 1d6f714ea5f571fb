package com.zalviria.synapse.util.cron.cronparser;

/**
 * How CronExpressionDescriptor reads an expression.
 */
public class Options {

	/**
	 * True: day of week 0 is Sunday (0-6, 7 also Sunday). False: 1 is Sunday (1-7), as in the
	 * host's scheduler.
	 */
	private boolean zeroBasedDayOfWeek = true;

	public boolean isZeroBasedDayOfWeek() {
		return zeroBasedDayOfWeek;
	}

	public void setZeroBasedDayOfWeek(boolean zeroBasedDayOfWeek) {
		this.zeroBasedDayOfWeek = zeroBasedDayOfWeek;
	}
}
