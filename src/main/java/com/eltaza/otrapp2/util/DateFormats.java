package com.eltaza.otrapp2.util;

import android.app.AlarmManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Shared date formats and date helpers.
 */

public final class DateFormats {

    /**
     * SimpleDateFormat is not thread-safe. These shared instances need outside synchronisation
     * when several threads use them.
     */
    public static final DateFormat dateOnly = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final DateFormat timeOnly = new SimpleDateFormat("H:mm:ss", Locale.US);
    public static final DateFormat fullDateTime = new SimpleDateFormat("d/M/yyyy H:mm:ss", Locale.US);
    public final static DateFormat shortDateTimeMillis = new SimpleDateFormat("d/M/yy H:mm:ss.SSS", Locale.US);
    public final static DateFormat strictShortDate = new SimpleDateFormat("d/M/yy", Locale.US);
    public final static DateFormat strictTimeOnly = new SimpleDateFormat("H:mm:ss", Locale.US);
    public final static DateFormat strictShortDateTime = new SimpleDateFormat("d/M/yy H:mm:ss", Locale.US);
    public final static DateFormat strictShortDateTimeMillis = new SimpleDateFormat("d/M/yy H:mm:ss.SSS", Locale.US);
    public static DateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public final static Calendar calendar = new GregorianCalendar();
    static {
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        strictShortDate.setLenient(false);
        strictTimeOnly.setLenient(false);
        strictShortDateTime.setLenient(false);
        strictShortDateTimeMillis.setLenient(false);
    }

    /**
     * Computes the number of hours that lie in the range spanned
     * by the given 2 date objects.
     *
     * @param start The range start
     * @param end   The range end
     *
     * @return The number of hours between start and end
     */
    public static int hoursBetween(final DateTime start, final DateTime end) {

        if (start == null || end == null) {
            return 0;
        }

        final long e = end.getMillis() / AlarmManager.INTERVAL_HOUR;
        final long s = start.getMillis() / AlarmManager.INTERVAL_HOUR;
        return (int) (e - s);
    }

} //-- DateFormats --//
