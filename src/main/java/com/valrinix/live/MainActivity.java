/*
 * The launcher activity: one WebView that loads the page, with JavaScript and DOM storage on. The
 * NativeQuran bridge is added under two names, NativeQuran for Shim.JS and ManaratNative for the
 * page's reminders, and Shim.JS is evaluated each time a page finishes loading. A reminder's tap
 * brings the dest extra (#/adhkar, #/surah/18, ...), which becomes the page's hash, on a new start
 * and when the activity is already open. js() is how native code reaches the page.
 */
package com.valrinix.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /** The page's address, on the same host as Updater.UPDATE_URL. */
    static final String HOME_URL = "https://app-host.example/";
    static final String EXTRA_DEST = "dest";
    static final int REQ_VOICE = 0x7c;

    WebView web;
    NativeQuran bridge;

    /** The page address in use: the valrinix.home.url system property, else HOME_URL. */
    static String homeUrl() {
        return System.getProperty("valrinix.home.url", HOME_URL);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        bridge = new NativeQuran(this);
        web.addJavascriptInterface(bridge, "NativeQuran");
        web.addJavascriptInterface(bridge, "ManaratNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                v.evaluateJavascript(Shim.JS, null);
            }
        });
        setContentView(web);
        String dest = dest(getIntent());
        web.loadUrl(homeUrl() + (dest == null ? "" : dest));
        Updater.autoCheck(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String dest = dest(intent);
        if (dest != null) js("location.hash=" + JSONObject.quote(dest));
    }

    /** The reminder's page hash, or null when the intent carries none. */
    static String dest(Intent i) {
        String d = i == null ? null : i.getStringExtra(EXTRA_DEST);
        return d != null && d.startsWith("#") ? d : null;
    }

    /** Evaluates script in the page on the UI thread. */
    void js(final String script) {
        runOnUiThread(new Runnable() { @Override public void run() {
            try { if (web != null) web.evaluateJavascript(script, null); } catch (Exception ignored) { }
        }});
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_VOICE || result != RESULT_OK || data == null) return;
        ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r != null && !r.isEmpty()) js("window.__qnVoice(" + JSONObject.quote(r.get(0)) + ")");
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        web.destroy();
        web = null;
        super.onDestroy();
    }
}
