/*
 * String helpers: a null-or-empty check, a days.hh:mm:ss duration formatter and a join with a
 * separator.
 */
package com.obvinia.android.service;

public class TextUtil {
    /**
     * Only "" counts as empty, so whitespace such as " " returns false.
     */
    public static boolean isNullOrEmpty(String s) {
        return ((s == null) || (s.equals("")));
    }
    /**
     * Days, hours and minutes are split off by division and remainder. For example, 90061 gives
     * "1.01:01:01 " with a trailing space. Zero or negative input gives "< 1 sec".
     */
    public static String formatDuration(int seconds) {
        String durationString;
        int days = seconds / (24 * 3600);
        seconds = seconds % (24 * 3600);
        int hours = seconds / 3600;
        seconds %= 3600;
        int minutes = seconds / 60 ;
        seconds %= 60;
        if (days > 0) {
            durationString = String.format("%d.%02d:%02d:%02d ", days, hours, minutes, seconds);
        } else if (hours > 0) {
            durationString = String.format("%02d:%02d:%02d ", hours, minutes, seconds);
        } else if (minutes > 0) {
            durationString = String.format("00:%02d:%02d ", minutes, seconds);
        } else if (seconds > 0) {
            durationString = String.format("00:%02d:%02d ", minutes, seconds);
        } else {
            durationString = "< 1 sec";
        }
        return durationString;
    }

    /**
     * r goes only between elements: join(", ", {"a","b"}) gives "a, b", and an empty array gives
     * "".
     */
    public static String join(String r, String[] s) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < s.length; ++idx) {
            if (idx > 0) {
                sb.append(r);
            }
            sb.append(s[idx]);
        }
        return sb.toString();
    }
}
