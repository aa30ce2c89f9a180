/*
 * Receives the alarms that Reminders.scheduleOne arms. A fired reminder posts its notification on
 * Reminders.CHANNEL with the intent's title, body and door, whose tap opens MainActivity with the
 * reminder's dest so the page opens there, and then re-arms the next occurrence through
 * Reminders.scheduleNext. After a reboot, BOOT_COMPLETED re-schedules the saved config with
 * Reminders.restore, since the system drops all alarms on shutdown.
 */
package com.valrinix.live;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Reminders.restore(c);
                return;
            }
            if (!Reminders.ACTION_FIRE.equals(action)) return;
            Reminders.ensureChannel(c);
            if (Reminders.canNotify(c)) post(c, intent);
            // Re-arming does not depend on the notification, so a denied permission still keeps
            // the schedule going.
            Reminders.scheduleNext(c, intent);
        } catch (Exception ignored) { }
    }

    static void post(Context c, Intent src) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String id = src.getStringExtra("id");
            String title = src.getStringExtra("title");
            String body = src.getStringExtra("body");
            String door = src.getStringExtra("door");
            Intent open = new Intent(c, MainActivity.class);
            open.putExtra(MainActivity.EXTRA_DEST, src.getStringExtra("dest"));
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same request code as the reminder's alarm, so each reminder keeps its own tap
            // target and dest.
            PendingIntent pi = PendingIntent.getActivity(c, Reminders.reqCode(id), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, Reminders.CHANNEL) : new Notification.Builder(c);
            b.setContentTitle(title == null || title.length() == 0 ? "منارات القرآن" : title)
             .setContentText(body == null ? "" : body)
             .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
             .setSmallIcon(R.drawable.ic_stat_quran)
             .setContentIntent(pi)
             .setAutoCancel(true);
            if (door != null && door.length() > 0) b.setSubText(door);
            nm.notify(Reminders.reqCode(id), b.build());
        } catch (Exception ignored) { }
    }
}
