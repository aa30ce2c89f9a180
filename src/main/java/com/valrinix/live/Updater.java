/*
 * Fetches a JSON update manifest, compares its versionCode with a fixed local code, and stores a
 * candidate APK in the cache's updates directory, either decoded from a Base64 field or downloaded
 * over HTTP; the separate DownloadManager path saves into external Downloads, and
 * onDownloadComplete copies the result into the same place. All of these paths write the one file
 * named by APK_NAME. verify() must pass before notifyReady() posts the notification, and it runs
 * again inside install() before the system installer is opened. The expected hash is held in a
 * static field that check() sets, so until a manifest has supplied one in this process, verify()
 * compares only signing certificates. Candidates that fail verification are deleted.
 */
package com.valrinix.live;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** In-app updater — fetches the update manifest, obtains the new APK (embedded as Base64,
 * from a URL, or through DownloadManager), verifies its SHA-256 and its signing certificate
 * against the installed build, and only then notifies the user, who starts the installation
 * themselves. */
public class Updater {

    /**
     * Manifest read by check(), which uses its versionCode, sha256, apk_base64 and apkUrl fields.
     */
    static final String UPDATE_URL = "https://app-host.example/app-update.json";
    /** The manifest address in use: the valrinix.update.url system property, else UPDATE_URL. */
    static String updateUrl() {
        return System.getProperty("valrinix.update.url", UPDATE_URL);
    }
    /**
     * Channel ID that notifyReady() creates on API 26+ and passes to the notification builder
     * there.
     */
    static final String CHANNEL = "app_update";
    /**
     * Fixed file name inside dir(). Every writer overwrites it, so only one candidate update
     * exists at a time.
     */
    static final String APK_NAME = "manarat-update.apk";
    /** Id of the ready notification that notifyReady() posts and dismissUpdate cancels. */
    static final int UPDATE_NOTIF_ID = 0x3df;

