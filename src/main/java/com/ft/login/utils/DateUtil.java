package com.ft.login.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Server date strings are "yyyy-MM-dd HH:mm:ss" in local time; long times are epoch seconds,
 * except in isSameDate, which takes milliseconds.
 */
public class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** Null for an empty or malformed string. */
    public static Date parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** An empty or malformed date counts as expired. */
    public static boolean isExpired(String time) {
        Date date = parseTime(time);
        return date == null || date.getTime() <= System.currentTimeMillis();
    }

    public static boolean isExpired(long epochSeconds) {
        return getDurationSinceNow(epochSeconds) <= 0;
    }

    /** Milliseconds from now until the given epoch second; negative once it has passed. */
    public static long getDurationSinceNow(long epochSeconds) {
        return epochSeconds * 1000 - System.currentTimeMillis();
    }

    /** Whole days left, rounded down: 0 within the last day, negative once passed. */
    public static int getLeftDays(long epochSeconds) {
        long left = getDurationSinceNow(epochSeconds);
        return (int) (left >= 0 ? left / DAY_MS : (left + 1) / DAY_MS - 1);
    }

    public static String getDate(long epochSeconds) {
        return getTimeFormat(epochSeconds, "yyyy-MM-dd HH:mm");
    }

    public static String getTimeFormat(long epochSeconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(epochSeconds * 1000));
    }

    public static boolean isSameDate(long millis1, long millis2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return format.format(new Date(millis1)).equals(format.format(new Date(millis2)));
    }
}
