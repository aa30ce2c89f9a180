/*
 * Checks what MainActivity does on start: it loads the home page with JavaScript and DOM storage
 * turned on, adds one bridge object under two interface names, and injects Shim.JS once the page
 * finishes. A second test checks how a reminder's destination reaches the page, through the URL on
 * a cold start or through location.hash when the activity is already open.
 */
package com.valrinix.live;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void startLoadsPageAddsBridgeInjectsShimAndChecksForUpdates() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView w = shadowOf(a.web);
        assertEquals(MainActivity.HOME_URL, w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getDomStorageEnabled());
        Object bridge = w.getJavascriptInterface("NativeQuran");
        assertTrue(bridge instanceof NativeQuran);
        // Both names return the same instance, so page code using either name shares one bridge.
        assertSame(bridge, w.getJavascriptInterface("ManaratNative"));
        // The shadow WebView never finishes loading by itself, so the test calls onPageFinished to
        // trigger the shim injection.
        w.getWebViewClient().onPageFinished(a.web, MainActivity.HOME_URL);
        assertEquals(Shim.JS, w.getLastEvaluatedJavascript());
        // autoCheck stamps its six-hour window before it starts the check.
        assertTrue(a.getSharedPreferences("qr_update", 0).getLong("last", 0) > 0);
    }

    @Test public void reminderDestRoutesThePageOnStartAndWhenOpen() {
        Intent i = new Intent().putExtra(MainActivity.EXTRA_DEST, "#/surah/18");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // On a cold start the destination is appended to the home URL, so the page opens on that
        // route.
        assertEquals(MainActivity.HOME_URL + "#/surah/18", shadowOf(c.get().web).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_DEST, "#/adhkar"));
        // An activity that is already open gets the hash set by script instead of a reload; the
        // slash in the string literal is escaped as "\/".
        assertEquals("location.hash=\"#\\/adhkar\"", shadowOf(c.get().web).getLastEvaluatedJavascript());
    }
}
