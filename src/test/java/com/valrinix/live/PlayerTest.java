/*
 * Robolectric tests of the bridge's playback. ShadowMediaPlayer stands in for two URLs that are
 * never fetched: one lasts 10 s and the other 20 s, and both take 100 ms to prepare. idle(ms)
 * moves the main looper's fake clock forward, and that is how preparing, completion, playlist
 * advance and the sleep timer happen. One test runs Shim.JS under Rhino on a minimal fake page, so
 * the page-side shim calls the bridge. The others check state strings, __qnEvent pushes to the
 * page, the media notification, playlists, sleep timers, transport routing and audio focus.
 */
package com.valrinix.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String A = "https://audio.example/001.mp3", B = "https://audio.example/002.mp3";

    MainActivity a;
    NativeQuran q;

    @Before public void setUp() {
        // MediaInfo takes the duration and the preparation delay in milliseconds, and a source
        // must be registered before play is called on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(20000, 100));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        q = a.bridge;
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task that falls due, which is
     * how playback time passes in these tests.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    String lastJs() { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    JSONObject state() throws Exception { return new JSONObject(q.getPlaybackState()); }

    /** Just enough of a page for Shim.JS: document listeners, timers kept in ticks, and media elements. */
    static final String PAGE = "var window=this,L={},ticks=[];function fire(t,e){(L[t]||[]).forEach(function(f){f(e);});}"
        + "var document={readyState:'complete',addEventListener:function(t,f){(L[t]=L[t]||[]).push(f);}};"
        + "var navigator={mediaSession:{}};function setInterval(f){return ticks.push(f);}function setTimeout(){}"
        + "function Event(t){this.type=t;}window.addEventListener=function(){};"
        + "function HTMLMediaElement(src){this.src=src;this.paused=true;this.muted=false;this.events=[];}"
        + "HTMLMediaElement.prototype.play=function(){this.paused=false;fire('play',{target:this});};"
        + "HTMLMediaElement.prototype.pause=function(){this.paused=true;};"
        + "HTMLMediaElement.prototype.dispatchEvent=function(e){this.events.push(e.type);};";

    Scriptable page;

    /**
     * The current Rhino Context is used, so js() works only between Context.enter and
     * Context.exit, and only once page is set.
     */
    Object js(String code) { return org.mozilla.javascript.Context.getCurrentContext().evaluateString(page, code, "page", 1, null); }

    @Test public void pageMediaElementsPlayThroughTheShim() {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 runs scripts in Rhino's interpreter instead of generating Java classes.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            // With primitive wrapping off, Java strings and booleans come back as plain values, so
            // they compare equal to "ended" and false.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            page = cx.initStandardObjects();
            // The bridge is bound to the name the shim expects, as the WebView's JavaScript
            // interface would be.
            ScriptableObject.putProperty(page, "NativeQuran", org.mozilla.javascript.Context.javaToJS(q, page));
            // The fake page is loaded first, then the shim, and then a click is fired to the
            // document listeners the shim added.
            js(PAGE + Shim.JS + "fire('click',{});");
            // An element with a plain source plays natively, and each track that completes fires ended.
            js("var el=new HTMLMediaElement('" + A + "');el.play();");
            idle(200);
            assertEquals("playing", q.getState());
            // 10100 ms passes the end of the 10 s track. ticks[0] is the first setInterval
            // callback the shim registered; calling it by hand runs one poll, which dispatches
            // ended on the element.
            idle(10100);
            assertEquals("ended", js("ticks[0]();el.events.pop()"));
            js("el.src='" + B + "';el.play();");
            // 20300 ms covers the 20 s track plus its preparation.
            idle(20300);
            assertEquals("ended", js("ticks[0]();el.events.pop()"));
            // An MSE element plays in itself with sound, and pausing it pauses it.
            assertEquals(false, js("var m=new HTMLMediaElement('blob:x');m.play();m.muted"));
            assertEquals(true, js("m.pause();m.paused"));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test public void playPauseResumeSeekStopSendEvents() throws Exception {
        assertEquals("idle", q.getState());
        q.play(A, "{\"title\":\"Yasin\",\"artist\":\"Reader\"}");
        // The state stays "buffering" until the 100 ms preparation has passed.
        assertEquals("buffering", q.getState());
        idle(200);
        assertTrue(q.isPlaying());
        assertTrue(lastJs().startsWith("window.__qnEvent({"));
        assertTrue(lastJs().contains("\"state\":\"playing\""));
        // dur is reported in seconds: 10000 ms becomes 10.0.
        assertEquals(10.0, state().getDouble("dur"), 0.01);
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Player.NOTIF_ID);
        assertEquals("Yasin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reader", n.extras.getString(Notification.EXTRA_TEXT));
        q.pause();
        assertEquals("paused", q.getState());
        assertTrue(lastJs().contains("\"state\":\"paused\""));
        q.resume();
        q.seekTo(3);
        // idle(0) runs the posted work without moving the clock, so the position reads exactly 3
        // s.
        idle(0);
        assertEquals(3.0, q.getPosition(), 0.01);
        assertEquals("playing", q.getState());
        // 7100 ms from 3 s passes the 10 s end, so playback completes.
        idle(7100);
        assertTrue(state().getBoolean("completed"));
        assertEquals("completed", q.getState());
        q.stop();
        assertEquals("stopped", q.getState());
        assertTrue(q.getPlaybackDiagnostics().contains("state=stopped"));
    }

    @Test public void playlistMovesOnAndSleepAtEndStops() throws Exception {
        String list = "[{\"url\":\"" + A + "\",\"title\":\"One\"},{\"url\":\"" + B + "\",\"title\":\"Two\"}]";
        // setPlaylist returns the number of items it accepted.
        assertEquals(2, q.setPlaylist(list));
        assertTrue(q.setIndex(0));
        idle(200);
        idle(10100);
        // The end of the first item plays the second.
        idle(200);
        assertEquals("playing", q.getState());
        assertTrue(lastJs().contains("\"index\":1"));
        // The playlist is already at its last index, so next does nothing.
        assertFalse(q.next());
        assertTrue(q.prev());
        idle(200);
        assertTrue(lastJs().contains("\"index\":0"));
        q.setSleepAtEnd(true);
        // With sleep-at-end on, the end of item 0 stops playback instead of moving on to item 1.
        idle(10100);
        assertEquals("stopped", q.getState());
    }

    @Test public void sleepTimerStopsOnTheClockAndZeroCancels() {
        q.play(B, "{}");
        idle(200);
        // The timer takes minutes and reports whole seconds remaining: 0.1 minutes is 6 s.
        q.setSleepTimer(0.1);
        assertEquals(6, q.getSleepRemaining());
        idle(3000);
        assertEquals("playing", q.getState());
        q.setSleepTimer(0);
        assertEquals(0, q.getSleepRemaining());
        idle(5000);
        assertEquals("playing", q.getState());
        q.setSleepTimer(0.1);
        // The clock is at about 8.2 s into the 20 s track, so stopping at 14.3 s comes from the
        // timer and not from the track ending.
        idle(6100);
        assertEquals("stopped", q.getState());
    }

    @Test public void transportGoesToElementInExternalModeElseToPage() {
        q.setMeta("Radio", "Live", "");
        q.play(A, "{}");
        idle(200);
        // Under native playback, a transport command is handed to the page through
        // window.__qnExternal.
        new Player.Transport().onReceive(a, new Intent(Player.ACTION_MEDIA).putExtra("cmd", "pause"));
        assertEquals("window.__qnExternal(\"pause\")", lastJs());
        q.stop();
        // After beginExternal, the same command goes to the page's element through
        // window.__qnElementCmd. After endExternal, commands go back to __qnExternal.
        q.beginExternal("", "");
        new Player.Transport().onReceive(a, new Intent(Player.ACTION_MEDIA).putExtra("cmd", "pause"));
        assertEquals("window.__qnElementCmd(\"pause\")", lastJs());
        // A short duckable loss of focus ducks the element, and gaining focus undoes it.
        q.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("window.__qnElementCmd('duck')", lastJs());
        q.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("window.__qnElementCmd('unduck')", lastJs());
        q.endExternal();
        new Player.Transport().onReceive(a, new Intent(Player.ACTION_MEDIA).putExtra("cmd", "stop"));
        assertEquals("window.__qnExternal(\"stop\")", lastJs());
    }

    @Test public void focusLossDucksAndPausesNativePlayback() {
        q.play(A, "{}");
        idle(200);
        q.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss keeps playing and shows "(ducked)" in the diagnostics. A transient loss
        // pauses, and regaining focus resumes and undoes the duck.
        assertTrue(q.getPlaybackDiagnostics().contains("(ducked)"));
        q.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", q.getState());
        q.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("playing", q.getState());
        assertFalse(q.getPlaybackDiagnostics().contains("(ducked)"));
    }
}
