/*
 * Tests the daily and Friday-only reminder alarms: arming them through the page bridge, what a
 * fired alarm does, and restoring them after a reboot. Each test starts a fresh MainActivity and
 * reads the armed alarms from Robolectric's shadow AlarmManager. Each alarm is identified by the
 * "id" extra of its saved PendingIntent. Every test here except nextTriggerRules arms CONFIG
 * first, because the receiver and the boot path work from the reminders that setReminders saved.
 */
package com.valrinix.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Three entries cover the cases that matter: a daily reminder with every field, a Friday-only
     * one, and one with only a time and a dest.
     */
    static final String CONFIG = "{\"enabled\":true,\"reminders\":["
            + "{\"id\":\"sabah\",\"time\":\"05:30\",\"title\":\"Morning\",\"body\":\"B\",\"door\":\"D\",\"dest\":\"#/adhkar\"},"
            + "{\"id\":\"jumuah\",\"time\":\"09:00\",\"fridayOnly\":true,\"title\":\"Kahf\",\"dest\":\"#/surah/18\"},"
            + "{\"id\":\"adhan_isha\",\"time\":\"19:45\",\"dest\":\"#/radio\"}]}";

    MainActivity a;
    Application app;
    ShadowAlarmManager alarms;

    @Before public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = a.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The fire intent of each armed alarm, by reminder id. */
    Map<String, ShadowAlarmManager.ScheduledAlarm> armed() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> m = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) {
            // Each key is the "id" extra of the intent the alarm would fire, so looking up
            // "jumuah" finds that reminder's alarm whatever order the alarms were scheduled in.
            m.put(shadowOf(s.operation).getSavedIntent().getStringExtra("id"), s);
        }
        return m;
    }

    static Calendar local(long ms) {
        // Reads the trigger in the JVM default zone, so the hour and day asserts compare
        // wall-clock fields rather than raw epoch values.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(ms);
        return c;
    }

    @Test public void setRemindersArmsOneAlarmPerEntryAtItsNextTime() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject(a.bridge.setReminders(CONFIG));
        Map<String, ShadowAlarmManager.ScheduledAlarm> m = armed();
        assertEquals(3, m.size());
        assertEquals(3, out.getJSONArray("scheduled").length());
        assertEquals(3, out.getJSONArray("reminders").length());
        assertTrue(out.getBoolean("enabled"));
        Calendar isha = local(m.get("adhan_isha").getTriggerAtMs());
        assertEquals(19, isha.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, isha.get(Calendar.MINUTE));
        // A daily time is strictly after now, so it falls within the next 24 hours.
        assertTrue(isha.getTimeInMillis() > now && isha.getTimeInMillis() <= now + 86400000L);
        Calendar fri = local(m.get("jumuah").getTriggerAtMs());
        assertEquals(Calendar.FRIDAY, fri.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, fri.get(Calendar.HOUR_OF_DAY));
        // A Friday-only time can be up to a week away but never further.
        assertTrue(fri.getTimeInMillis() > now && fri.getTimeInMillis() <= now + 7 * 86400000L);
        Intent fire = shadowOf(m.get("sabah").operation).getSavedIntent();
        assertEquals(Reminders.ACTION_FIRE, fire.getAction());
        assertEquals("#/adhkar", fire.getStringExtra("dest"));

        // Turning reminders off cancels every armed alarm.
        a.bridge.scheduleAdhan("{\"enabled\":false,\"reminders\":[]}");
        assertTrue(armed().isEmpty());
    }

    @Test public void firedReminderNotifiesOpensDestAndReArms() throws Exception {
        // Without this grant the receiver would skip the notification, as the boot test checks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.bridge.setReminders(CONFIG);
        Intent fire = shadowOf(armed().get("jumuah").operation).getSavedIntent();
        long first = armed().get("jumuah").getTriggerAtMs();
        // The test calls the receiver directly instead of waiting for the alarm, so it runs at the
        // current time, well before the armed trigger.
        new ReminderReceiver().onReceive(app, fire);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the same request code that Reminders derives from the
        // reminder id.
        Notification n = shadowOf(nm).getNotification(Reminders.reqCode("jumuah"));
        assertEquals(Reminders.CHANNEL, n.getChannelId());
        assertEquals("Kahf", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("#/surah/18", open.getStringExtra(MainActivity.EXTRA_DEST));
        // Re-armed for the next Friday after now, still one alarm for the id.
        assertEquals(3, armed().size());
        // The receiver ran before the armed time, so the next Friday 09:00 strictly after now is
        // the same instant as the first arming.
        assertEquals(first, armed().get("jumuah").getTriggerAtMs());
        assertEquals("09:00", shadowOf(armed().get("jumuah").operation).getSavedIntent().getStringExtra("time"));
    }

    @Test public void bootRestoresSavedRemindersAndDeniedPermissionOnlyReArms() {
        a.bridge.setReminders(CONFIG);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm stands for a reboot, which clears alarms while the saved reminder
        // config stays.
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) am.cancel(s.operation);
        assertTrue(armed().isEmpty());
        // The boot broadcast rebuilds all three alarms from the saved config, with no page
        // involved.
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(3, armed().size());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new ReminderReceiver().onReceive(app, shadowOf(armed().get("sabah").operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications denied, a fired reminder posts nothing but still re-arms, so the
        // count stays at three.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(3, armed().size());
    }

    @Test public void nextTriggerRules() {
        TimeZone tz = TimeZone.getTimeZone("Asia/Riyadh");
        Calendar c = Calendar.getInstance(tz);
        // clear() zeroes the seconds and milliseconds, so the expected values below are exact sums
        // of hours and minutes; the zone has no daylight saving, so every day here is 24 hours.
        c.clear();
        c.set(2026, Calendar.DECEMBER, 24, 10, 0); // a Thursday, 10:00
        long thu = c.getTimeInMillis();
        long h = 3600000L;
        assertEquals(thu + 2 * h, ReminderTime.nextTrigger("12:00", false, thu, tz));
        // Strictly after now: the same minute moves to the next day.
        assertEquals(thu + 24 * h, ReminderTime.nextTrigger("10:00", false, thu, tz));
        // Friday-only 09:00 checked from Thursday 10:00 lands on Friday 09:00, 23 hours later.
        assertEquals(thu + 23 * h, ReminderTime.nextTrigger("09:00", true, thu, tz));
        // On a Friday after its time, the next Friday.
        assertEquals(thu + 24 * h + 7 * 24 * h, ReminderTime.nextTrigger("10:00", true, thu + 24 * h, tz));
        // "8:07" takes a one-digit hour: 8:07 is 1 h 53 min before Thursday 10:00, so it falls on
        // Friday at 8:07.
        assertEquals(thu - h - 53 * 60000L + 24 * h, ReminderTime.nextTrigger("8:07", false, thu, tz));
        // A missing or bad time falls back to 05:30.
        long fallback = thu - 4 * h - 30 * 60000L + 24 * h;
        // The bad inputs cover null, empty, an hour of 25, text that is not a number and a minute
        // of 60.
        for (String bad : new String[] { null, "", "25:00", "abc", "10:60" }) {
            // The bad input is passed as the assert message, so a failure names the value that
            // broke.
            assertEquals(bad, fallback, ReminderTime.nextTrigger(bad, false, thu, tz));
        }
    }
}
