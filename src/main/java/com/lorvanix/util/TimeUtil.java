/*
 * Formats how long ago a millisecond timestamp was as a short label such as "45s", "3h" or "2w",
 * by checking elapsed whole seconds against a ladder of limits.
 */
package com.lorvanix.util;

public class TimeUtil {
    /**
     * Limits are in seconds and each marks where the previous unit ends: MINUTES_LIMIT is 3600 (an
     * hour), HOUR_LIMIT a day, DAY_LIMIT a week.
     */
    public static final long SECOND = 1;
    public static final long SECONDS_LIMIT = 60 * SECOND;
    public static final long MINUTES_LIMIT = 60 * SECONDS_LIMIT;
    public static final long HOUR_LIMIT = 24 * MINUTES_LIMIT;
    public static final long DAY_LIMIT = 7 * HOUR_LIMIT;
    public static final long WEEK_LIMIT = 48 * DAY_LIMIT;

    public static String getTimeShort(long timestamp) {
        long now = System.currentTimeMillis();
        long deltaSecond = (now - timestamp) / 1000;

        String result;
        // Deltas under one second, including negative ones from future timestamps, show as "1s".
        if (deltaSecond < 1 * SECOND) {
            result = "1s";
        } else if (deltaSecond < 1 * SECONDS_LIMIT) {
            result = (deltaSecond) + "s";
        } else if (deltaSecond >= 1 * SECONDS_LIMIT && deltaSecond < 1 * MINUTES_LIMIT) {
            result = (deltaSecond / 60) + "m";
        } else if (deltaSecond >= 1 * MINUTES_LIMIT && deltaSecond < 1 * HOUR_LIMIT) {
            // Example: 5000 seconds falls between 3600 and 86400, and 5000/60/60 gives "1h".
            result = (deltaSecond / 60 / 60) + "h";
        } else if (deltaSecond >= 1 * HOUR_LIMIT && deltaSecond < 1 * DAY_LIMIT) {
            result = (deltaSecond / 60 / 60 / 24) + "d";
        } else if (deltaSecond >= 1 * DAY_LIMIT && deltaSecond < 1 * WEEK_LIMIT) {
            result = (deltaSecond / 60 / 60 / 24 / 7) + "w";
        } else {
            result = (deltaSecond / 60 / 60 / 24 / 7 / 48) + "y";
        }
        return result;
    }

}
