// Stands in for the host's date formatting: the DateTimeStyle formats and the date-picker format (d/MMM/yy).
package standin.services;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.util.DateFieldFormat;

public class HostDates implements DateTimeFormatterFactory, DateFieldFormat {
    public static final String DATE_PICKER_PATTERN = "d/MMM/yy";

    /** The logged-in user's language. */
    private final Supplier<Locale> userLocale;

    public HostDates(Supplier<Locale> userLocale) {
        this.userLocale = userLocale;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new Formatter(DateTimeStyle.COMPLETE, TimeZone.getDefault(), Locale.getDefault(), userLocale);
    }

    @Override
    public String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_PICKER_PATTERN, userLocale.get()).format(date);
    }

    @Override
    public Date parseDatePicker(String text) throws IllegalArgumentException {
        return parse(text, new SimpleDateFormat(DATE_PICKER_PATTERN, userLocale.get()));
    }

    /** The whole text read strictly in the format; IllegalArgumentException when it gives no date. */
    private static Date parse(String text, SimpleDateFormat format) {
        if (text == null) {
            throw new IllegalArgumentException("No date");
        }
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        if (date == null || position.getIndex() != text.trim().length()) {
            throw new IllegalArgumentException("Not a date in the format " + format.toPattern() + ": " + text);
        }
        return date;
    }

    static final class Formatter implements DateTimeFormatter {
        private final DateTimeStyle style;
        private final TimeZone zone;
        private final Locale locale;
        private final Supplier<Locale> userLocale;

        Formatter(DateTimeStyle style, TimeZone zone, Locale locale, Supplier<Locale> userLocale) {
            this.style = style;
            this.zone = zone;
            this.locale = locale;
            this.userLocale = userLocale;
        }

        /** Users keep the system's time zone here. */
        @Override
        public DateTimeFormatter forLoggedInUser() {
            return new Formatter(style, TimeZone.getDefault(), userLocale.get(), userLocale);
        }

        @Override
        public DateTimeFormatter withSystemZone() {
            return new Formatter(style, TimeZone.getDefault(), locale, userLocale);
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
            return new Formatter(newStyle, zone, locale, userLocale);
        }

        @Override
        public String format(Date date) {
            if (date == null) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern(style), locale);
            format.setTimeZone(zone);
            return format.format(date);
        }

        @Override
        public Date parse(String text) throws IllegalArgumentException {
            SimpleDateFormat format = new SimpleDateFormat(pattern(style), locale);
            format.setTimeZone(zone);
            return HostDates.parse(text, format);
        }

        /**
         * The patterns are fixed here, whereas the host reads them from its look-and-feel
         * settings. RELATIVE, and any other style not named, falls to the complete pattern rather
         * than the host's relative wording such as "Yesterday".
         */
        private static String pattern(DateTimeStyle style) {
            switch (style) {
                case DATE:
                    return "dd/MMM/yy";
                case ISO_8601_DATE:
                    return "yyyy-MM-dd";
                case ISO_8601_DATE_TIME:
                    return "yyyy-MM-dd'T'HH:mmZ";
                default:
                    return "dd/MMM/yy h:mm a";
            }
        }
    }
}
