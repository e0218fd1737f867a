/*
 * Formats and parses "yyyy-MM-dd HH:mm:ss" timestamps, optionally with milliseconds, always in
 * GMT. Each call gets a new SimpleDateFormat from createFormat, because such an instance holds
 * mutable state and must not be shared between threads.
 */
package lansaren.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time in GMT, in the form that license files carry.
 */
public class GMT {
    private static final TimeZone TZ = TimeZone.getTimeZone ("GMT");
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static Calendar getCalendarInstance () {
        return Calendar.getInstance (TZ);
    }

    public static String formatDateTime (long time) {
        return createFormat (DATE_TIME).format (new Date (time));
    }

    public static String formatDateTimeMillis (long time) {
        return createFormat (DATE_TIME + ".SSS").format (new Date (time));
    }

    /**
     * The text is read as GMT, so "1970-01-02 00:00:00" gives 86400000 ms; text that does not fit
     * the pattern throws ParseException.
     */
    public static Date parseDateTime (String text) throws ParseException {
        return createFormat (DATE_TIME).parse (text);
    }

    private static SimpleDateFormat createFormat (String pattern) {
        SimpleDateFormat format = new SimpleDateFormat (pattern);
        // Without this the JVM's default zone would shift every value that is formatted or parsed.
        format.setTimeZone (TZ);
        return format;
    }
}
