/*
 * Exposes notification and alarm-tone operations to the web layer as Capacitor plugin methods,
 * each ending by resolving or rejecting its PluginCall. post builds a full notification with a
 * reduced lock-screen version on a general channel that ensureChannel creates on first use.
 * Choosing a tone runs pickRingtone and then the ringtonePicked callback, which reads the audio's
 * name, copies it into app storage and returns a URI. That URI can be previewed through
 * playRingtone and stopRingtone, which share the preview field, and passed to ensureAlarmChannel
 * to get a channel whose sound is that tone.
 */
package com.priveno.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;

/**
 * MIRAS ROOT — NATIVE POST NOTIFIER
 *
 * Builds notifications with NotificationCompat directly on a channel created
 * at runtime, and manages the alarm tone: system picker, preview playback,
 * a private copy of the picked audio and a per-tone alarm channel.
 */
@CapacitorPlugin(name = "MirasNotify")
public class MirasNotifyPlugin extends Plugin {

    /**
     * Id of the general channel used by post; ensureAlarmChannel also returns it below API 26,
     * where channels do not exist.
     */
    private static final String CHANNEL = "miras_alerts";
    /**
     * Static, so every plugin instance in the process draws from one counter; it starts again at
     * 4200 whenever the process restarts.
     */
    private static int nextId = 4200;
    /* preview ringtone player */
    private Ringtone preview = null;

