/*
 * Robolectric tests that call the NativeQuran bridge of a freshly set up MainActivity and check
 * its effects on the device through Robolectric shadows. The calls covered are the notification
 * permission and posting, the battery-optimization, share and voice-search intents, the
 * keep-screen-on window flag, the rotation-vector compass and the size-capped client log. Calls
 * whose effect shows up only after main-thread work are followed by idling the main looper before
 * the assertions.
 */
package com.valrinix.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    MainActivity a;
    NativeQuran q;

    /**
     * setup() takes the activity through create, start and resume, and bridge is the NativeQuran
     * instance the page would call, so each test drives it directly.
     */
    @Before public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        q = a.bridge;
    }

    /**
     * With POST_NOTIFICATIONS denied, notify returns false and posts nothing, and
     * requestNotifications also returns false after asking for that single permission. Once the
     * permission is granted, notify posts under NativeQuran.NOTIF_ID on Reminders.CHANNEL.
     */
    @Test public void notifyNeedsThePermissionAndPostsOnTheChannel() {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(q.notify("Title", "Body"));
        assertFalse(q.requestNotifications());
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(nm).size());

        // The grant is made on the application's shadow, so the permission check inside the next
        // notify sees it.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(q.notify("Title", "Body"));
        android.app.Notification n = shadowOf(nm).getNotification(NativeQuran.NOTIF_ID);
        assertEquals(Reminders.CHANNEL, n.getChannelId());
        assertEquals("Title", shadowOf(n).getContentTitle());
        assertEquals("Body", shadowOf(n).getContentText());
    }

    @Test public void batteryShareAndVoiceSearchStartTheirIntents() {
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        assertFalse(q.isIgnoringBatteryOptimizations());
        shadowOf(pm).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(q.isIgnoringBatteryOptimizations());
        q.requestIgnoreBatteryOptimizations();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The settings intent carries a package: URI built from the app's own package name.
        assertEquals("package:com.valrinix.live", i.getDataString());

        q.share("Read this");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The chooser only wraps the real send intent, so the shared text is read from its
        // EXTRA_INTENT.
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MainActivity.homeUrl(), q.getAppLink());

        q.startVoiceSearch();
        // Voice search is started for a result, so the intent is taken from the for-result queue
        // and the result is handed back through receiveResult.
        i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, i.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("الفاتحة", "other")));
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, result);
        // The result reaches the page only after the main looper runs. Only the first match,
        // "الفاتحة", is passed to window.__qnVoice, as a quoted string.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__qnVoice(\"الفاتحة\")", shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test public void keepScreenOnSetsAndClearsTheWindowFlag() {
        q.setKeepScreenOn(true);
        // The window flag changes only after the posted main-thread work runs, so the looper is
        // idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        q.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void compassTurnsRotationReadingsIntoOrientation() {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Until a rotation-vector sensor is added to the shadow manager, the compass is neither
        // available nor able to start. After it starts, orientation stays empty until the first
        // reading arrives.
        assertFalse(q.sensorAvailable());
        assertFalse(q.sensorOn());
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(s);
        assertTrue(q.sensorAvailable());
        assertTrue(q.sensorOn());
        assertEquals("", q.orientation());

        // A quarter turn about the vertical axis: heading 270, no pitch or roll.
        float h = (float) Math.sin(Math.PI / 4);
        // The vector's z part is sin(θ/2) about the vertical axis: sin(π/4) gives θ = 90°. The
        // reading comes back as three comma-separated numbers: heading, pitch and roll.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { 0, 0, h }).build());
        String[] p = q.orientation().split(",");
        assertEquals(3, p.length);
        assertEquals(270, Double.parseDouble(p[0]), 0.01);
        assertEquals(0, Double.parseDouble(p[1]), 0.01);
        assertEquals(0, Double.parseDouble(p[2]), 0.01);

        q.sensorOff();
        // The bridge registered itself as the listener, so sensorOff must remove q from the sensor
        // manager.
        assertFalse(shadowOf(sm).hasListener(q));
    }

    @Test public void clientLogIsKeptAndBounded() {
        q.noteClientLog("first");
        assertTrue(q.getCrashLog().contains(" client: first\n"));
        char[] big = new char[1000];
        Arrays.fill(big, 'x');
        // One hundred entries of 1000 characters add about 100,000 characters. The assertions
        // below need this to push the file past CrashLog.MAX, so that the oldest entry is trimmed
        // while the newest stays at the end.
        for (int i = 0; i < 100; i++) q.noteClientLog(new String(big));
        q.noteClientLog("last");
        assertTrue(CrashLog.file(a).length() <= CrashLog.MAX);
        assertFalse(q.getCrashLog().contains("client: first"));
        assertTrue(q.getCrashLog().endsWith(" client: last\n"));
    }
}
