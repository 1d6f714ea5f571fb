/*
 * Turns a cron expression into an English sentence. The constructor splits and pads the text into
 * seven parts, maps month and day names to numbers, and validates syntax and ranges, throwing
 * ParseException on failure. describe then builds phrases for time, day of month, day of week,
 * month and year from per-part Field wording and joins the non-empty ones. The zero-based option
 * affects name mapping, bounds and day names, so it is read first.
 */
package com.zalviria.synapse.util.cron.cronparser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

/**
 * Puts a cron expression into English words, for example "0 30 14 ? * 2,4,6" (1 = Sunday) gives
 * "At 02:30 PM, only on Monday, Wednesday, and Friday". Reads 5 parts (minute hour day-of-month
 * month day-of-week), 6 (seconds first) or 7 (year last); "?" means any, and L, W and # as in
 * the host's scheduler.
 */
public class CronExpressionDescriptor {

	private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };
	private static final String[] MONTH_ABBR = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
			"NOV", "DEC" };
	private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday" };
	/**
	 * A name becomes its position plus 0 or 1, by the day-of-week base: MON gives 1 when
	 * zero-based and 2 otherwise.
	 */
	private static final String[] DAY_ABBR = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	private static final String[] ORDINALS = { "first", "second", "third", "fourth", "fifth" };

	private static final int SECONDS = 0, MINUTES = 1, HOURS = 2, DAY_OF_MONTH = 3, MONTH = 4, DAY_OF_WEEK = 5, YEAR = 6;

	/** Seconds, minutes, hours, day of month, month, day of week, year. */
	private final String[] parts;
	private final boolean zeroBasedDayOfWeek;

	/**
	 * The words for the whole expression. Throws ParseException when the expression is not one.
	 */
	public static String getDescription(String expression, Options options) throws ParseException {
		// Null options means the default Options, which are zero-based.
		return new CronExpressionDescriptor(expression, options == null ? new Options() : options).describe();
	}

	private CronExpressionDescriptor(String expression, Options options) throws ParseException {
		this.zeroBasedDayOfWeek = options.isZeroBasedDayOfWeek();
		if (expression == null || expression.trim().isEmpty()) {
			throw new ParseException("Empty cron expression", 0);
		}
		// English-locale upper-casing lets lower-case names such as mon match. Any run of
		// whitespace separates parts.
		String[] tokens = expression.trim().toUpperCase(Locale.ENGLISH).split("\\s+");
		parts = new String[] { "0", "*", "*", "*", "*", "*", "*" };
		if (tokens.length == 5) {
			// Five parts fill minute to day of week, keeping seconds 0 and year any. Six parts
			// leave only year at any.
			System.arraycopy(tokens, 0, parts, 1, 5);
		} else if (tokens.length == 6 || tokens.length == 7) {
			System.arraycopy(tokens, 0, parts, 0, tokens.length);
		} else {
			throw new ParseException("Cron expression has " + tokens.length + " parts, expected 5, 6 or 7: " + expression, 0);
		}
		for (int i = 0; i < parts.length; i++) {
			// From here on ? and * are the same, so later code tests only for *.
			if ("?".equals(parts[i])) {
				parts[i] = "*";
			}
		}
		parts[MONTH] = replaceNames(parts[MONTH], MONTH_ABBR, 1);
		parts[DAY_OF_WEEK] = replaceNames(parts[DAY_OF_WEEK], DAY_ABBR, zeroBasedDayOfWeek ? 0 : 1);
		validate(expression);
	}

	private static String replaceNames(String part, String[] names, int first) {
		for (int i = 0; i < names.length; i++) {
			// Word boundaries replace whole names only: zero-based MON-FRI becomes 1-5, but MONDAY
			// stays as it is and fails validation.
			part = part.replaceAll("\\b" + names[i] + "\\b", String.valueOf(i + first));
		}
		return part;
	}

	private void validate(String expression) throws ParseException {
		String[] syntax = { "[0-9*,/-]+", "[0-9*,/-]+", "[0-9*,/-]+", "L(-[0-9]+)?|LW|[0-9]+W|[0-9*,/-]+",
				"[0-9*,/-]+", "L|[0-9]+L|[0-9]+#[1-5]|[0-9*,/-]+", "[0-9*,/-]+" };
		// Bounds are inclusive. The day-of-week floor follows the option, and 7 is allowed either
		// way.
		int[][] bounds = { { 0, 59 }, { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 },
				{ zeroBasedDayOfWeek ? 0 : 1, 7 }, { 1970, 2199 } };
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].matches(syntax[i])) {
				throw new ParseException("Invalid cron expression: " + expression, 0);
			}
			// The -1 limit keeps empty pieces, so 1,,2 or a trailing comma is rejected.
			for (String element : parts[i].split(",", -1)) {
				String[] stepped = element.split("/", -1);
				if (element.isEmpty() || stepped.length > 2 || (stepped.length == 2 && !stepped[1].matches("[0-9]*[1-9][0-9]*"))) {
					throw new ParseException("Invalid cron expression: " + expression, 0);
				}
				if (stepped[0].startsWith("L")) {
					continue;
				}
				// Strips #k, L and W, so 5#3 and 5L check 5 and 15W checks 15.
				String base = stepped[0].replaceAll("#.*|L|W", "");
				for (String number : base.split("-", -1)) {
					// Rejects an empty range end, as in -5 or 5-, and * inside a range, as in *-5.
					if (number.isEmpty() || number.equals("*") && base.contains("-")) {
						throw new ParseException("Invalid cron expression: " + expression, 0);
					}
					if (number.matches("[0-9]+")) {
						int value = Integer.parseInt(number);
						if (value < bounds[i][0] || value > bounds[i][1]) {
							throw new ParseException("Value " + value + " out of range in cron expression: " + expression, 0);
						}
					}
				}
			}
		}
	}

	private String describe() {
		List<String> segments = new ArrayList<String>();
		segments.add(describeTime());
		segments.add(describeDayOfMonth());
		segments.add(describeDayOfWeek());
		segments.add(describeSegment(parts[MONTH], MONTH_FIELD));
		segments.add(describeSegment(parts[YEAR], YEAR_FIELD));
		StringBuilder description = new StringBuilder();
		for (String segment : segments) {
			// Parts at * whose Field has an empty any phrase add nothing, so unconstrained day,
			// month and year parts drop out.
			if (!segment.isEmpty()) {
				description.append(description.length() > 0 ? ", " : "").append(segment);
			}
		}
		return Character.toUpperCase(description.charAt(0)) + description.substring(1);
	}

	private String describeTime() {
		String seconds = parts[SECONDS], minutes = parts[MINUTES], hours = parts[HOURS];
		if (isNumber(seconds) && isNumber(minutes) && isNumber(hours)) {
			return "at " + time(Integer.parseInt(hours), Integer.parseInt(minutes), Integer.parseInt(seconds));
		}
		// Minute 30 with hours 9,17 gives at 09:30 AM and 05:30 PM.
		if ("0".equals(seconds) && isNumber(minutes) && hours.matches("[0-9]+(,[0-9]+)+")) {
			List<String> times = new ArrayList<String>();
			for (String hour : hours.split(",")) {
				times.add(time(Integer.parseInt(hour), Integer.parseInt(minutes), 0));
			}
			return "at " + join(times);
		}
		if ("0".equals(seconds) && "0".equals(minutes) && "*".equals(hours)) {
			return "every hour";
		}
		List<String> segments = new ArrayList<String>();
		if (!"0".equals(seconds)) {
			segments.add(describeSegment(seconds, SECOND_FIELD));
		}
		// Minutes at * are left out when seconds are anything but 0, as the seconds phrase already
		// repeats each minute.
		if (!("*".equals(minutes) && !"0".equals(seconds))) {
			segments.add(describeSegment(minutes, MINUTE_FIELD));
		}
		// A single hour becomes its full span: 9 gives between 09:00 AM and 09:59 AM.
		if (isNumber(hours)) {
			int hour = Integer.parseInt(hours);
			segments.add("between " + time(hour, 0, 0) + " and " + time(hour, 59, 0));
		} else if (!"*".equals(hours)) {
			segments.add(describeSegment(hours, HOUR_FIELD));
		}
		return String.join(", ", segments);
	}

	private String describeDayOfMonth() {
		String day = parts[DAY_OF_MONTH];
		if ("L".equals(day)) {
			return "on the last day of the month";
		}
		if ("LW".equals(day)) {
			return "on the last weekday of the month";
		}
		if (day.startsWith("L-")) {
			return day.substring(2) + " days before the last day of the month";
		}
		if (day.endsWith("W")) {
			return "on the weekday nearest day " + day.substring(0, day.length() - 1) + " of the month";
		}
		return describeSegment(day, DAY_OF_MONTH_FIELD);
	}

	private String describeDayOfWeek() {
		String day = parts[DAY_OF_WEEK];
		// A bare L is Saturday whatever the base.
		if ("L".equals(day)) {
			return "only on " + DAYS[6];
		}
		// This is checked before nL. Validation makes n#k the whole part, so the split has two
		// pieces. One-based 6#3 gives on the third Friday of the month.
		if (day.contains("#")) {
			String[] dayAndNumber = day.split("#");
			return "on the " + ORDINALS[Integer.parseInt(dayAndNumber[1]) - 1] + " "
					+ dayName(Integer.parseInt(dayAndNumber[0])) + " of the month";
		}
		if (day.endsWith("L")) {
			return "on the last " + dayName(Integer.parseInt(day.substring(0, day.length() - 1))) + " of the month";
		}
		return describeSegment(day, dayOfWeekField);
	}

	/**
	 * Words for one part: any value, a step ("0/15"), a range ("9-17"), a list ("1,15") or one value.
	 */
	private static String describeSegment(String expression, Field field) {
		if ("*".equals(expression)) {
			return field.any;
		}
		// Each list element becomes a step phrase, an X through Y range or an item, all inside the
		// at phrase: minutes 5,10-20 give at 5 and 10 through 20 minutes past the hour.
		if (expression.contains(",")) {
			List<String> items = new ArrayList<String>();
			for (String element : expression.split(",")) {
				if (element.contains("/")) {
					items.add(describeSegment(element, field));
				} else if (element.contains("-")) {
					String[] range = element.split("-");
					items.add(field.item.apply(Integer.parseInt(range[0])) + " through "
							+ field.endItem.apply(Integer.parseInt(range[1])));
				} else {
					items.add(field.item.apply(Integer.parseInt(element)));
				}
			}
			return String.format(field.at, join(items));
		}
		// A step of 1 uses each. A range start adds its range phrase, and a number other than
		// field.min adds a starting phrase: minutes 5/15 give every 15 minutes, starting at 5
		// minutes past the hour, while 0/15 gives only the first part.
		if (expression.contains("/")) {
			String[] stepped = expression.split("/");
			String description = "1".equals(stepped[1]) ? field.each : String.format(field.every, stepped[1]);
			if (stepped[0].contains("-")) {
				description += ", " + describeSegment(stepped[0], field);
			} else if (!"*".equals(stepped[0]) && Integer.parseInt(stepped[0]) != field.min) {
				description += ", " + String.format(field.starting, field.item.apply(Integer.parseInt(stepped[0])));
			}
			return description;
		}
		// Months 3-5 give March through May.
		if (expression.contains("-")) {
			String[] range = expression.split("-");
			return String.format(field.between, field.item.apply(Integer.parseInt(range[0])),
					field.endItem.apply(Integer.parseInt(range[1])));
		}
		return String.format(field.at, field.item.apply(Integer.parseInt(expression)));
	}

	private static boolean isNumber(String part) {
		return part.matches("[0-9]+");
	}

	private String dayName(int day) {
		// Zero-based, 7 wraps to Sunday through % 7. One-based, 1 is Sunday and 7 is Saturday, and
		// the added 7 keeps the index non-negative.
		return DAYS[(zeroBasedDayOfWeek ? day : day - 1 + 7) % 7];
	}

	/** 12-hour clock, seconds only when not zero: "09:05 AM", "02:30:15 PM". */
	private static String time(int hour, int minute, int second) {
		// Hours 0 and 12 show as 12: 0 gives 12 AM, 12 gives 12 PM and 14 gives 02 PM.
		String clock = String.format("%02d:%02d", hour % 12 == 0 ? 12 : hour % 12, minute);
		if (second != 0) {
			clock += String.format(":%02d", second);
		}
		return clock + (hour < 12 ? " AM" : " PM");
	}

	/** "a", "a and b", "a, b, and c". */
	private static String join(List<String> items) {
		if (items.size() < 3) {
			return String.join(" and ", items);
		}
		return String.join(", ", items.subList(0, items.size() - 1)) + ", and " + items.get(items.size() - 1);
	}

	/** The phrases of one part of the expression. */
	private static final class Field {
		/**
		 * any is the phrase for * and each the phrase for a step of 1. The rest are format strings
		 * with %s slots.
		 */
		final String any, each, every, between, at, starting;
		final int min;
		final IntFunction<String> item, endItem;

		Field(String any, String each, String every, String between, String at, String starting, int min,
				IntFunction<String> item, IntFunction<String> endItem) {
			this.any = any;
			this.each = each;
			this.every = every;
			this.between = between;
			this.at = at;
			this.starting = starting;
			this.min = min;
			this.item = item;
			this.endItem = endItem;
		}
	}

	private static final Field SECOND_FIELD = new Field("every second", "every second", "every %s seconds",
			"seconds %s through %s past the minute", "at %s seconds past the minute",
			"starting at %s seconds past the minute", 0, String::valueOf, String::valueOf);
	private static final Field MINUTE_FIELD = new Field("every minute", "every minute", "every %s minutes",
			"minutes %s through %s past the hour", "at %s minutes past the hour",
			"starting at %s minutes past the hour", 0, String::valueOf, String::valueOf);
	/**
	 * Range ends use minute 59, so an hour range covers its last hour.
	 */
	private static final Field HOUR_FIELD = new Field("every hour", "every hour", "every %s hours",
			"between %s and %s", "at %s", "starting at %s", 0,
			hour -> time(hour, 0, 0), hour -> time(hour, 59, 0));
	private static final Field DAY_OF_MONTH_FIELD = new Field("", "every day", "every %s days",
			"between day %s and %s of the month", "on day %s of the month", "starting on day %s of the month", 1,
			String::valueOf, String::valueOf);
	private static final Field MONTH_FIELD = new Field("", "every month", "every %s months", "%s through %s",
			"only in %s", "starting in %s", 1, month -> MONTHS[month - 1], month -> MONTHS[month - 1]);
	/**
	 * Valid years start at 1970, so with min 0 a numeric year step start always gets a starting
	 * phrase.
	 */
	private static final Field YEAR_FIELD = new Field("", "every year", "every %s years", "%s through %s",
			"only in %s", "starting in %s", 0, String::valueOf, String::valueOf);
	/**
	 * An instance field because this::dayName depends on the day-of-week base. min -1 matches no
	 * day.
	 */
	private final Field dayOfWeekField = new Field("", "every day", "every %s days of the week", "%s through %s",
			"only on %s", "starting on %s", -1, this::dayName, this::dayName);
}
