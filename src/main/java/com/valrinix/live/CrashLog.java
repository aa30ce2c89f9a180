/*
 * A small text log in the app's files directory. note() appends one timestamped line and keeps the
 * file under MAX bytes by dropping its older half; read() returns the whole log, or "" when there
 * is none. Updater's notes and the page's noteClientLog both land here, and the bridge's
 * getCrashLog hands the text back to the page.
 */
package com.valrinix.live;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Bounded, timestamped log file. All methods are defensive and never throw. */
public class CrashLog {

    static final String FILE = "crash.log";
    /** Once the log grows past this many bytes, only its newer half is kept. */
    static final int MAX = 64 * 1024;

    static File file(Context c) {
        return new File(c.getFilesDir(), FILE);
    }

    static synchronized void note(Context c, String msg) {
        try {
            File f = file(c);
            String line = Reminders.iso(System.currentTimeMillis()) + " " + msg + "\n";
            if (f.exists() && f.length() + line.length() > MAX) {
                String old = read(c);
                // Cut at a line break so the kept part starts with a whole line.
                int cut = old.indexOf('\n', old.length() / 2);
                Files.write(f.toPath(), old.substring(cut + 1).getBytes(StandardCharsets.UTF_8));
            }
            FileOutputStream fo = new FileOutputStream(f, true);
            fo.write(line.getBytes(StandardCharsets.UTF_8));
            fo.close();
        } catch (Throwable ignored) { }
    }

    static synchronized String read(Context c) {
        try {
            File f = file(c);
            if (!f.exists()) return "";
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) { return ""; }
    }
}
