/*
 * Keeps a second copy of a caller-supplied JSON state string in app-private storage, both in
 * SharedPreferences and in a file, each with its own timestamp. save writes both copies in one
 * call and load reads both and returns the newer non-empty one along with its source, so either
 * store can still recover the state if the other is lost.
 */
package com.priveno.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * MIRAS ROOT — NATIVE PERSISTENT VAULT
 *
 * Writes a second, independent copy of the state into app-private storage:
 *
 *   1) SharedPreferences  "miras_persistent_vault".
 *   2) A JSON backup FILE in the app's files dir.
 *
 * load returns the fresher of the two.
 */
@CapacitorPlugin(name = "MirasVault")
public class MirasVaultPlugin extends Plugin {

    private static final String PREFS = "miras_persistent_vault";
    private static final String KEY = "state";
    /**
     * Holds the caller's "at" value, which may differ from the clock time of the write; save
     * also stamps it on the file as its modification time, which load compares it with.
     */
    private static final String KEY_AT = "state_at";
    private static final String FILE = "miras_state_backup.json";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void save(PluginCall call) {
        try {
            String json = call.getString("json", "");
            // With "at" missing, the current time is used, so the prefs timestamp normally matches
            // the file's lastModified.
            long at = call.getData().optLong("at", System.currentTimeMillis());
            if (json == null) json = "";

            // 1) SharedPreferences copy
            prefs(getContext()).edit()
                .putString(KEY, json)
                .putLong(KEY_AT, at)
                .apply();

            // 2) File copy (atomic-ish: write tmp then rename)
            File out = new File(getContext().getFilesDir(), FILE);
            File tmp = new File(getContext().getFilesDir(), FILE + ".tmp");
            // Writing to a .tmp file first and then renaming means an interrupted write leaves the
            // old backup untouched.
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(json.getBytes("UTF-8"));
                os.flush();
            }
            if (out.exists()) out.delete();
            tmp.renameTo(out);
            out.setLastModified(at);

            JSObject r = new JSObject();
            r.put("ok", true);
            // Reports the length in characters, not encoded bytes: "é" counts as 1 here but is 2
            // bytes in UTF-8.
            r.put("bytes", json.length());
            r.put("at", at);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("vault save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void load(PluginCall call) {
        try {
            SharedPreferences sp = prefs(getContext());
            String pJson = sp.getString(KEY, "");
            long pAt = sp.getLong(KEY_AT, 0);

            String fJson = "";
            long fAt = 0;
            File f = new File(getContext().getFilesDir(), FILE);
            if (f.exists()) {
                // The file's timestamp is its modification time, which save sets to the caller's
                // "at".
                fAt = f.lastModified();
                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                byte[] buf = new byte[(int) f.length()];
                int n = fis.read(buf); fis.close();
                if (n > 0) fJson = new String(buf, 0, n, "UTF-8");
            }

            // pick the fresher copy
            String best; long bestAt; String src;
            // Ties go to prefs: pAt 1000 and fAt 1000 return the prefs copy. An empty prefs copy
            // is skipped whatever its time.
            if (pJson != null && !pJson.isEmpty() && pAt >= fAt) {
                best = pJson; bestAt = pAt; src = "prefs";
            } else if (fJson != null && !fJson.isEmpty()) {
                best = fJson; bestAt = fAt; src = "file";
            } else {
                // With both copies empty, load still resolves, with an empty json, at 0 and from
                // "none".
                best = ""; bestAt = 0; src = "none";
            }

            JSObject r = new JSObject();
            r.put("json", best);
            r.put("at", bestAt);
            r.put("from", src);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("vault load failed: " + e.getMessage());
        }
    }
}
