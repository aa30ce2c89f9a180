/*
 * Works out when a reminder fires next. A time is local "HH:MM" in the given zone; the answer is
 * the first such moment strictly after now, and with fridayOnly the first one that falls on a
 * Friday. A null, empty or unreadable time falls back to 05:30, the default that Reminders.apply
 * gives an entry without one, so an intent re-armed without its time still fires once a day.
 */
package com.valrinix.live;

import java.util.Calendar;
import java.util.TimeZone;

public class ReminderTime {

    static final String DEFAULT_TIME = "05:30";

    /** Epoch milliseconds of the next local HH:MM after now (next Friday at HH:MM if fridayOnly). */
    static long nextTrigger(String time, boolean fridayOnly, long now, TimeZone tz) {
        int[] hm = parse(time);
        if (hm == null) hm = parse(DEFAULT_TIME);
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hm[0]);
        cal.set(Calendar.MINUTE, hm[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Step a day at a time; at most eight steps reach the next Friday after today's time.
        while (cal.getTimeInMillis() <= now
                || (fridayOnly && cal.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, hm[0]);
            cal.set(Calendar.MINUTE, hm[1]);
        }
        return cal.getTimeInMillis();
    }

    /** {hour, minute} of "H:MM" or "HH:MM", or null when it is not a valid time of day. */
    static int[] parse(String time) {
        try {
            if (time == null) return null;
            String[] p = time.trim().split(":");
            if (p.length != 2) return null;
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return new int[] { h, m };
        } catch (Exception e) { return null; }
    }
}
