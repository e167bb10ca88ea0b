/*
 * Static helpers that format dates with pattern strings, parse strings back into dates, and get
 * today's date with the time of day cut off.
 */
package by.brivenor.extentions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public abstract class DateExtentions
{
    public static String FORMAT_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss";
    public static String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static String FORMAT_DD_MM_YYYY_HH_MM = "dd-MM-yyyy HH:mm";
    public static String FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static String FORMAT_DD_MM_YYYY = "dd-MM-yyyy";
    public static String FORMAT_DD_MM_YY = "dd-MM-yy";

    public static String toString(final Date date)
    {
        return toString(date, FORMAT_YYYY_MM_DD_HH_MM_SS);
    }

    public static String toString(final Date date, final String format)
    {
        // A null date gives an empty string instead of an exception.
        if (date == null) return "";
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static Date currentDate()
    {
        try
        {
            final DateFormat formatter = new SimpleDateFormat(FORMAT_DD_MM_YYYY);
            // Formatting to day-month-year and parsing that back drops the hours, minutes and
            // seconds, leaving midnight of today in the default time zone.
            return formatter.parse(formatter.format(new Date()));
        }
        catch (ParseException e)
        {
            return new Date();
        }
    }

    public static Date parseDate(final String data, final String format)
    {
        try
        {
            // Any parse failure, including a null or mismatched string, is caught and turned into
            // a null result.
            return DateUtils.parseDate(data, format);
        }
        catch (final Throwable e)
        {
            return null;
        }
    }
}