    /* posts a notification whose lock-screen (public) version shows only the public title/body */
    @PluginMethod
    public void post(PluginCall call) {
        // Any exception from channel setup, building or posting rejects the call with its message
        // instead of escaping to the bridge.
        try {
            Context ctx = getContext();
            // The channel must exist before notify on API 26+, because a notification on a missing
            // channel is not shown there.
            ensureChannel(ctx);
            String title = call.getString("title", "مِراس");
            String body = call.getString("body", "");
            String publicTitle = call.getString("publicTitle", "مِراس");
            String publicBody = call.getString("publicBody", "");
            Intent launch = new Intent(ctx, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from post share one
            // PendingIntent, which simply reopens MainActivity.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Public version shown on a secure lock screen in place of the full notification, so
            // title and body never appear there, only publicTitle and publicBody.
            Notification pub = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_miras)
                .setColor(0xFFEAB308)
                .setContentTitle(publicTitle)
                .setContentText(publicBody)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
            // Private visibility plus setPublicVersion means the real title and body appear only
            // once the device is unlocked; BigTextStyle lets a long body expand.
            Notification full = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_miras)
                .setColor(0xFFEAB308)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPublicVersion(pub)
                .build();
            /* ids cycle through 4200..4399 */
            int id = nextId;
            nextId = id + 1;
            // Wraps after the last id: when id is 4399, nextId becomes 4400, which exceeds the
            // bound, so the next post uses 4200 and replaces any notification still shown under
            // it.
            if (nextId > 4399) nextId = 4200;
            NotificationManagerCompat.from(ctx).notify(id, full);
            JSObject out = new JSObject();
            out.put("id", id);
            call.resolve(out);
        } catch (Exception e) { call.reject("notify failed: " + e.getMessage()); }
    }

    /* pick a ringtone via the system picker */
    @PluginMethod
    public void pickRingtone(PluginCall call) {
        try {
            // Notification-type tones are listed with a Default entry and without a Silent entry,
            // so a successful pick should carry a tone.
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "نغمة التنبيه");
            // The string must match the name of the @ActivityCallback method, because Capacitor
            // finds the result handler by that name.
            startActivityForResult(call, i, "ringtonePicked");
        } catch (Exception e) { call.reject("picker failed: " + e.getMessage()); }
    }
    @ActivityCallback
    private void ringtonePicked(PluginCall call, ActivityResult result) {
        // A null call means Capacitor no longer holds the saved call, so there is nothing to
        // resolve or reject.
        if (call == null) return;
        try {
            // Back-out or a missing result intent is reported as "cancelled" rather than as an
            // error.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.reject("cancelled"); return; }
            Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A result without a picked URI falls back to the default alarm URI instead of
            // failing.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            String name = displayName(uri);
            /* copy the audio into app-internal storage; a file we own plays
               and sets as channel sound without relying on the picker's grant. */
            Uri owned = copyIntoTones(uri, name);
            JSObject out = new JSObject();
            // When the copy fails, the picker's own URI is returned and copied is false, so the
            // caller can tell which kind of URI it received.
            out.put("uri", (owned != null ? owned : uri).toString());
            out.put("name", name);
            out.put("copied", owned != null);
            call.resolve(out);
        } catch (Exception e) { call.reject("pick failed: " + e.getMessage()); }
    }
    /**
     * Returns "" rather than null whenever no name can be found, and every exception is swallowed
     * into that same "".
     */
    private String displayName(Uri uri) {
        String name = "";
        try {
            // Only content URIs are queried for DISPLAY_NAME; other schemes go straight to the
            // Ringtone title fallback.
            if ("content".equals(uri.getScheme())) {
                Cursor c = getContext().getContentResolver().query(uri, null, null, null, null);
                if (c != null) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (c.moveToFirst() && idx >= 0) name = c.getString(idx); c.close(); }
            }
            // Used when the query gave no name, for example for a default-tone URI, which may have
            // no DISPLAY_NAME column.
            if (name == null || name.isEmpty()) { Ringtone r = RingtoneManager.getRingtone(getContext(), uri); if (r != null) name = r.getTitle(getContext()); }
        } catch (Exception ignored) { name = ""; }
        return name != null ? name : "";
    }

    /* play a tone by uri as a preview, stopping any preview already playing */
    @PluginMethod
    public void playRingtone(PluginCall call) {
        // Expects a URI string such as the one returned by ringtonePicked; an empty or missing uri
        // is rejected before any playback.
        try {
            String uri = call.getString("uri", "");
            if (uri == null || uri.isEmpty()) { call.reject("no uri"); return; }
            Ringtone r = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
            if (r == null) { call.reject("tone not playable"); return; }
            // The tone already playing is stopped before the field is replaced, since afterwards
            // nothing would point to it and stopRingtone could not reach it.
            if (preview != null && preview.isPlaying()) preview.stop();
            preview = r;
            r.play();
            call.resolve();
        } catch (Exception e) { call.reject("play failed: " + e.getMessage()); }
    }

    /* copy the picked audio into internal storage (files/ringtones/).
       Returns a FileProvider content URI to the owned copy, or null on failure. */
    private Uri copyIntoTones(Uri src, String displayName) {
        // Any failure returns null, which ringtonePicked treats as "keep the picker URI".
        try {
            String ext = "";
            String lower = displayName == null ? "" : displayName.toLowerCase();
            int dot = lower.lastIndexOf('.');
            // The extension comes from the display name, lowercased and cut to letters and digits:
            // "Bell.M4A" gives "m4a", "a.o-g!" gives "og", and "tone." or a name without a dot
            // gives nothing, which becomes "mp3".
            if (dot >= 0 && dot < lower.length() - 1) ext = lower.substring(dot + 1).replaceAll("[^a-z0-9]", "");
            if (ext.isEmpty()) ext = "mp3";
            File dir = new File(getContext().getFilesDir(), "ringtones");
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp gives each copy a new name, so a new pick never overwrites
            // a file that an existing channel may still point to.
            File out = new File(dir, "custom_alarm_" + System.currentTimeMillis() + "." + ext);
            InputStream in = getContext().getContentResolver().openInputStream(src);
            if (in == null) return null;
            try (in; java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB blocks until read returns -1 at end of stream.
                int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Exception e) { out.delete(); return null; }
            /* grant read to SystemUI (notifications) and our own package (preview) */
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", out);
            // SystemUI plays a channel's sound, so it gets read access to the content URI; a
            // failed grant is ignored and the URI is still returned.
            try { getContext().grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            try { getContext().grantUriPermission(getContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            /* keep the dir tidy: retain only the newest few copies */
            File[] kids = dir.listFiles();
            // Keeps only the four newest files: with six files, the ascending sort by lastModified
            // puts the two oldest first and the loop deletes indexes 0 and 1.
            if (kids != null && kids.length > 4) {
                java.util.Arrays.sort(kids, new java.util.Comparator<File>() {
                    public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
                });
                for (int i = 0; i < kids.length - 4; i++) { try { kids[i].delete(); } catch (Exception ignored) {} }
            }
            return uri;
        } catch (Exception e) { return null; }
    }

    /* Creates channel "miras_alarm_<tonehash>" (high importance, DND bypass,
       alarm audio, custom sound) and deletes any OTHER miras_alarm_* channel
       of ours (stale tones). */
    @PluginMethod
    public void ensureAlarmChannel(PluginCall call) {
        try {
            String uri = call.getString("uri", "");
            // An empty uri means the default alarm tone; if even that is null, uri stays "" and no
            // sound is set below.
            if (uri == null || uri.isEmpty()) {
                Uri dflt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                uri = dflt != null ? dflt.toString() : "";
            }
            // Below API 26 there are no channels, so the general channel id is returned and no
            // sound is applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                JSObject old = new JSObject(); old.put("channelId", CHANNEL);
                call.resolve(old); return;
            }
            NotificationManager mgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) { call.reject("no notification manager"); return; }
            // The id comes from the URI's hash in hex, so the same URI always maps to the same
            // channel and a different tone gets a new id; this matters because an app cannot
            // change a channel's sound once the channel has been created.
            String ch = "miras_alarm_" + Integer.toHexString(uri.hashCode());
            /* drop any OTHER tone channels of ours so stale sounds stop firing */
            for (NotificationChannel old : mgr.getNotificationChannels()) {
                String id = old.getId();
                // Only channels with the miras_alarm_ prefix are deleted; the channel for the
                // current tone and all other channels are kept.
                if (id != null && id.startsWith("miras_alarm_") && !id.equals(ch)) {
                    try { mgr.deleteNotificationChannel(id); } catch (Exception ignored) {}
                }
            }
            NotificationChannel chan = new NotificationChannel(ch, "مِراس — المنبه", NotificationManager.IMPORTANCE_HIGH);
            chan.setDescription("تذكيرات مِراس");
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chan.enableVibration(true);
            // Pattern is off-on-off-on in milliseconds: start at once, buzz 400, pause 200, buzz
            // 400.
            chan.setVibrationPattern(new long[]{0, 400, 200, 400});
            // Bypassing Do Not Disturb is attempted, and an exception from the call is ignored, so
            // channel creation goes on.
            try { chan.setBypassDnd(true); } catch (Exception ignored) {}
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // Alarm usage routes the sound through the alarm audio stream; with an empty uri the
            // channel keeps its default sound.
            if (!uri.isEmpty()) chan.setSound(Uri.parse(uri), attrs);
            // When this id already exists, the call leaves the stored sound and vibration as they
            // are, so repeating it with the same URI does no harm.
            mgr.createNotificationChannel(chan);
            JSObject out = new JSObject();
            out.put("channelId", ch);
            out.put("uri", uri);
            call.resolve(out);
        } catch (Exception e) { call.reject("channel failed: " + e.getMessage()); }
    }

    /**
     * Stops and forgets the preview started by playRingtone; it resolves even when nothing is
     * playing.
     */
    @PluginMethod
    public void stopRingtone(PluginCall call) {
        try {
            if (preview != null && preview.isPlaying()) preview.stop();
            preview = null;
            call.resolve();
        } catch (Exception e) { call.reject("stop failed: " + e.getMessage()); }
    }

    /**
     * Creates the general channel once: if it already exists, the call returns early, so any
     * settings the user changed on it are kept.
     */
    private void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel chan = new NotificationChannel(CHANNEL, "مِراس", NotificationManager.IMPORTANCE_HIGH);
        chan.setDescription("تذكيرات ورسائل");
        // Private lock-screen visibility on the channel works together with the public version
        // that post attaches to each notification.
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.enableVibration(true);
        /* no channel sound set; notifications use the defaults */
        nm.createNotificationChannel(chan);
    }
}
