/*
 * The JavaScript bridge that MainActivity adds to the page as NativeQuran (for Shim.JS) and as
 * ManaratNative (for the page's reminders). Each @JavascriptInterface method takes and returns what
 * the shim passes and reads, JSON strings where the shim parses JSON, and hands the work to
 * Reminders, Updater, CrashLog, Player and Downloads, or to the system for the device calls. Calls
 * arrive on the WebView's bridge thread; none throws back into the page.
 */
package com.valrinix.live;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements SensorEventListener so that sensorOn can register the bridge object itself for
 * rotation-vector readings. One instance is created per MainActivity, and it owns one Player.
 */
public class NativeQuran implements SensorEventListener {

    /** Id of the notification that notify() posts. */
    static final int NOTIF_ID = 0x2b1;

    /**
     * The activity is the Context for every system call and hosts startActivity,
     * startActivityForResult, runOnUiThread and js().
     */
    final MainActivity a;
    /**
     * All audio methods delegate here; shutdown() below ends it along with the activity.
     */
    final Player player;
    /** The last rotation-vector reading as "heading,beta,gamma", "" before any. */
    volatile String orientation = "";

    NativeQuran(MainActivity a) {
        this.a = a;
        // Building the Player also makes it Player.current, so the media notification's buttons
        // reach the player of the newest bridge.
        this.player = new Player(a);
    }

    /**
     * MainActivity.onDestroy calls this before destroying the WebView. It closes the player and
     * its notification.
     */
    void shutdown() {
        player.shutdown();
        // Unregistering the listener stops further onSensorChanged calls for an activity that is
        // going away. It runs whether or not sensorOn was ever called.
        sensorOff();
    }

    // ---- reminders ----

    @JavascriptInterface public String setReminders(String json) {
        Reminders.set(a, json);
        // Returns whatever Reminders.getJson reads back after the set, not the input string
        // itself.
        return Reminders.getJson(a);
    }

    /**
     * Adhan times go through the same reminder store and return the same JSON as setReminders.
     */
    @JavascriptInterface public String scheduleAdhan(String json) { return setReminders(json); }

    // ---- audio ----

    @JavascriptInterface public void play(String url, String metaJson) { player.play(url, metaJson); }
    @JavascriptInterface public void pause() { player.pause(); }
    @JavascriptInterface public void resume() { player.resume(); }
    @JavascriptInterface public void stop() { player.stop(); }
    @JavascriptInterface public void seekTo(double seconds) { player.seekTo(seconds); }
    @JavascriptInterface public void setSpeed(double v) { player.setSpeed(v); }
    @JavascriptInterface public void setVolume(double v) { player.setVolume(v); }
    @JavascriptInterface public double getPosition() { return player.getPosition(); }
    @JavascriptInterface public double getDuration() { return player.getDuration(); }
    @JavascriptInterface public boolean isPlaying() { return player.isPlaying(); }
    /**
     * Reads the volatile state field straight from the bridge thread, with no hop to the main
     * thread.
     */
    @JavascriptInterface public String getState() { return player.state; }
    @JavascriptInterface public String getPlaybackState() { return player.getPlaybackState(); }
    @JavascriptInterface public String getPlaybackDiagnostics() { return player.diagnostics(); }
    /**
     * Returns the number of items. It resets the index to -1, so nothing plays until setIndex or
     * next() is called; next() then starts at item 0.
     */
    @JavascriptInterface public int setPlaylist(String json) { return player.setPlaylist(json); }
    @JavascriptInterface public boolean setIndex(int i) { return player.setIndex(i); }
    /**
     * Both return false at either end of the playlist, for example prev() at index 0 or next() on
     * the last item.
     */
    @JavascriptInterface public boolean next() { return player.next(); }
    @JavascriptInterface public boolean prev() { return player.prev(); }
    /**
     * Minutes as a double; a value of 0 or less cancels the timer.
     */
    @JavascriptInterface public void setSleepTimer(double minutes) { player.setSleepTimer(minutes); }
    @JavascriptInterface public void setSleepAtEnd(boolean b) { player.setSleepAtEnd(b); }
    /**
     * Whole seconds, rounded up, or 0 when no timer is set.
     */
    @JavascriptInterface public long getSleepRemaining() { return player.getSleepRemaining(); }
    @JavascriptInterface public void setMeta(String t, String ar, String art) { player.setMeta(t, ar, art); }
    /**
     * From here until endExternal, the notification's buttons go to the page's own element through
     * window.__qnElementCmd.
     */
    @JavascriptInterface public void beginExternal(String t, String ar) { player.beginExternal(t, ar); }
    @JavascriptInterface public void externalPaused() { player.externalPaused(); }
    @JavascriptInterface public void endExternal() { player.endExternal(); }

    // ---- surah downloads ----

