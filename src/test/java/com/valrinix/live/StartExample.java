package com.valrinix.live;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric (the host here, with no WebView engine):
 * creates MainActivity, reports the page as loaded, and prints what the app did. Left out of the
 * default test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView w = shadowOf(a.web);
        w.getWebViewClient().onPageFinished(a.web, w.getLastLoadedUrl());
        System.out.println("page: " + w.getLastLoadedUrl());
        for (String name : new String[] { "NativeQuran", "ManaratNative" }) {
            System.out.println("interface " + name + ": " + (w.getJavascriptInterface(name) != null));
        }
        System.out.println("Shim.JS evaluated: " + Shim.JS.equals(w.getLastEvaluatedJavascript()));
        System.out.println("version: " + a.bridge.appVersion() + " (" + a.bridge.getVersionCode() + ")");
    }
}
