/*
 * Every parse and format uses Locale.US, whatever the phone's language. Shifting parses the text
 * with the input pattern, adds the delta to one Calendar field and formats with the output
 * pattern. A pattern change is a shift of zero days. A null text or pattern, or text the pattern
 * rejects, gives "" rather than an exception.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: now, conversions between patterns and stepping a date by days, months or years.
 * A text that does not match its pattern gives "".
 */
public class DateUtils {

    public static String getCurrentTime(String pattern) {
        return format(new Date(), pattern);
    }

    public static String convertFormat(String value, String inPattern, String outPattern) {
        return shift(value, Calendar.DAY_OF_MONTH, 0, inPattern, outPattern);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String formatCalendar(Calendar calendar, String pattern) {
        return format(calendar.getTime(), pattern);
    }

    public static String shiftDays(String date, int delta, String inPattern, String outPattern) {
        return shift(date, Calendar.DAY_OF_MONTH, delta, inPattern, outPattern);
    }

    public static String shiftMonths(String date, int delta, String inPattern, String outPattern) {
        return shift(date, Calendar.MONTH, delta, inPattern, outPattern);
    }

    public static String shiftYears(String date, int delta, String inPattern, String outPattern) {
        return shift(date, Calendar.YEAR, delta, inPattern, outPattern);
    }

    public static int daysInMonth(String year, String month) {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time-of-day fields, so only the year and month set next
        // decide the result.
        calendar.clear();
        // The month text is 1-based and Calendar's month is 0-based, so "2024", "2" becomes
        // February 2024 and gives 29.
        calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static String shift(String date, int field, int delta, String inPattern, String outPattern) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(inPattern, Locale.US).parse(date));
            // Calendar.add carries into larger fields and pins the day to the month's end:
            // "2024-01-31" plus one month gives "2024-02-29", and a day delta of -1 from
            // "2024-03-01" gives "2024-02-29".
            calendar.add(field, delta);
            return formatCalendar(calendar, outPattern);
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }
}