    @JavascriptInterface public boolean downloadSurah(String id, String url, String title, String reciter) {
        // Returns false without starting when the id is empty, when that id is already
        // downloading, or when free space is below Downloads.MIN_FREE (status becomes 'nospace').
        // True means a background fetch has begun, and the page then polls progress and status.
        return Downloads.download(a, id, url, title, reciter);
    }
    /**
     * 0 for an unknown id, up to 99 while bytes arrive, and 100 only after the file has been moved
     * into place.
     */
    @JavascriptInterface public int getDownloadProgress(String id) { return Downloads.getProgress(id); }
    /**
     * When no in-memory status exists, which is always the case after the process restarts, a
     * finished file on disk still reports 'done'.
     */
    @JavascriptInterface public String getDownloadStatus(String id) { return Downloads.getStatus(a, id); }
    /**
     * True only for an id that is downloading. The fetch loop sees 'cancelled' at its next chunk
     * and returns.
     */
    @JavascriptInterface public boolean cancelDownload(String id) { return Downloads.cancel(a, id); }
    /**
     * The result is whether the file itself was deleted; the status, progress and meta entry are
     * removed in any case.
     */
    @JavascriptInterface public boolean deleteDownload(String id) { return Downloads.delete(a, id); }
    @JavascriptInterface public boolean isDownloaded(String id) { return Downloads.isDownloaded(a, id); }
    /**
     * A JSON object {items, used, free, minFree}. It lists only ids that have both a meta entry
     * and a file on disk.
     */
    @JavascriptInterface public String listDownloads() { return Downloads.list(a); }

    @JavascriptInterface public boolean playLocal(String id) {
        // Returns false before touching the player when no finished file exists.
        if (!Downloads.isDownloaded(a, id)) return false;
        // Plays from the absolute file path. Downloads.meta copies reciter into artist, which is
        // the key Player.start reads first.
        player.play(Downloads.file(a, id).getAbsolutePath(), Downloads.meta(a, id));
        return true;
    }

    // ---- updates and app info ----

    @JavascriptInterface public void checkForUpdate() { Updater.checkAsync(a); }
    @JavascriptInterface public void startUpdate() { Updater.install(a); }
    /**
     * promptInstall and startUpdate make the same Updater.install call.
     */
    @JavascriptInterface public void promptInstall() { Updater.install(a); }
    /**
     * Passes null as the third argument and returns Updater.download's long to the page unchanged.
     */
    @JavascriptInterface public long installUpdate(String url) { return Updater.download(a, url, null); }

    /**
     * fromBase64 writes the page-supplied bytes into Updater.dir under APK_NAME. Verification must
     * pass before notifyReady is called, and any exception ends in false.
     */
    @JavascriptInterface public boolean installUpdateBase64(String b64) {
        try {
            if (!Updater.fromBase64(a, b64)) return false;
            File apk = new File(Updater.dir(a), Updater.APK_NAME);
            // A file that fails verify is deleted, as check() does.
            if (!Updater.verify(a, apk)) { apk.delete(); return false; }
            // Posts the ready notification; a tap on it reaches InstallReceiver with
            // ACTION_INSTALL.
            Updater.notifyReady(a);
            return true;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public boolean installReady() { return Updater.ready(a); }

    @JavascriptInterface public void dismissUpdate() {
        // Cancels Updater's notification by its id. A missing service or any error is ignored.
        try { ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Updater.UPDATE_NOTIF_ID); } catch (Exception ignored) { }
    }

    /**
     * Flags 0 is enough for versionCode and versionName.
     */
    PackageInfo info() throws Exception { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0); }

    @JavascriptInterface public int getVersionCode() {
        // Gives 0 when the package lookup fails.
        try { return info().versionCode; } catch (Exception e) { return 0; }
    }

    @JavascriptInterface public String appVersion() {
        // Gives "" when the package lookup fails.
        try { return info().versionName; } catch (Exception e) { return ""; }
    }

