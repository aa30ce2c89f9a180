/*
 * Tests the self-updater against a local HTTP server that serves the bytes in `served` by request
 * path. A system property points the update manifest URL at that server before the activity is
 * built. The installed package is given a "release-cert" signature, and archive() sets what the
 * package manager reports for the downloaded APK's path, so verify can compare the two. The tests
 * follow an update from the manifest or a download, through the size, hash and signature checks,
 * to the ready notification and the install intent served by the APK content provider.
 */
package com.valrinix.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    MainActivity a;
    NativeQuran q;
    ShadowPackageManager pm;
    HttpServer server;
    /**
     * Paths missing from this map get a 404, so a test controls what is reachable by putting and
     * replacing entries.
     */
    final Map<String, byte[]> served = new HashMap<String, byte[]>();
    File apk;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = served.get(ex.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("valrinix.update.url", base() + "/app-update.json");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        q = a.bridge;
        pm = shadowOf(a.getPackageManager());
        // This is the installed signature; verify compares it with the one archive() reports for
        // the downloaded file.
        pm.getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signing("release-cert");
        apk = new File(Updater.dir(a), Updater.APK_NAME);
        // Reset before each test so an expected hash set in one test does not affect the next.
        Updater.setExpectedSha(null);
    }

    @After public void tearDown() {
        server.stop(0);
        System.clearProperty("valrinix.update.url");
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    static SigningInfo signing(String cert) {
        SigningInfo s = new SigningInfo();
        shadowOf(s).setSignatures(new Signature[] { new Signature(cert.getBytes()) });
        return s;
    }

    /** What the package manager reads from the APK at the update's path. */
    void archive(String pkg, String cert) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.signingInfo = signing(cert);
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), pi);
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes equal sizes give equal bytes, so bytes(2048) always hashes the same
        // and bytes(10) always hashes differently.
        new Random(n).nextBytes(b);
        return b;
    }

    static String sha(byte[] b) throws Exception {
        File f = File.createTempFile("sha", ".bin");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
        // Writes the bytes to a temp file because Updater.sha256 hashes a File.
        return Updater.sha256(f);
    }

    /**
     * Either an inline base64 APK or a download URL is set, depending on which argument is
     * non-null.
     */
    void manifest(int code, String sha, String b64, String url) throws Exception {
        JSONObject j = new JSONObject().put("versionCode", code).put("sha256", sha);
        if (b64 != null) j.put("apk_base64", b64);
        if (url != null) j.put("apkUrl", url);
        served.put("/app-update.json", j.toString().getBytes("UTF-8"));
    }

    Notification readyNotification() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Updater.UPDATE_NOTIF_ID);
    }

    @Test public void checkForUpdateFetchesBase64ApkVerifiesAndNotifies() throws Exception {
        byte[] b = bytes(4096);
        manifest(1082, sha(b), Base64.encodeToString(b, Base64.NO_WRAP), null);
        archive(a.getPackageName(), "release-cert");
        q.checkForUpdate();
        // The check finishes off the test thread, so the test polls up to 100 times at 50 ms,
        // about five seconds.
        for (int i = 0; i < 100 && readyNotification() == null; i++) Thread.sleep(50);
        assertNotNull(readyNotification());
        assertTrue(q.installReady());
        assertEquals(sha(b), new JSONObject(q.getUpdateInfo()).getString("sha256"));
        q.dismissUpdate();
        assertNull(readyNotification());
    }

    @Test public void checkDownloadsApkUrlAndRejectsOlderOrUnhashedManifests() throws Exception {
        byte[] b = bytes(600000);
        served.put("/new.apk", b);
        archive(a.getPackageName(), "release-cert");
        // Version 1081 matches the installed versionCode, so nothing is downloaded and the log
        // records "up to date".
        manifest(1081, sha(b), null, base() + "/new.apk");
        // Updater.check runs on the calling thread, so the asserts below need no polling.
        Updater.check(a);
        assertFalse(apk.exists());
        // A newer version with no sha256 is rejected before anything is written.
        served.put("/app-update.json", "{\"versionCode\":1082,\"apkUrl\":\"http://127.0.0.1/x.apk\"}".getBytes());
        Updater.check(a);
        assertFalse(apk.exists());
        assertTrue(q.getCrashLog().contains("update: up to date 1081"));
        assertTrue(q.getCrashLog().contains("update: sha256 missing"));
        manifest(1082, sha(b), null, base() + "/new.apk");
        Updater.check(a);
        // Only a newer manifest with a matching hash leaves the APK in place, holding exactly the
        // served bytes.
        assertEquals(sha(b), Updater.sha256(apk));
        assertNotNull(readyNotification());
    }

    @Test public void verifyRejectsSmallFilesWrongHashAndForeignSignatures() throws Exception {
        archive(a.getPackageName(), "release-cert");
        try (FileOutputStream o = new FileOutputStream(apk)) { o.write(bytes(1000)); }
        // A 1000-byte file fails while a 2048-byte file with the same signature passes, so the
        // size check falls between those sizes.
        assertFalse(Updater.verify(a, apk));
        byte[] b = bytes(2048);
        try (FileOutputStream o = new FileOutputStream(apk)) { o.write(b); }
        assertTrue(Updater.verify(a, apk));
        // An expected hash taken from other bytes makes an otherwise valid file fail.
        Updater.setExpectedSha(sha(bytes(10)));
        assertFalse(Updater.verify(a, apk));
        Updater.setExpectedSha(sha(b));
        assertTrue(Updater.verify(a, apk));
        // Right size and hash but a different certificate still fails, on the signature.
        archive(a.getPackageName(), "other-cert");
        assertFalse(Updater.verify(a, apk));
        assertTrue(q.getCrashLog().contains("update: sha256 mismatch"));
        assertTrue(q.getCrashLog().contains("update: signature mismatch"));
        // A page-supplied APK that fails verify is not kept.
        assertFalse(q.installUpdateBase64(Base64.encodeToString(b, Base64.NO_WRAP)));
        assertFalse(apk.exists());
    }

    @Test public void installTapOpensInstallerOnTheProvidersUri() throws Exception {
        byte[] b = bytes(2048);
        archive(a.getPackageName(), "release-cert");
        assertTrue(q.installUpdateBase64(Base64.encodeToString(b, Base64.NO_WRAP)));
        assertNotNull(readyNotification());

        // With installs from unknown sources not allowed, promptInstall opens the settings screen
        // for that permission instead of the installer.
        pm.setCanRequestPackageInstalls(false);
        q.promptInstall();
        Intent s = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.getAction());

        pm.setCanRequestPackageInstalls(true);
        new InstallReceiver().onReceive(a, new Intent(InstallReceiver.ACTION_INSTALL));
        Intent i = null;
        // The installer activity starts off the test thread, so the test polls for it.
        for (int n = 0; n < 100 && (i = shadowOf(a.getApplication()).getNextStartedActivity()) == null; n++) Thread.sleep(50);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer gets a content URI from the app's APK provider, not a file path.
        Uri u = Uri.parse("content://com.valrinix.live.apk/" + Updater.APK_NAME);
        assertEquals(u, i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());

        // Registering the provider under that authority lets the test read the file back through
        // the same URI and compare hashes.
        Robolectric.setupContentProvider(ApkProvider.class, "com.valrinix.live.apk");
        ContentResolver cr = a.getContentResolver();
        assertEquals("application/vnd.android.package-archive", cr.getType(u));
        try (InputStream in = cr.openInputStream(u)) { assertEquals(sha(b), sha(in.readAllBytes())); }
    }

    @Test public void downloadManagerCompletionCopiesVerifiesAndNotifies() throws Exception {
        archive(a.getPackageName(), "release-cert");
        // A non-negative return is the DownloadManager id that the completion broadcast later
        // carries.
        long id = q.installUpdate(base() + "/new.apk");
        assertTrue(id >= 0);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request r = shadowOf(dm).getRequest(id);
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // DownloadManager's provider serves the finished file.
        shadowOf(a.getApplication().getContentResolver()).registerInputStream(
                dm.getUriForDownloadedFile(id), new java.io.ByteArrayInputStream(bytes(3000)));
        // On completion the receiver copies the downloaded stream into the update file, verifies
        // it and posts the notification.
        new InstallReceiver().onReceive(a, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        for (int i = 0; i < 100 && readyNotification() == null; i++) Thread.sleep(50);
        assertNotNull(readyNotification());
        // The copy holds exactly the 3000 bytes that the download provider served.
        assertEquals(3000, apk.length());
    }

    @Test public void versionAndAppInfoComeFromTheManifest() throws Exception {
        // 1081 is the installed versionCode that the update manifests above are compared against.
        assertEquals(1081, q.getVersionCode());
        JSONObject info = new JSONObject(q.getAppInfo());
        assertEquals(1081, info.getInt("versionCode"));
        assertEquals(q.appVersion(), info.getString("versionName"));
        assertEquals("com.valrinix.live", info.getString("packageName"));
    }
}
