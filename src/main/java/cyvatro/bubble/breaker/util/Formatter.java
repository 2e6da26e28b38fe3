/*
 * Formats dates as two-digit year, month and day joined by slashes. formatDate renders them in
 * GMT, and formatLocalDate uses the device's default time zone. Both share static SimpleDateFormat
 * instances across calls.
 */
package cyvatro.bubble.breaker.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Formatter
{
    private static SimpleDateFormat s_simpleGMTDateFormat = null;

    private static SimpleDateFormat s_simpleLocalDateFormat = new SimpleDateFormat("yy/MM/dd");

    public static String formatDate(Date d)
    {
        // The GMT formatter is built lazily on the first call, and its zone is set once.
        if (s_simpleGMTDateFormat == null)
        {
            s_simpleGMTDateFormat = new SimpleDateFormat("yy/MM/dd");
            s_simpleGMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return s_simpleGMTDateFormat.format(d);
    }

    public static String formatLocalDate(Date d)
    {
        return s_simpleLocalDateFormat.format(d);
    }
}
