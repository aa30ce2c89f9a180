/*
 * The native audio player behind the NativeQuran bridge. One android.media.MediaPlayer plays the
 * current url; its state ('idle', 'buffering', 'playing', 'paused', 'stopped', 'completed',
 * 'error') is sent to the page as window.__qnEvent(json) on every change. A playlist moves on to
 * the next item when one ends, a sleep timer or sleep-at-end stops playback, and a media
 * notification carries pause, resume and stop. A press on those goes to the page: to
 * window.__qnElementCmd while the page's own element plays (between beginExternal and
 * endExternal), else to window.__qnExternal, which calls back into the bridge. A short loss of audio
 * focus ducks, a longer one pauses. Commands run on the main thread; getters may be read from the
 * bridge's thread.
 */
package com.valrinix.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer and focus listeners itself. Every MediaPlayer callback first checks p
 * != mp, so events from a player already released by start() or release() are dropped.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Id of the channel for the playback notification; showNotification creates it at low
     * importance the first time it is needed.
     */
    static final String CHANNEL = "playback";
    /**
     * The action that action() puts on each button intent; Transport ignores any other action.
     */
    static final String ACTION_MEDIA = "com.valrinix.live.MEDIA";
    /**
     * Also the base for PendingIntent request codes: the content intent uses NOTIF_ID, and the
     * buttons use NOTIF_ID+1 and +2, which keeps the three intents distinct.
     */
    static final int NOTIF_ID = 0x51;
    /** Volume factor while another app holds transient, duckable focus. */
    static final float DUCK = 0.2f;

    /** The player that the media notification's buttons reach. */
    static Player current;

    final MainActivity a;
    /**
     * Main-thread handler used by ui() and by the sleep timer.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Null while nothing is loaded; release() clears it.
     */
    MediaPlayer mp;
    /**
     * Volatile because the bridge thread reads it through the getters.
     */
    volatile String state = "idle";
    volatile boolean completed = false;
    /**
     * Stays false until onPrepared. It guards pause, resume, seek, position and speed, since a
     * MediaPlayer rejects those calls before preparation.
     */
    volatile boolean prepared = false;
    String url = "";
    /**
     * Kept across tracks: start() replaces a field only when the new meta has its key.
     */
    String title = "", artist = "", artwork = "";
    JSONArray playlist = new JSONArray();
    /**
     * -1 when no playlist item was chosen, so a track started by play() never advances on
     * completion.
     */
    volatile int index = -1;
    float volume = 1f, speed = 1f;
    /**
     * ducked scales the volume; pausedByFocus records that a transient focus loss paused playback,
     * so a regained focus resumes it.
     */
    boolean ducked = false, pausedByFocus = false;
    /** Uptime at which the sleep timer stops playback, or 0 when none is set. */
    volatile long sleepAt = 0;
    /**
     * One-shot: onCompletion clears it when it fires.
     */
    volatile boolean sleepAtEnd = false;
    /**
     * external means the page's element is the one playing; externalPaused tracks its paused state
     * for the notification and focus logic.
     */
    volatile boolean external = false, externalPaused = false;
    /**
     * Built once on API 26+ and reused, because abandonAudioFocusRequest needs the same object.
     */
    AudioFocusRequest focus;
    /**
     * sleepAt is cleared before stop() so getSleepRemaining reads 0 from then on.
     */
    final Runnable sleepRun = new Runnable() { @Override public void run() { sleepAt = 0; stop(); } };

    Player(MainActivity a) {
        this.a = a;
        // The latest Player replaces any earlier one as the notification target.
        current = this;
    }

    /** Runs r now on the main thread, or posts it there from the bridge's thread. */
    void ui(Runnable r) {
        // Inline on the main thread keeps calls made from callbacks in order; calls from the
        // bridge are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else h.post(r);
    }

    void play(final String u, final String metaJson) {
        ui(new Runnable() { @Override public void run() { start(u, metaJson); } });
    }

    void start(String u, String metaJson) {
        // Releasing first means any callbacks still pending from the old player fail the p != mp
        // check.
        release();
        url = u == null ? "" : u;
        completed = false;
        try {
            // Absent keys keep the previous values. artist prefers "artist" and falls back to
            // "reciter", so {"reciter":"X"} sets artist to X. Invalid JSON leaves all three fields
            // unchanged.
            JSONObject m = new JSONObject(metaJson == null || metaJson.length() == 0 ? "{}" : metaJson);
            if (m.has("title")) title = m.optString("title", "");
            if (m.has("artist") || m.has("reciter")) artist = m.optString("artist", m.optString("reciter", ""));
            if (m.has("artwork")) artwork = m.optString("artwork", "");
        } catch (Exception ignored) { }
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setDataSource(url);
            // 'buffering' is announced before prepareAsync, so the page shows loading while
            // onPrepared is pending.
            setState("buffering");
            mp.prepareAsync();
        } catch (Exception e) {
            CrashLog.note(a, "player: " + e);
            // A failed setup leaves mp null, so the state is 'error' and the notification is
            // removed.
            release();
            setState("error");
        }
    }

    @Override public void onPrepared(MediaPlayer p) {
        if (p != mp) return;
        prepared = true;
        // Volume and speed are applied only now, because applySpeed needs prepared to be true.
        applyVolume();
        applySpeed();
        // Focus is requested just before sound starts, not at start().
        requestFocus();
        p.start();
        setState("playing");
    }

    @Override public void onCompletion(MediaPlayer p) {
        if (p != mp) return;
        completed = true;
        setState("completed");
        // Sleep-at-end wins over the playlist. Otherwise the player moves on only if another item
        // exists: with 3 items at index 2, 2+1 < 3 fails and the state stays 'completed'.
        if (sleepAtEnd) {
            sleepAtEnd = false;
            stop();
        } else if (index >= 0 && index + 1 < playlist.length()) {
            setIndex(index + 1);
        }
    }

    @Override public boolean onError(MediaPlayer p, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion. The state stays 'error' until a new play.
        if (p != mp) return true;
        CrashLog.note(a, "player: error " + what + "/" + extra + " " + url);
        release();
        setState("error");
        return true;
    }

    void pause() {
        ui(new Runnable() { @Override public void run() {
            try {
                // Does nothing when not playing, so a pause on a paused or buffering track sends
                // no event.
                if (mp != null && prepared && mp.isPlaying()) { mp.pause(); setState("paused"); }
            } catch (Exception ignored) { }
        }});
    }

    void resume() {
        ui(new Runnable() { @Override public void run() {
            try {
                if (mp != null && prepared && !mp.isPlaying()) {
                    requestFocus();
                    completed = false;
                    // After completion, MediaPlayer.start begins again from the start of the
                    // track.
                    mp.start();
                    setState("playing");
                }
            } catch (Exception ignored) { }
        }});
    }

    void stop() {
        ui(new Runnable() { @Override public void run() {
            boolean had = mp != null;
            release();
            abandonFocus();
            // A stop while still idle sends no event; from any other state, 'stopped' is sent even
            // if no player was loaded.
            if (had || !"idle".equals(state)) setState("stopped");
        }});
    }

    void seekTo(final double seconds) {
        ui(new Runnable() { @Override public void run() {
            // Seconds become milliseconds and negatives clamp to 0: 12.5 becomes 12500.
            try { if (mp != null && prepared) mp.seekTo((int) Math.max(0, seconds * 1000)); } catch (Exception ignored) { }
        }});
    }

    void setSpeed(final double v) {
        ui(new Runnable() { @Override public void run() {
            // Zero, a negative value or NaN falls back to normal speed 1.
            speed = v > 0 ? (float) v : 1f;
            applySpeed();
        }});
    }

    void setVolume(final double v) {
        ui(new Runnable() { @Override public void run() {
            // Clamped to 0..1, so 1.4 becomes 1 and -0.3 becomes 0.
            volume = (float) Math.max(0, Math.min(1, v));
            applyVolume();
        }});
    }

    void applyVolume() {
        // While ducked, a volume of 0.8 plays at 0.8 × 0.2 = 0.16.
        try { if (mp != null) { float v = ducked ? volume * DUCK : volume; mp.setVolume(v, v); } } catch (Exception ignored) { }
    }

    void applySpeed() {
        try {
            // Skipped at speed 1 and before preparation; onPrepared calls it again once prepared.
            if (mp != null && prepared && speed != 1f) mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        } catch (Exception ignored) { }
    }

    /** Position in seconds. */
    double getPosition() {
        try { return mp != null && prepared ? mp.getCurrentPosition() / 1000.0 : 0; } catch (Exception e) { return 0; }
    }

    /** Duration in seconds, 0 while unknown. */
    double getDuration() {
        // MediaPlayer reports -1 while the duration is unknown, which the max turns into 0.
        try { return mp != null && prepared ? Math.max(0, mp.getDuration()) / 1000.0 : 0; } catch (Exception e) { return 0; }
    }

    /**
     * Based on the reported state, not on mp.isPlaying, so 'buffering' counts as not playing.
     */
    boolean isPlaying() { return "playing".equals(state); }

    String getPlaybackState() {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("pos", getPosition());
            o.put("dur", getDuration());
            o.put("completed", completed);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Replaces the playlist with a JSON list of items ({url, title, artist}); returns its size. */
    int setPlaylist(String json) {
        // Invalid JSON leaves an empty playlist, and 0 is returned.
        try { playlist = new JSONArray(json); } catch (Exception e) { playlist = new JSONArray(); }
        index = -1;
        return playlist.length();
    }

    boolean setIndex(int i) {
        // Rejects indexes out of range and items that are not JSON objects.
        if (i < 0 || i >= playlist.length()) return false;
        JSONObject it = playlist.optJSONObject(i);
        if (it == null) return false;
        index = i;
        // The item's own JSON serves as meta, so its title and artist replace the current ones.
        play(it.optString("url", ""), it.toString());
        return true;
    }

    boolean next() { return setIndex(index + 1); }

    /**
     * From index 0 this asks for -1 and returns false.
     */
    boolean prev() { return setIndex(index - 1); }

    /** Stops playback after the given minutes; 0 or less cancels. */
    void setSleepTimer(double minutes) {
        // Any pending timer is removed first, so each call replaces the previous one.
        h.removeCallbacks(sleepRun);
        if (minutes <= 0) { sleepAt = 0; return; }
        long ms = (long) (minutes * 60000);
        // For example, 1.5 minutes gives 90000 ms. uptimeMillis is the clock that postDelayed
        // uses.
        sleepAt = SystemClock.uptimeMillis() + ms;
        h.postDelayed(sleepRun, ms);
    }

    void setSleepAtEnd(boolean b) { sleepAtEnd = b; }

    /** Seconds until the sleep timer stops playback, 0 when none is set. */
    long getSleepRemaining() {
        long at = sleepAt;
        // Rounds up: 1500 ms left gives (1500+999)/1000 = 2 seconds.
        return at == 0 ? 0 : Math.max(0, (at - SystemClock.uptimeMillis() + 999) / 1000);
    }

    void setMeta(final String t, final String ar, final String art) {
        ui(new Runnable() { @Override public void run() {
            title = t == null ? "" : t;
            artist = ar == null ? "" : ar;
            artwork = art == null ? "" : art;
            // Unlike start(), nulls clear the fields. Only the notification is refreshed; no state
            // event is sent.
            showNotification();
        }});
    }

    /** The page's own element starts playing; transport presses now go to it. */
    void beginExternal(final String t, final String ar) {
        ui(new Runnable() { @Override public void run() {
            external = true;
            externalPaused = false;
            // Empty strings keep the current title and artist.
            if (t != null && t.length() > 0) title = t;
            if (ar != null && ar.length() > 0) artist = ar;
            // The app takes focus for the page's element too, so focus changes reach the page
            // through __qnElementCmd.
            requestFocus();
            showNotification();
        }});
    }

    void externalPaused() {
        ui(new Runnable() { @Override public void run() { externalPaused = true; showNotification(); } });
    }

    void endExternal() {
        ui(new Runnable() { @Override public void run() {
            external = false;
            externalPaused = false;
            // Focus is kept while a native player is still loaded.
            if (mp == null) abandonFocus();
            showNotification();
        }});
    }

    /** A press on the notification's buttons (pause, resume, stop), handed to the page. */
    void transport(String cmd) {
        if (cmd == null) return;
        if (external) {
            // The flags follow the press, so focus handling and later notifications agree with the
            // element.
            if ("pause".equals(cmd)) externalPaused = true;
            else if ("resume".equals(cmd)) externalPaused = false;
            else if ("stop".equals(cmd)) external = false;
            a.js("window.__qnElementCmd(" + JSONObject.quote(cmd) + ")");
        } else {
            // The native player is not touched here; it changes only when the page calls back into
            // the bridge.
            a.js("window.__qnExternal(" + JSONObject.quote(cmd) + ")");
        }
    }

    @Override public void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducked = true;
                if (external) a.js("window.__qnElementCmd('duck')"); else applyVolume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Only a short loss comes back on its own; a full loss waits for the user.
                pausedByFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && (external ? !externalPaused : isPlaying());
                // The element is told to pause only if it is playing, and it is then marked paused
                // either way.
                if (external) { if (!externalPaused) a.js("window.__qnElementCmd('pause')"); externalPaused = true; }
                else pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (ducked) {
                    ducked = false;
                    // Volume is restored on gain only if it was ducked.
                    if (external) a.js("window.__qnElementCmd('unduck')"); else applyVolume();
                }
                if (pausedByFocus) {
                    pausedByFocus = false;
                    // Resumes only what the focus loss paused.
                    if (external) { externalPaused = false; a.js("window.__qnElementCmd('resume')"); }
                    else resume();
                }
                break;
            default:
                break;
        }
    }

    void requestFocus() {
        try {
            AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // Built on first use and kept for abandonFocus.
                if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                        .setOnAudioFocusChangeListener(this).build();
                am.requestAudioFocus(focus);
            } else {
                // Before API 26, the listener and stream are passed directly.
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) { }
    }

    void abandonFocus() {
        try {
            AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Nothing is abandoned on API 26+ if no request was ever built.
            if (Build.VERSION.SDK_INT >= 26) { if (focus != null) am.abandonAudioFocusRequest(focus); }
            else am.abandonAudioFocus(this);
        } catch (Exception ignored) { }
    }

    void release() {
        // Cleared even when mp is null, so the guards in the getters stay false.
        prepared = false;
        if (mp == null) return;
        // Errors are ignored so that mp is still cleared below.
        try { mp.reset(); mp.release(); } catch (Exception ignored) { }
        mp = null;
    }

    void setState(String s) {
        // Set before the event so getters read the new state while the page handles it.
        state = s;
        try {
            JSONObject o = new JSONObject();
            o.put("state", s);
            o.put("url", url);
            o.put("index", index);
            o.put("pos", getPosition());
            o.put("dur", getDuration());
            o.put("completed", completed);
            o.put("title", title);
            // A JSONObject's text is also a valid JavaScript object literal, so it can be passed
            // into the page call as-is.
            a.js("window.__qnEvent(" + o + ")");
        } catch (Exception ignored) { }
        // Each state change refreshes or removes the notification.
        showNotification();
    }

    /** Posts or updates the now-playing notification; removes it when nothing plays. */
    void showNotification() {
        try {
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            boolean active = external || mp != null;
            // With no external element and no native player, the notification is cancelled.
            if (!active) { nm.cancel(NOTIF_ID); return; }
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "التشغيل", NotificationManager.IMPORTANCE_LOW));
            }
            // Reads as external ? !externalPaused : (isPlaying() || buffering). Buffering counts
            // as playing, so a pause button shows while loading and the notification stays
            // ongoing.
            boolean playing = external ? !externalPaused : isPlaying() || "buffering".equals(state);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(a, CHANNEL) : new Notification.Builder(a);
            Intent open = new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.setContentTitle(title.length() > 0 ? title : "منارات القرآن")
             .setContentText(artist)
             .setSmallIcon(R.drawable.ic_stat_quran)
             .setOngoing(playing)
             .setContentIntent(PendingIntent.getActivity(a, NOTIF_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
             .addAction(action(playing ? "pause" : "resume", playing ? "إيقاف مؤقت" : "استئناف", 1))
             .addAction(action("stop", "إيقاف", 2))
             .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) { }
    }

    /**
     * The req offsets keep each button's broadcast PendingIntent separate from the others and from
     * the content intent.
     */
    Notification.Action action(String cmd, String label, int req) {
        Intent i = new Intent(a, Transport.class).setAction(ACTION_MEDIA).putExtra("cmd", cmd);
        PendingIntent pi = PendingIntent.getBroadcast(a, NOTIF_ID + req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(a, R.drawable.ic_stat_quran), label, pi).build();
    }

    /**
     * A single text line for the page's diagnostics, not JSON.
     */
    String diagnostics() {
        return "state=" + state + " url=" + url + " pos=" + getPosition() + "s dur=" + getDuration()
                + "s completed=" + completed + " index=" + index + "/" + playlist.length()
                + " volume=" + volume + (ducked ? " (ducked)" : "") + " speed=" + speed
                + " sleep=" + getSleepRemaining() + "s sleepAtEnd=" + sleepAtEnd
                + " external=" + external + (externalPaused ? " (paused)" : "");
    }

    /** Closes the notification and the player when the activity goes. */
    void shutdown() {
        // The timer is cancelled so sleepRun cannot call stop() on a closed player.
        h.removeCallbacks(sleepRun);
        release();
        abandonFocus();
        // Clearing external makes showNotification cancel the notification, since mp is already
        // null.
        external = false;
        showNotification();
        // Only clears current if no newer Player has replaced it.
        if (current == this) current = null;
    }

    /** Receives the now-playing notification's buttons. */
    public static class Transport extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // Does nothing once no player is current, for example after shutdown.
            Player p = current;
            if (p != null && ACTION_MEDIA.equals(intent.getAction())) p.transport(intent.getStringExtra("cmd"));
        }
    }
}
