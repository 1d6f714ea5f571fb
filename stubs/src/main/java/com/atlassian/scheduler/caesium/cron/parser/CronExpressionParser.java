// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.scheduler.caesium.cron.parser;

import java.util.BitSet;
import java.util.Locale;

import com.atlassian.scheduler.caesium.cron.rule.CronExpression;
import com.atlassian.scheduler.caesium.cron.rule.DateTimeTemplate;
import com.atlassian.scheduler.cron.CronSyntaxException;

/** Stand-in for the host's CronExpressionParser (the issue-tracker host is served by no registry): reads the
 * Quartz-style cron syntax: seconds minutes hours day-of-month month day-of-week [year], with * ? , - / and
 * L, W, LW (day of month), L and # (day of week), month and day names. */
public final class CronExpressionParser {

	private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

	private CronExpressionParser() {
	}

	public static CronExpression parse(String expression) throws CronSyntaxException {
		if (expression == null || expression.trim().isEmpty()) {
			throw new CronSyntaxException("Empty cron expression");
		}
		String[] f = expression.trim().toUpperCase(Locale.ROOT).split("\\s+");
		if (f.length < 6 || f.length > 7) {
			throw new CronSyntaxException("A cron expression has 6 or 7 fields: " + expression);
		}
		return new Parsed(expression, values(f[0], 0, 59, null), values(f[1], 0, 59, null), values(f[2], 0, 23, null),
				f[3], values(f[4], 1, 12, MONTHS), f[5], f.length == 7 ? values(f[6], 1970, 2199, null) : null);
	}

	/** The values a plain field (no L, W or #) allows; null for * and ?. */
	static BitSet values(String field, int min, int max, String[] names) {
		// In this stub, * and ? mean the same in every field and ? is accepted anywhere, whereas
		// Quartz cron syntax allows ? only in the day-of-month and day-of-week fields and rejects
		// it elsewhere.
		if (field.equals("*") || field.equals("?")) {
			return null;
		}
		BitSet set = new BitSet(max + 1);
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = number(part.substring(slash + 1), 1, max, null, part);
				part = part.substring(0, slash);
			}
			int from;
			int to;
			if (part.equals("*")) {
				from = min;
				to = max;
			} else if (part.indexOf('-') > 0) {
				from = number(part.substring(0, part.indexOf('-')), min, max, names, part);
				to = number(part.substring(part.indexOf('-') + 1), min, max, names, part);
			} else {
				from = number(part, min, max, names, part);
				to = slash >= 0 ? max : from;
			}
			int cycle = max - min + 1;
			int count = ((to - from) % cycle + cycle) % cycle;
			for (int i = 0; i <= count; i += step) {
				set.set(min + (from - min + i) % cycle);
			}
		}
		return set;
	}

	private static int number(String text, int min, int max, String[] names, String part) {
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(text)) {
					return i + min;
				}
			}
		}
		try {
			int value = Integer.parseInt(text);
			if (value < min || value > max) {
				throw new CronSyntaxException("Value " + value + " out of range in '" + part + "'");
			}
			return value;
		} catch (NumberFormatException e) {
			throw new CronSyntaxException("Invalid value '" + text + "' in '" + part + "'", e);
		}
	}

	/** A parsed expression. */
	private static final class Parsed implements CronExpression {

		private final String text;
		private final BitSet seconds;
		private final BitSet minutes;
		private final BitSet hours;
		private final String dayOfMonth;
		private final BitSet daysOfMonth;
		private final BitSet months;
		private final String dayOfWeek;
		private final BitSet daysOfWeek;
		private final BitSet years;

		Parsed(String text, BitSet seconds, BitSet minutes, BitSet hours, String dayOfMonth, BitSet months,
				String dayOfWeek, BitSet years) {
			this.text = text;
			this.seconds = seconds;
			this.minutes = minutes;
			this.hours = hours;
			this.dayOfMonth = dayOfMonth;
			// A day-of-month such as L-3, which Quartz reads as three days before the month's last
			// day, has no case in this stub: it leaves daysOfMonth null, and dayOfMonthMatches
			// then falls through to in(null, day), so it matches every day.
			this.daysOfMonth = dayOfMonth.contains("L") || dayOfMonth.contains("W") ? null : values(dayOfMonth, 1, 31, null);
			this.months = months;
			this.dayOfWeek = dayOfWeek;
			this.daysOfWeek = dayOfWeek.contains("L") || dayOfWeek.contains("#") ? null : values(dayOfWeek, 1, 7, DAYS);
			this.years = years;
			if (dayOfWeek.contains("L") || dayOfWeek.contains("#")) {
				number(dayOfWeek.replaceAll("[L#].*$", ""), 1, 7, DAYS, dayOfWeek);
			}
		}

		@Override
		public boolean matches(DateTimeTemplate t) {
			return in(seconds, t.getSecond()) && in(minutes, t.getMinute()) && in(hours, t.getHour())
					&& in(months, t.getMonth()) && in(years, t.getYear()) && dayOfMonthMatches(t) && dayOfWeekMatches(t);
		}

		private static boolean in(BitSet set, int value) {
			return set == null || set.get(value);
		}

		private boolean dayOfMonthMatches(DateTimeTemplate t) {
			int last = t.getDaysInMonth();
			if (dayOfMonth.equals("L")) {
				return t.getDay() == last;
			}
			if (dayOfMonth.equals("LW")) {
				return t.getDay() == nearestWeekday(t, last);
			}
			if (dayOfMonth.endsWith("W")) {
				int wanted = number(dayOfMonth.substring(0, dayOfMonth.length() - 1), 1, 31, null, dayOfMonth);
				return t.getDay() == nearestWeekday(t, Math.min(wanted, last));
			}
			return in(daysOfMonth, t.getDay());
		}

		/** The weekday of the month nearest to the day, without leaving the month. */
		private static int nearestWeekday(DateTimeTemplate t, int day) {
			int dow = (t.getDayOfWeek() - 1 + (day - t.getDay()) % 7 + 7) % 7 + 1;
			if (dow == 7) {
				return day == 1 ? day + 2 : day - 1;
			}
			if (dow == 1) {
				return day == t.getDaysInMonth() ? day - 2 : day + 1;
			}
			return day;
		}

		private boolean dayOfWeekMatches(DateTimeTemplate t) {
			int dow = t.getDayOfWeek();
			if (dayOfWeek.endsWith("L") && dayOfWeek.length() > 1) {
				int wanted = number(dayOfWeek.substring(0, dayOfWeek.length() - 1), 1, 7, DAYS, dayOfWeek);
				return dow == wanted && t.getDay() + 7 > t.getDaysInMonth();
			}
			if (dayOfWeek.equals("L")) {
				return dow == 7;
			}
			int hash = dayOfWeek.indexOf('#');
			if (hash > 0) {
				int wanted = number(dayOfWeek.substring(0, hash), 1, 7, DAYS, dayOfWeek);
				int nth = number(dayOfWeek.substring(hash + 1), 1, 5, null, dayOfWeek);
				return dow == wanted && (t.getDay() - 1) / 7 + 1 == nth;
			}
			return in(daysOfWeek, dow);
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
