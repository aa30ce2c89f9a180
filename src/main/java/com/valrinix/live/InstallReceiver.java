/*
 * Receives the tap on Updater's ready notification (com.valrinix.live.INSTALL_APK), which starts
 * Updater.install, and DownloadManager's completion broadcast, whose download id goes to
 * Updater.onDownloadComplete. Both do file and package work, so they run off the main thread
 * under goAsync.
 */
package com.valrinix.live;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {

    static final String ACTION_INSTALL = "com.valrinix.live.INSTALL_APK";

    @Override
    public void onReceive(Context c, Intent intent) {
        final String action = intent.getAction();
        final Context app = c.getApplicationContext();
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (!ACTION_INSTALL.equals(action) && !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) return;
        final PendingResult done = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            try {
                if (ACTION_INSTALL.equals(action)) Updater.install(app);
                else if (id != -1) Updater.onDownloadComplete(app, id);
            } catch (Throwable t) {
                CrashLog.note(app, "update: receiver " + t);
            } finally { if (done != null) done.finish(); }
        }}).start();
    }
}
