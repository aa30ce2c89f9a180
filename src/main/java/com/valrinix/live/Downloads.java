/*
 * Surahs kept for listening offline. downloadSurah fetches the url on a background thread into a
 * ".part" file in the app's files and moves it into place once complete, as Updater.fromUrl does;
 * title and reciter are kept in SharedPreferences under the id. Progress (0..100) and a status
 * word ('downloading', 'done', 'failed', 'cancelled', 'nospace') live in memory for the page to
 * poll. A download is refused while free space is below MIN_FREE.
 */
package com.valrinix.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** All methods are defensive and never throw. */
public class Downloads {

    static final String PREF = "qr_downloads";
    /** Free bytes below which downloadSurah refuses. */
    static final long MIN_FREE = 50L * 1024 * 1024;

    static final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();
    static final Map<String, String> status = new ConcurrentHashMap<String, String>();

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "surahs");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The finished file of an id; characters outside [A-Za-z0-9_-] become '_'. */
    static File file(Context c, String id) {
        return new File(dir(c), String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "_") + ".mp3");
    }

    static File part(Context c, String id) {
        return new File(file(c, id).getPath() + ".part");
    }

    static boolean download(Context c, final String id, final String url, final String title, final String reciter) {
        if (id == null || id.length() == 0 || "downloading".equals(status.get(id))) return false;
        final Context app = c.getApplicationContext();
        if (dir(app).getUsableSpace() < MIN_FREE) { status.put(id, "nospace"); return false; }
        progress.put(id, 0);
        status.put(id, "downloading");
        new Thread(new Runnable() { @Override public void run() { fetch(app, id, url, title, reciter); } }).start();
        return true;
    }

    static void fetch(Context c, String id, String url, String title, String reciter) {
        File tmp = part(c, id);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            int code = con.getResponseCode();
            if (code != 200) throw new java.io.IOException("http " + code);
            long len = con.getContentLengthLong(), total = 0;
            InputStream is = con.getInputStream();
            FileOutputStream fo = new FileOutputStream(tmp);
            try {
                byte[] b = new byte[65536]; int n;
                while ((n = is.read(b)) > 0) {
                    // cancel() changes the status; the loop stops at the next chunk.
                    if (!"downloading".equals(status.get(id))) return;
                    fo.write(b, 0, n);
                    total += n;
                    if (len > 0) progress.put(id, (int) Math.min(99, total * 100 / len));
                }
            } finally { fo.close(); is.close(); }
            File out = file(c, id);
            if (out.exists()) out.delete();
            if (!tmp.renameTo(out)) throw new java.io.IOException("rename failed");
            JSONObject m = new JSONObject();
            m.put("title", title == null ? "" : title);
            m.put("reciter", reciter == null ? "" : reciter);
            prefs(c).edit().putString(id, m.toString()).apply();
            progress.put(id, 100);
            status.put(id, "done");
        } catch (Throwable t) {
            CrashLog.note(c, "download " + id + ": " + t);
            status.put(id, "failed");
        } finally {
            if (tmp.exists()) tmp.delete();
            if (con != null) try { con.disconnect(); } catch (Throwable ignored) { }
        }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static int getProgress(String id) {
        Integer p = id == null ? null : progress.get(id);
        return p == null ? 0 : p;
    }

    static String getStatus(Context c, String id) {
        String s = id == null ? null : status.get(id);
        if (s != null) return s;
        return isDownloaded(c, id) ? "done" : "";
    }

    static boolean cancel(Context c, String id) {
        if (id == null || !"downloading".equals(status.get(id))) return false;
        status.put(id, "cancelled");
        progress.remove(id);
        part(c, id).delete();
        return true;
    }

    static boolean delete(Context c, String id) {
        if (id == null) return false;
        status.remove(id);
        progress.remove(id);
        prefs(c).edit().remove(id).apply();
        return file(c, id).delete();
    }

    static boolean isDownloaded(Context c, String id) {
        return id != null && id.length() > 0 && file(c, id).isFile();
    }

    /** {items: [{id, title, reciter, size}], used, free, minFree}. */
    static String list(Context c) {
        try {
            JSONArray items = new JSONArray();
            long used = 0;
            for (Map.Entry<String, ?> e : prefs(c).getAll().entrySet()) {
                File f = file(c, e.getKey());
                if (!f.isFile()) continue;
                JSONObject m = new JSONObject(String.valueOf(e.getValue()));
                m.put("id", e.getKey());
                m.put("size", f.length());
                used += f.length();
                items.put(m);
            }
            JSONObject o = new JSONObject();
            o.put("items", items);
            o.put("used", used);
            o.put("free", dir(c).getUsableSpace());
            o.put("minFree", MIN_FREE);
            return o.toString();
        } catch (Exception e) {
            return "{\"items\":[],\"used\":0,\"free\":0,\"minFree\":" + MIN_FREE + "}";
        }
    }

    /** The meta JSON that play() takes for a downloaded surah. */
    static String meta(Context c, String id) {
        try {
            JSONObject m = new JSONObject(prefs(c).getString(id, "{}"));
            m.put("artist", m.optString("reciter", ""));
            return m.toString();
        } catch (Exception e) { return "{}"; }
    }
}
