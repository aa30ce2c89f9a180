/*
 * Robolectric tests of the download bridge against a local HttpServer on a free loopback port. The
 * server answers /missing.mp3 with 404. It sends /slow.mp3's first 1000 bytes and then holds the
 * rest until the release latch opens. Any other path gets its own length times 1000 zero bytes, so
 * each file's size is known in advance. Downloads run on a worker thread, so the tests poll the
 * status string instead of idling the looper.
 */
package com.valrinix.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    MainActivity a;
    NativeQuran q;
    HttpServer server;
    /**
     * The latch is opened by the cancel test or by tearDown, so the server thread holding
     * /slow.mp3 never waits longer than the test does; the wait is also capped at 10 seconds.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before public void setUp() throws Exception {
        // Downloads keeps status and progress in static maps that outlive each activity, so they
        // are emptied to keep an id from an earlier test from reporting an old status.
        Downloads.status.clear();
        Downloads.progress.clear();
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.equals("/missing.mp3")) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            // For example, "/036.mp3" is 8 characters long and gives 8000 bytes, and
            // "/067-mulk.mp3" gives 13000, which are the sizes listDownloads must report.
            int n = p.equals("/slow.mp3") ? 200000 : p.length() * 1000;
            ex.sendResponseHeaders(200, n);
            try {
                // The first 1000 bytes are flushed before the hold, so the client receives data
                // and creates its .part file while /slow.mp3 is still open.
                ex.getResponseBody().write(new byte[1000]);
                ex.getResponseBody().flush();
                // The slow one holds the rest back until the test lets it go.
                if (p.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[n - 1000]);
            } catch (Exception ignored) { }
            ex.close();
        });
        server.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        q = a.bridge;
    }

    @After public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    String url(String name) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name; }

    String await(String id) throws Exception {
        // The loop polls every 20 ms, at most 500 times (about 10 seconds), while the status is
        // "downloading". It then returns whatever the status is, so a stuck download fails the
        // assertion as "downloading".
        for (int i = 0; i < 500 && "downloading".equals(q.getDownloadStatus(id)); i++) Thread.sleep(20);
        return q.getDownloadStatus(id);
    }

    @Test public void downloadListDeleteAndPlayOffline() throws Exception {
        // An id that was never requested reports an empty status.
        assertEquals("", q.getDownloadStatus("36"));
        assertTrue(q.downloadSurah("36", url("036.mp3"), "Yasin", "Reader A"));
        assertTrue(q.downloadSurah("67", url("067-mulk.mp3"), "Al-Mulk", "Reader B"));
        assertEquals("done", await("36"));
        assertEquals("done", await("67"));
        assertEquals(100, q.getDownloadProgress("36"));
        assertTrue(q.isDownloaded("36"));
        // A finished download leaves no .part file behind.
        assertFalse(Downloads.part(a, "36").exists());

        JSONObject l = new JSONObject(q.listDownloads());
        JSONArray items = l.getJSONArray("items");
        assertEquals(2, items.length());
        long used = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String id = it.getString("id");
            assertEquals(id.equals("36") ? "Yasin" : "Al-Mulk", it.getString("title"));
            assertEquals(id.equals("36") ? "Reader A" : "Reader B", it.getString("reciter"));
            assertEquals(id.equals("36") ? 8000 : 13000, it.getLong("size"));
            used += it.getLong("size");
        }
        assertEquals(used, l.getLong("used"));
        assertTrue(l.getLong("free") > 0);
        assertEquals(Downloads.MIN_FREE, l.getLong("minFree"));

        assertTrue(q.deleteDownload("67"));
        assertFalse(q.isDownloaded("67"));
        assertEquals(1, new JSONObject(q.listDownloads()).getJSONArray("items").length());

        String path = Downloads.file(a, "36").getAbsolutePath();
        // ShadowMediaPlayer only prepares sources it has media info for, so the downloaded file's
        // path is registered with an 8000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 50));
        assertTrue(q.playLocal("36"));
        assertFalse(q.playLocal("67"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("Yasin"));
        assertTrue(q.getPlaybackDiagnostics().contains(path));
    }

    @Test public void cancelAndFailedDownloads() throws Exception {
        assertTrue(q.downloadSurah("2", url("slow.mp3"), "Al-Baqara", "Reader"));
        assertFalse("a running download is not started twice", q.downloadSurah("2", url("slow.mp3"), "", ""));
        // The test waits for the partial file so that the cancel hits a transfer in progress, not
        // one that has not yet opened its file.
        for (int i = 0; i < 500 && !Downloads.part(a, "2").exists(); i++) Thread.sleep(20);
        assertTrue(q.cancelDownload("2"));
        assertFalse(Downloads.part(a, "2").exists());
        // Releasing the server lets the worker finish reading. The sleep gives it time, and the
        // status must still be "cancelled" afterwards, not "done" or "failed".
        release.countDown();
        Thread.sleep(200);
        assertEquals("cancelled", q.getDownloadStatus("2"));
        assertFalse(q.isDownloaded("2"));
        assertFalse(q.cancelDownload("2"));

        // A 404 ends as "failed", writes a "download 3" entry to the crash log and leaves nothing
        // in the list.
        assertTrue(q.downloadSurah("3", url("missing.mp3"), "Al-Imran", "Reader"));
        assertEquals("failed", await("3"));
        assertFalse(q.isDownloaded("3"));
        assertTrue(q.getCrashLog().contains("download 3"));
        assertEquals(0, new JSONObject(q.listDownloads()).getJSONArray("items").length());
    }
}
