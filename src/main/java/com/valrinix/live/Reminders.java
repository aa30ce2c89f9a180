/*
 * Stores a JSON reminder config in SharedPreferences and turns each entry into an AlarmManager
 * alarm that fires a broadcast at ReminderReceiver, carrying the reminder's fields as intent
 * extras. The path is set or restore, then apply: apply first cancels what cancelAll finds, then
 * asks ReminderTime.nextTrigger for each reminder's next time and passes it to scheduleOne.
 * scheduleOne records an at_<id> key for each alarm it schedules, and cancelAll and getJson find
 * alarms only through these keys. scheduleNext re-arms a single reminder from the extras of an
 * intent that has fired.
 */
package com.valrinix.live;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REMINDERS (native scheduling via AlarmManager).
 *
 * {@code AlarmManager.setAlarmClock} is tried first; exact / inexact while-idle
 * alarms are the fallback.
 *
 * Storage: SharedPreferences — key {@code last_json} (the full reminder config
 * last applied) + one scheduled trigger time {@code at_<id>} per alarm so
 * {@link #getJson} can report {@code nextFireAt}.
 *
 * All methods are defensive (try/catch everything) and never throw.
 */
public class Reminders {

    /**
     * One preferences file holds both the last_json config and the at_<id> trigger times, so any
     * key starting with at_ is treated as a scheduled alarm.
     */
    static final String PREF = "qr_reminders_native";
    static final String KEY_JSON = "last_json";
    static final String ACTION_FIRE = "com.valrinix.live.REMINDER_FIRE";
    /**
     * Channel id used when the channel is created here; a channel that already exists under this
     * id is reused as it is.
     */
    static final String CHANNEL = "manarat_notif_v2";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Create the notification channel once (API 26+). Safe to call repeatedly. */
    static void ensureChannel(Context c) {
        // Notification channels exist only from API 26, so older devices need nothing created.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returning when the channel already exists is what makes repeated calls harmless.
            if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تنبيهات منارات", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("أذكار الصباح والمساء والنوم وسورة الكهف");
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /** Best-effort: can we post notifications right now? (POST_NOTIFICATIONS on 33+). */
    static boolean canNotify(Context c) {
        try {
            // The runtime notification permission applies only from API 33, so older versions and
            // any exception report true.
            if (Build.VERSION.SDK_INT >= 33) {
                return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            }
            return true;
        } catch (Exception e) { return true; }
    }

    /** Can we schedule exact/alarm-clock alarms? (31+ gate; below, always true). */
    static boolean exactAllowed(Context c) {
        try {
            // If the check itself throws, false is returned, so callers take the inexact path.
            if (Build.VERSION.SDK_INT < 31) return true;
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Exception e) { return false; }
    }

    /** Stable request-code per reminder id so PendingIntents can be re-targeted/cancelled. */
    static int reqCode(String id) {
        // The value depends only on the id, so the same id always maps to the same PendingIntent
        // slot. For example, "r0" hashes to 3582, giving 4582.
        int h = id == null ? 7 : id.hashCode();
        if (h < 0) h = -h;
        // For a non-negative hash the result lies in 1000..100999.
        return 1000 + (h % 100000);
    }

    /** Replace the whole reminder config: persist, then (re)schedule everything. */
    static boolean set(Context c, String json) {
        if (json == null) return false;
        try {
            // Validate it parses before we trust it.
            new JSONObject(json);
            // The config is saved before scheduling, so it is kept even if apply fails partway.
            // apply swallows its own errors, so true means only that the config parsed and was
            // saved.
            prefs(c).edit().putString(KEY_JSON, json).apply();
            apply(c, json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Re-schedule from the persisted config. */
    static void restore(Context c) {
        try {
            // Nothing is cancelled when no config was ever saved.
            String json = prefs(c).getString(KEY_JSON, null);
            if (json != null) apply(c, json);
        } catch (Exception ignored) {}
    }

    /** Cancel every previously-scheduled trigger, then schedule the enabled set from `json`. */
    static void apply(Context c, String json) {
        // Cancelling comes before parsing, so even a config that fails to parse leaves no old
        // alarms armed.
        cancelAll(c);
        try {
            JSONObject cfg = new JSONObject(json);
            // A missing "enabled" counts as on. Off returns right after cancelAll, leaving nothing
            // armed.
            if (!cfg.optBoolean("enabled", true)) return; // master off => nothing scheduled
            JSONArray arr = cfg.optJSONArray("reminders");
            if (arr == null) return;
            long now = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                // Entries without an id get "r" plus their position, for example "r2". Their alarm
                // slot therefore changes if the list order changes.
                String id = r.optString("id", "r" + i);
                String time = r.optString("time", "05:30"); // HH:MM
                boolean fridayOnly = r.optBoolean("fridayOnly", false);
                // A single now and time zone are used for all entries, so every entry is computed
                // against the same instant.
                long atMs = ReminderTime.nextTrigger(time, fridayOnly, now, tz);
                scheduleOne(c, id, atMs, r);
            }
        } catch (Exception ignored) {}
    }

    /** Schedule a single trigger. setAlarmClock first; graceful fallback. */
    static void scheduleOne(Context c, String id, long atMs, JSONObject r) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(c, ReminderReceiver.class);
            i.setAction(ACTION_FIRE);
            i.putExtra("id", id);
            i.putExtra("title", r.optString("title", "منارات القرآن"));
            i.putExtra("body", r.optString("body", "") );
            i.putExtra("door", r.optString("door", ""));
            i.putExtra("dest", r.optString("dest", ""));
            i.putExtra("time", r.optString("time", ""));
            i.putExtra("fridayOnly", r.optBoolean("fridayOnly", false));
            // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
            // request code and action, so re-scheduling an id replaces its alarm instead of adding
            // one. FLAG_IMMUTABLE is required when targeting API 31 and above.
            PendingIntent pi = PendingIntent.getBroadcast(c, reqCode(id), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean ok = false;
            try {
                // On API 31+, setAlarmClock can throw SecurityException without exact-alarm
                // permission. Throwable is caught so the while-idle path below can run.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(atMs, pi), pi);
                ok = true;
            } catch (Throwable ignored) {}
            if (!ok) {
                try {
                    // Exact while-idle if permitted, otherwise inexact while-idle.
                    if (exactAllowed(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
                    else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
                } catch (Throwable ignored) {
                    // This is the last resort when the while-idle calls throw; plain set is not
                    // guaranteed to fire on time.
                    am.set(AlarmManager.RTC_WAKEUP, atMs, pi);
                }
            }
            // The time is recorded only after an alarm call returned. This key is what lets
            // cancelAll cancel the alarm and getJson report it.
            prefs(c).edit().putLong("at_" + id, atMs).apply();
        } catch (Exception e) {
            // Minimal fallback: a plain alarm carrying only the id.
            try {
                // This path rebuilds the intent with only the id as an extra, so a re-arm from it
                // in scheduleNext gets a null time.
                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(c, ReminderReceiver.class);
                i.setAction(ACTION_FIRE);
                i.putExtra("id", id);
                PendingIntent pi = PendingIntent.getBroadcast(c, reqCode(id), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (am != null) am.set(AlarmManager.RTC_WAKEUP, atMs, pi);
                prefs(c).edit().putLong("at_" + id, atMs).apply();
            } catch (Exception ignored) {}
        }
    }

    /** Re-arm the next occurrence of the same reminder from a fired intent. */
    static void scheduleNext(Context c, Intent src) {
        try {
            String id = src.getStringExtra("id");
            // Without an id there is no request code or at_ key to target, so nothing is re-armed.
            if (id == null) return;
            String time = src.getStringExtra("time");
            boolean fridayOnly = src.getBooleanExtra("fridayOnly", false);
            // The current time is passed in as now, the moment the alarm fired, so nextTrigger is
            // asked for the occurrence after it.
            long atMs = ReminderTime.nextTrigger(time, fridayOnly, System.currentTimeMillis(), TimeZone.getDefault());
            JSONObject r = new JSONObject();
            // org.json drops a key whose value is null, so a missing extra makes scheduleOne fall
            // back to its optString default, such as the default title.
            r.put("title", src.getStringExtra("title"));
            r.put("body", src.getStringExtra("body"));
            r.put("door", src.getStringExtra("door"));
            r.put("dest", src.getStringExtra("dest"));
            r.put("time", time == null ? "" : time);
            r.put("fridayOnly", fridayOnly);
            scheduleOne(c, id, atMs, r);
        } catch (Exception ignored) {}
    }

    /** Cancel every scheduled trigger we've recorded (per id via stored at_<id> keys). */
    static void cancelAll(Context c) {
        try {
            SharedPreferences p = prefs(c);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            SharedPreferences.Editor ed = p.edit();
            // Only the recorded keys are used, so an alarm whose at_ key was never written cannot
            // be cancelled here.
            java.util.Map<String, ?> all = p.getAll();
            for (java.util.Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (!k.startsWith("at_")) continue;
                String id = k.substring(3);
                // Extras are left out because PendingIntent matching ignores them. The component,
                // action and request code are enough to target the alarm scheduleOne created.
                Intent i = new Intent(c, ReminderReceiver.class);
                i.setAction(ACTION_FIRE);
                PendingIntent pi = PendingIntent.getBroadcast(c, reqCode(id), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (am != null) am.cancel(pi);
                // Cancelling the PendingIntent too removes the stored slot along with the alarm.
                pi.cancel();
                // Removals are batched in one editor while getAll's copy is iterated, and are
                // written once at the end.
                ed.remove(k);
            }
            ed.apply();
        } catch (Exception ignored) {}
    }

    /** JSON status: config + per-scheduled next-fire times + exact/notif flags. */
    static String getJson(Context c) {
        try {
            JSONObject out = new JSONObject();
            // Permission flags and the time zone are read live on every call rather than taken
            // from storage.
            out.put("version", 1);
            out.put("exact", exactAllowed(c));
            out.put("notifPerm", canNotify(c));
            out.put("timezone", TimeZone.getDefault().getID());
            JSONArray rs = new JSONArray();
            String blob = prefs(c).getString(KEY_JSON, null);
            boolean enabled = false;
            if (blob != null) {
                JSONObject cfg = new JSONObject(blob);
                // As in apply, a config without "enabled" reports true. With no saved config the
                // result reports false.
                enabled = cfg.optBoolean("enabled", true);
                JSONArray arr = cfg.optJSONArray("reminders");
                // The saved reminders are copied as stored. They may differ from what was actually
                // scheduled, which the "scheduled" list reflects.
                if (arr != null) for (int i = 0; i < arr.length(); i++) rs.put(arr.getJSONObject(i));
            }
            // Scheduled next-fire list: each at_<id> -> {id, triggerAtMillis, nextFireAt (ISO)}.
            JSONArray sched = new JSONArray();
            java.util.Map<String, ?> all = prefs(c).getAll();
            for (java.util.Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (!k.startsWith("at_")) continue;
                // The values were written with putLong. Anything that does not parse is reported
                // as 0.
                long at = 0; try { at = Long.parseLong(String.valueOf(e.getValue())); } catch (Exception ignored) {}
                JSONObject s = new JSONObject();
                s.put("id", k.substring(3));
                s.put("triggerAtMillis", at);
                // A time of 0 still formats, as the epoch in the default zone.
                s.put("nextFireAt", iso(at));
                sched.put(s);
            }
            out.put("enabled", enabled);
            out.put("reminders", rs);
            out.put("scheduled", sched);
            return out.toString();
        } catch (Exception e) {
            // This fixed fallback omits notifPerm and timezone, so readers must treat those as
            // optional.
            return "{\"version\":1,\"enabled\":false,\"reminders\":[],\"scheduled\":[],\"exact\":false}";
        }
    }

    static String iso(long ms) {
        try {
            // The XXX pattern writes the zone offset as +hh:mm, or Z when the offset is zero. The
            // device's default zone is used.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            return f.format(new java.util.Date(ms));
        } catch (Exception e) { return ""; }
    }
}