    /** Directory in the app's cache that holds the downloaded update. */
    static File dir(Context c) {
        // The result of mkdirs is ignored; if it fails, callers find out when they open a stream
        // on the file.
        File d = new File(c.getCacheDir(), "updates");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The content:// URI handed to the system installer. */
    static Uri uriFor(Context c, File apk) {
        // The URI is built from the file name alone under a fixed authority, so the provider
        // serving that authority must resolve the name inside dir().
        return Uri.parse("content://com.valrinix.live.apk/" + apk.getName());
    }

    /**
     * Checks only presence and the 1024-byte floor; the file is not verified, so true does not
     * mean it can be installed.
     */
    static boolean ready(Context c) {
        File f = new File(dir(c), APK_NAME);
        return f.exists() && f.length() > 1024;
    }

    /** Queues the APK download with DownloadManager into the app's external Downloads
     * directory. It returns the download ID, or -1 if it was not possible to add it. */
    static long download(Context c, String url, String name) {
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return -1;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Falls back to a fixed title when the name is null or empty.
            req.setTitle((name == null || name.length() == 0) ? "تحديث التطبيق" : name);
            req.setDescription("إذاعة منارات القرآن");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The target is the app's external Downloads folder, not dir(); onDownloadComplete
            // later copies from the URI that DownloadManager reports.
            req.setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOWNLOADS, "download.apk");
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // The returned ID is what onDownloadComplete must receive later to find this download;
            // any exception, such as a bad URL, becomes -1.
            return dm.enqueue(req);
        } catch (Exception e) { return -1; }
    }

    /** The SHA-256 that the downloaded file must match, taken from the update manifest.
     * When it is not set, only the signing certificate is checked. */
    static String expectedSha = null;
    static void setExpectedSha(String s) {
        // Trims and lowercases so verify() can compare against the lowercase hex from sha256();
        // null clears the expectation.
        expectedSha = (s == null) ? null : s.trim().toLowerCase();
    }

    /** SHA-256 of the file (hex). It never throws — in case of a read failure it returns "". */
    static String sha256(File f) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Reads in 64 KiB chunks, so a large APK is never held in memory all at once.
            try (InputStream in = new java.io.FileInputStream(f)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            }
            StringBuilder h = new StringBuilder();
            // Two lowercase hex digits per byte, giving 64 characters for the 32-byte digest,
            // which matches the length test in verify().
            for (byte x : md.digest()) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Throwable x) { return ""; }
    }

    /**
     * Checks the file's size, its SHA-256 against the expected value when one is set, and
     * that it is signed with the same certificates as the currently-installed application.
     * It returns false in any other case.
     *
     * Uses signingInfo on API 28+ with a fallback to the older signatures.
     */
    static boolean verify(Context c, File apk) {
        try {
            // Missing files and files under 1024 bytes are rejected before any hashing or package
            // parsing.
            if (apk == null || !apk.exists() || apk.length() < 1024) return false;
            // The hash is compared only when the expected value is exactly 64 characters; null or
            // any other length goes straight to the certificate check.
            if (expectedSha != null && expectedSha.length() == 64) {
                String got = sha256(apk);
                if (!got.equals(expectedSha)) {
                    CrashLog.note(c, "update: sha256 mismatch");
                    return false;
                }
            }
            // The same flag is used for the installed package and the archive, so sigs() reads the
            // matching field on both.
            int flags = (android.os.Build.VERSION.SDK_INT >= 28)
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageManager pm = c.getPackageManager();

            PackageInfo installed = pm.getPackageInfo(c.getPackageName(), flags);
            // Parses the archive without installing it; null means the file is not a readable
            // package.
            PackageInfo incoming  = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (incoming == null) {
                CrashLog.note(c, "update: apk unreadable");
                return false;
            }

            Set<String> a = sigs(installed, flags);
            Set<String> b = sigs(incoming,  flags);
            // The two digest sets must be non-empty and equal. A signer that is extra or missing
            // on either side fails, and two empty sets do not count as a match.
            if (a.isEmpty() || b.isEmpty() || !a.equals(b)) {
                CrashLog.note(c, "update: signature mismatch");
                return false;
            }
            return true;
        } catch (Throwable t) {
            // Any exception, including a lookup failure for the installed package, is logged and
            // treated as a rejection.
            CrashLog.note(c, "update: verify error " + t);
            return false;
        }
    }

    /** SHA-256 (hex) of each signing certificate. */
    static Set<String> sigs(PackageInfo pi, int flags) {
        // Starts as an empty set, and that is what is returned when no certificates can be read,
        // which verify() rejects.
        Set<String> out = new HashSet<String>();
        try {
            // signingInfo is read only on API 28+ where it exists; otherwise, or when it is null,
            // the legacy signatures array is used.
            if (android.os.Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                Signature[] s = pi.signingInfo.getApkContentsSigners();
                // Uses the current signers of the APK contents, so both packages are compared on
                // the same basis.
                for (Signature x : s) out.add(sha256Bytes(x.toByteArray()));
            } else if (pi.signatures != null) {
                for (Signature x : pi.signatures) out.add(sha256Bytes(x.toByteArray()));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Hex SHA-256 of a byte array, in the same format as sha256(File), used to compare
     * certificates by digest.
     */
    static String sha256Bytes(byte[] b) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            StringBuilder h = new StringBuilder();
            for (byte x : md.digest(b)) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Throwable t) { return ""; }
    }

    /** Handles a finished DownloadManager download: copies the file into the update
     * directory, verifies it, and only if everything is correct shows the user a notification for installation. */
    static void onDownloadComplete(Context c, long id) {
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            // Filters on the ID that download() returned when it queued the request.
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            Cursor cur = dm.query(q);
            if (cur == null) return;
            int status = -1;
            // status stays -1 when the cursor is empty, and the check below treats that as not
            // successful.
            if (cur.moveToFirst()) status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // The cursor is closed before copying because only the status was needed from it.
            cur.close();
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;

            // Reads through the URI that DownloadManager reports, not the path that download()
            // requested.
            Uri src = dm.getUriForDownloadedFile(id);
            if (src == null) return;
            // Overwrites any earlier candidate in dir(), including one that check() wrote.
            File out = new File(dir(c), APK_NAME);
            try (InputStream in = c.getContentResolver().openInputStream(src);
                 FileOutputStream fo = new FileOutputStream(out)) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) fo.write(b, 0, n);
            }

            /* Only a verified file leads to the install notification; any file that does
             * not pass verification is deleted. */
            if (verify(c, out)) notifyReady(c); else try { out.delete(); } catch (Throwable ignored) {}
        } catch (Exception e) { /* failures while handling the download are ignored */ }
    }

    /** Decodes the new APK from a Base64 field (an optional "base64," prefix is skipped)
     * into the update directory. Returns false if it is missing, too small or cannot be written. */
    static boolean fromBase64(Context c, String b64) {
        if (b64 == null) return false;
        try {
            // Cuts everything up to and including the seven-character marker, so a data-URI style
            // value keeps only the encoded body.
            int i = b64.indexOf("base64,");
            if (i >= 0) b64 = b64.substring(i + 7);
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // false.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // Applies the same 1024-byte floor as verify(), here to the decoded size.
            if (data.length < 1024) return false;
            File out = new File(dir(c), APK_NAME);
            try (FileOutputStream fo = new FileOutputStream(out)) { fo.write(data); }
            // true means only that the file was written; check() calls verify() next.
            return true;
        } catch (Exception e) { return false; }
    }

    /** A notification that the update has been downloaded and is ready; pressing it
     * triggers the installation through InstallReceiver. */
    static void notifyReady(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // IMPORTANCE_HIGH lets the ready notice appear as a heads-up alert on devices that
                // allow it.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "تحديث التطبيق",
                        NotificationManager.IMPORTANCE_HIGH));
            }
            Intent i = new Intent(c, InstallReceiver.class);
            i.setAction(InstallReceiver.ACTION_INSTALL);
            // A fixed request code together with FLAG_UPDATE_CURRENT reuses one PendingIntent
            // across calls; FLAG_IMMUTABLE is required when targeting API 31 and above.
            PendingIntent pi = PendingIntent.getBroadcast(c, 0x4d, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b;
            if (android.os.Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, CHANNEL);
            else b = new Notification.Builder(c);
            b.setContentTitle("تم التنزيل — اضغط للتثبيت")
             .setContentText("تحديث إذاعة منارات القرآن جاهز")
             .setSmallIcon(R.drawable.ic_stat_quran)
             .setContentIntent(pi)
             .setAutoCancel(true);
            // A fixed ID, so a repeated ready notice replaces the earlier one instead of stacking.
            nm.notify(UPDATE_NOTIF_ID, b.build());
        } catch (Exception ignored) { }
    }

    /** Runs an update check in the background, at most once every 6 hours. */
    static void autoCheck(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences("qr_update", Context.MODE_PRIVATE);
            long last = sp.getLong("last", 0);
            // The window is 6*3600*1000 = 21,600,000 ms. For example, with the last check at T, a
            // call at T+5h returns here and a call at T+6h goes ahead.
            if (System.currentTimeMillis() - last < 6 * 3600 * 1000L) return;
            // The timestamp is stored before the check runs, so a check that fails still blocks
            // the next one for six hours.
            sp.edit().putLong("last", System.currentTimeMillis()).apply();
        } catch (Throwable ignored) { }
        // Also reached when reading preferences throws, so in that case the check runs without
        // throttling.
        checkAsync(c);
    }

    static void checkAsync(final Context c) {
        // Uses the application context so the background thread does not hold on to an Activity.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            // Catches Throwable so an error on the worker thread is logged and does not crash the
            // process.
            try { check(app); } catch (Throwable t) { CrashLog.note(app, "update: check failed " + t); }
        }}).start();
    }

    /**
     * Does blocking network and file I/O, so it must run off the main thread, as checkAsync()
     * arranges.
     */
    static void check(Context c) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(updateUrl()).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(30000);
            con.setRequestProperty("Cache-Control", "no-cache");
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[32768]; int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            is.close();

            // The whole body is decoded as UTF-8 and parsed at once; invalid JSON throws into the
            // outer catch.
            JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            // A missing or non-numeric versionCode reads as 0, which never passes the
            // newer-version test.
            int remote = j.optInt("versionCode", 0);
            // version code of this build
            int local = 1081;
            // For example, remote 1081 stops here as up to date, while 1082 continues.
            if (remote <= local) {
                CrashLog.note(c, "update: up to date " + remote);
                return;
            }

            /* The file's SHA-256 — the criterion for verifying the payload, not only
             * the certificate. Without it no update is fetched. */
            String sha = j.optString("sha256", "");
            String b64 = j.optString("apk_base64", "");
            // The length is tested before setExpectedSha trims, so a hash with surrounding spaces
            // stops here.
            if (sha.length() != 64) { CrashLog.note(c, "update: sha256 missing"); return; }
            setExpectedSha(sha);

            /* Priorities: a base64 payload when it is large enough, otherwise a direct
             * download URL. The file is only examined by verify() after it is complete. */
            boolean ok;
            // The threshold applies to the encoded string, before decoding.
            if (b64.length() >= 1024) {
                ok = fromBase64(c, b64);
                if (!ok) { CrashLog.note(c, "update: decode failed"); return; }
            } else {
                String u = j.optString("apkUrl", "");
                // A URL shorter than 12 characters is treated as absent.
                if (u.length() < 12) { CrashLog.note(c, "update: no payload and no apkUrl"); return; }
                ok = fromUrl(c, u);
                if (!ok) { CrashLog.note(c, "update: download failed"); return; }
            }

            /* Anything that does not pass verification is deleted immediately —
             * no notification, no install button */
            File apk = new File(dir(c), APK_NAME);
            // verify() uses the hash stored just above, so this run checks both the content hash
            // and the certificates.
            if (!verify(c, apk)) {
                try { apk.delete(); } catch (Throwable ignored) {}
                CrashLog.note(c, "update: rejected");
                return;
            }

            /* Only at this point show the user one notification that the update exists, ready to install */
            notifyReady(c);
        } catch (Throwable t) {
            CrashLog.note(c, "update: fetch failed " + t);
        } finally { if (con != null) try { con.disconnect(); } catch (Throwable ignored) {} }
    }

    /** Downloads the APK from a link into a temporary ".part" file and moves it into place
     * once complete. The file is verified afterwards, so this link does not need to be trusted. */
    static boolean fromUrl(Context c, String urlStr) {
        File out = new File(dir(c), APK_NAME);
        // The body goes to a separate .part file, so an unfinished download never sits under
        // APK_NAME.
        File tmp = new File(dir(c), APK_NAME + ".part");
        HttpURLConnection con = null;
        InputStream is = null;
        FileOutputStream fo = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            // HttpURLConnection follows redirects only within the same protocol; other responses
            // reach the status check below.
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Cache-Control", "no-cache");
            int code = con.getResponseCode();
            // Any status other than 200, including a redirect that was not followed, ends the
            // download.
            if (code != 200) { CrashLog.note(c, "update: http " + code); return false; }
            is = con.getInputStream();
            fo = new FileOutputStream(tmp);
            long total = 0;
            byte[] b = new byte[65536]; int n;
            while ((n = is.read(b)) > 0) { fo.write(b, 0, n); total += n; }
            // fo is set to null after closing so the finally block does not close it a second
            // time.
            fo.flush(); fo.close(); fo = null;
            // Bodies under 500,000 bytes are dropped. For example, a 300,000-byte body is deleted
            // and false is returned.
            if (total < 500000) {
                /* A body smaller than this is treated as an interrupted download and is
                 * never passed on to verification. */
                CrashLog.note(c, "update: short body " + total);
                try { tmp.delete(); } catch (Throwable ignored) {}
                return false;
            }
            // Removes the previous candidate first so the rename has a free target.
            if (out.exists()) out.delete();
            if (!tmp.renameTo(out)) { CrashLog.note(c, "update: rename failed"); return false; }
            return true;
        } catch (Throwable t) {
            CrashLog.note(c, "update: fromUrl " + t);
            // Removes any partial .part file left by the failure.
            try { tmp.delete(); } catch (Throwable ignored) {}
            return false;
        } finally {
            try { if (fo != null) fo.close(); } catch (Throwable ignored) {}
            try { if (is != null) is.close(); } catch (Throwable ignored) {}
            try { if (con != null) con.disconnect(); } catch (Throwable ignored) {}
        }
    }

    static void toast(final Context c, final String msg) {
        try {
            // Posts to the main looper so install() can show a toast even when it is called from a
            // background thread.
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.post(new Runnable() { @Override public void run() {
                Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
            }});
        } catch (Throwable ignored) { }
    }

    /**
     * Verifies again at install time because the file may have been replaced since the
     * notification was posted.
     */
    static void install(Context c) {
        try {
            File apk = new File(dir(c), APK_NAME);
            // A missing file returns silently, with no message shown to the user.
            if (!apk.exists()) {
                return;
            }

            /* Security check: only a file that passes verify() (including the signing
             * certificate of the installed build) is installed; anything else is deleted. */
            if (!verify(c, apk)) {
                try { apk.delete(); } catch (Throwable ignored) {}
                return;
            }

            /* Android 8+ requires the "Install unknown apps" permission to be
             * granted for this application. If it is not, open this permission's
             * settings page for the user. */
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Without the permission, this opens the settings page and returns; the user has
                // to start the install again after granting it.
                if (!c.getPackageManager().canRequestPackageInstalls()) {
                    Intent s = new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    s.setData(Uri.parse("package:" + c.getPackageName()));
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(s);
                    return;
                }
            }

            /* Make sure that the APK belongs to this application before installing. */
            PackageInfo info = c.getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
            // A null result means the archive cannot be parsed; the file is deleted so the same
            // broken file is not tried again.
            if (info == null) {
                /* broken or incomplete file — delete it and ask for the download again, so
                 * that a failed installation attempt is not repeated every time on the same file */
                try { apk.delete(); } catch (Throwable ignored) {}
                toast(c, "الملف المنزّل تالف — أعد التنزيل من صفحة التحميل");
                return;
            }
            // A package name that differs from this app's leads to deletion and a toast, with
            // nothing installed.
            if (!c.getPackageName().equals(info.packageName)) {
                try { apk.delete(); } catch (Throwable ignored) {}
                toast(c, "الملف لتطبيق آخر — تم حذفه");
                return;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uriFor(c, apk), "application/vnd.android.package-archive");
            // NEW_TASK is needed because c may be a non-Activity context, such as the application.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
        } catch (Exception e) {
            /* unexpected system errors are ignored */
        }
    }
}