    @JavascriptInterface public String getUpdateInfo() {
        try {
            File apk = new File(Updater.dir(a), Updater.APK_NAME);
            JSONObject o = new JSONObject();
            o.put("ready", Updater.ready(a));
            // size is 0 when no downloaded APK exists, and sha256 is "" while Updater.expectedSha
            // is null.
            o.put("size", apk.exists() ? apk.length() : 0);
            o.put("sha256", Updater.expectedSha == null ? "" : Updater.expectedSha);
            o.put("versionCode", getVersionCode());
            o.put("updateUrl", Updater.updateUrl());
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface public String getAppInfo() {
        try {
            JSONObject o = new JSONObject();
            o.put("packageName", a.getPackageName());
            o.put("versionCode", getVersionCode());
            o.put("versionName", appVersion());
            o.put("sdk", Build.VERSION.SDK_INT);
            // link is the same address as getAppLink: the system property if set, else HOME_URL.
            o.put("link", getAppLink());
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ---- logs ----

    @JavascriptInterface public void noteClientLog(String m) { CrashLog.note(a, "client: " + m); }
    /**
     * The whole log text, or "" when there is none.
     */
    @JavascriptInterface public String getCrashLog() { return CrashLog.read(a); }

    // ---- notifications ----

    @JavascriptInterface public boolean notify(String title, String body) {
        try {
            // The channel is ensured first, so on API 26+ the builder below refers to an existing
            // Reminders.CHANNEL.
            Reminders.ensureChannel(a);
            // Returns false without posting when notifications are not allowed.
            if (!Reminders.canNotify(a)) return false;
            // SINGLE_TOP makes a tap on an open activity go to onNewIntent instead of stacking a
            // second instance.
            Intent open = new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(a, Reminders.CHANNEL) : new Notification.Builder(a);
            // Every call uses NOTIF_ID as the notification id and request code, so a new
            // notification replaces the previous one rather than adding another.
            b.setContentTitle(title).setContentText(body)
             .setSmallIcon(R.drawable.ic_stat_quran)
             .setContentIntent(PendingIntent.getActivity(a, NOTIF_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
             .setAutoCancel(true);
            ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, b.build());
            return true;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public boolean requestNotifications() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
            // never asked.
            if (Build.VERSION.SDK_INT >= 33 && !Reminders.canNotify(a)) {
                a.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 33);
            }
        } catch (Exception ignored) { }
        // The permission dialog answers later, so this value reflects the state before the user
        // has replied.
        return Reminders.canNotify(a);
    }

    // ---- battery ----

    @JavascriptInterface public boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
            // False when there is no PowerManager or the call fails.
            return pm != null && pm.isIgnoringBatteryOptimizations(a.getPackageName());
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public void requestIgnoreBatteryOptimizations() {
        try {
            // Opens the system prompt for this package; a failure to start it goes to the crash
            // log.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) { CrashLog.note(a, "battery: " + e); }
    }

    // ---- share ----

    @JavascriptInterface public void share(String text) {
        try {
            Intent s = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // A null chooser title leaves the heading to the system.
            a.startActivity(Intent.createChooser(s, null));
        } catch (Exception e) { CrashLog.note(a, "share: " + e); }
    }

    /**
     * The page address in use, as MainActivity.homeUrl resolves it.
     */
    @JavascriptInterface public String getAppLink() { return MainActivity.homeUrl(); }

    // ---- voice search and screen ----

    @JavascriptInterface public void startVoiceSearch() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
            // The result comes back to MainActivity.onActivityResult under REQ_VOICE, which passes
            // the first match to window.__qnVoice.
            a.startActivityForResult(i, MainActivity.REQ_VOICE);
        } catch (Exception e) { CrashLog.note(a, "voice: " + e); }
    }

    @JavascriptInterface public void setKeepScreenOn(final boolean on) {
        // Window flags must change on the UI thread, and bridge calls do not arrive there.
        a.runOnUiThread(new Runnable() { @Override public void run() {
            if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
    }

    // ---- compass ----

    Sensor rotation() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no SensorManager or the device has no rotation-vector sensor.
        return sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @JavascriptInterface public boolean sensorAvailable() {
        try { return rotation() != null; } catch (Exception e) { return false; }
    }

    @JavascriptInterface public boolean sensorOn() {
        try {
            Sensor s = rotation();
            // Returns registerListener's own result, or false when no sensor exists.
            return s != null && ((SensorManager) a.getSystemService(Context.SENSOR_SERVICE))
                    .registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public void sensorOff() {
        // Unregisters this listener from every sensor at once.
        try { ((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this); } catch (Exception ignored) { }
    }

    /**
     * "" until the first reading arrives.
     */
    @JavascriptInterface public String orientation() { return orientation; }

    @Override public void onSensorChanged(SensorEvent e) {
        float[] r = new float[9], o = new float[3];
        SensorManager.getRotationMatrixFromVector(r, e.values);
        SensorManager.getOrientation(r, o);
        // Azimuth in radians runs from -π to π. Adding 360 before the modulo maps it onto 0..360:
        // -1.5708 rad becomes -90°, and (-90+360)%360 = 270.
        double heading = (Math.toDegrees(o[0]) + 360) % 360;
        // Pitch is negated before it is sent as beta; roll goes out unchanged as gamma, for
        // example "270.0,10.0,-5.0".
        orientation = heading + "," + Math.toDegrees(-o[1]) + "," + Math.toDegrees(o[2]);
    }

    /**
     * Accuracy changes are ignored; only readings matter.
     */
    @Override public void onAccuracyChanged(Sensor s, int accuracy) { }
}
