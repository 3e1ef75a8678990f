/*
 * Restores daily reminders after the device boots or the app is replaced. It reads one saved JSON
 * state string from shared preferences and registers repeating alarms again. onReceive parses the
 * state and gets a notification channel from ensureChannel. It then passes each time to arm, which
 * schedules a broadcast to ReminderFireReceiver carrying the channel id, request code and title. A
 * saved alarm schedule takes priority: when it exists, only its items are armed and the study and
 * streak reminders are skipped. Every exception is swallowed, so malformed state leaves nothing
 * scheduled.
 */
package com.priveno.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootRestoreReceiver extends BroadcastReceiver {
  /**
   * The whole persisted state lives as a single JSON string under KEY in this preferences file.
   */
  private static final String PREFS = "miras_persistent_vault";
  private static final String KEY = "state";
  /**
   * Used as a key inside the state JSON, not as a preferences name; its value is itself a JSON
   * string of reminder settings.
   */
  private static final String REMIND = "miras_reminders_config_v1";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    try {
      // A null intent gives an empty string and a null action gives "null"; neither matches the
      // accepted actions, so the call ends.
      String act = intent == null ? "" : String.valueOf(intent.getAction());
      if (!Intent.ACTION_BOOT_COMPLETED.equals(act) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) return;
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String s = sp.getString(KEY, "");
      // Missing or empty state means there is nothing to restore.
      if (s == null || s.isEmpty()) return;
      JSONObject st = new JSONObject(s);
      // Both sub-configurations are JSON strings nested in the state object, so each one is parsed
      // again separately below.
      String alarm = st.optString("miras_alarm_schedule_v1", "");
      String reminders = st.optString(REMIND, "");
      // نغمة التذكيرات المختارة (إن وُجدت)
      String ringtone = "";
      
      // A malformed reminder config only loses the custom ringtone here; the exception is ignored
      // and the channel falls back to the default alarm sound.
      if (!reminders.isEmpty()) { try { ringtone = new JSONObject(reminders).optString("ringtoneUri", ""); } catch (Exception ignored) {} }
      // The channel is created before any alarm is armed, so the fire receiver has a channel to
      // post to.
      String chan = ensureChannel(ctx, ringtone == null ? "" : ringtone);
      // أعد جدولة المنبهات المحفوظة
      if (!alarm.isEmpty()) {
        // A channel's sound is fixed once it is created, so a different sound needs a different
        // channel; the schedule's own uri, when present, replaces the reminder channel.
        JSONObject cfg = new JSONObject(alarm);
        // رجّح صوت المنبهات إذا توفر (وإلا القناة الأولى)
        if (cfg.optString("uri","").length() > 0) chan = ensureChannel(ctx, cfg.optString("uri",""));
        JSONArray items = cfg.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject a = items.optJSONObject(i);
          if (a == null) continue;
          // Items missing h or m get -1 and are skipped.
          int h = a.optInt("h", -1), m = a.optInt("m", -1);
          if (h < 0 || m < 0) continue;
          // Times travel as "h:m" text, e.g. h=7, m=5 gives "7:5", which arm splits back into
          // numbers. Offsetting by 9000 maps item ids 0, 1, 2 to request codes 9000, 9001, 9002,
          // apart from 4101 and 4102.
          arm(ctx, chan, h + ":" + m, (a.optInt("id", i) + 9000), a.optString("t",""));
        }
        // Returning here means the study and streak reminders are not re-armed whenever a schedule
        // exists.
        return;
      }
      // بلا جدول منبهات: أعد تفعيل التذكيرات (بنفس القناة)
      if (!reminders.isEmpty()) {
        JSONObject remCfg = new JSONObject(reminders);
        // Each alert defaults to enabled, and each reminder keeps its own fixed request code, so
        // the two never share a PendingIntent.
        if (remCfg.optBoolean("studyAlerts", true))
          arm(ctx, chan, remCfg.optString("studyReminderTime","17:00"), 4101, "");
        if (remCfg.optBoolean("streakAlerts", true))
          arm(ctx, chan, remCfg.optString("streakReminderTime","20:00"), 4102, "");
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns the id of a high-importance alarm channel that plays uri, or the default alarm sound
   * when uri is empty. Below Android O, or without a NotificationManager, it returns the plain id
   * "miras".
   */
  private String ensureChannel(Context ctx, String uri) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "miras";
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return "miras";
    // The id is the hex hash of the uri, so each distinct sound gets its own channel and repeat
    // calls with the same uri reuse it.
    String id = "miras_alarm_" + Integer.toHexString((uri == null ? "" : uri).hashCode());
    // An existing channel is returned untouched, because a channel's sound and importance can't be
    // changed after it is created.
    if (nm.getNotificationChannel(id) != null) return id;
    NotificationChannel ch = new NotificationChannel(id, "مِراس — المنبه", NotificationManager.IMPORTANCE_HIGH);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ch.enableVibration(true);
    // Wrapped so that a failure here drops only this setting and the rest of the channel setup
    // still runs.
    try { ch.setBypassDnd(true); } catch (Exception ignored) {}
    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    Uri sound;
    if (uri != null && !uri.isEmpty()) {
      sound = Uri.parse(uri);
      // امنح واجهة النظام صلاحية قراءة النغمة
      try { ctx.grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
    } else sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    // With a null sound the channel keeps its own default sound.
    if (sound != null) ch.setSound(sound, attrs);
    nm.createNotificationChannel(ch);
    return id;
  }

  /**
   * Schedules a wake-up broadcast that repeats daily at the next occurrence of hhmm in local time.
   * Any parse or scheduling error is swallowed, so a bad time string arms nothing.
   */
  private void arm(Context ctx, String chan, String hhmm, int req, String title) {
    try {
      String[] p = String.valueOf(hhmm).split(":");
      // Only the hour is required: "17" gives 17:00 and "17:30" gives 17:30; a non-numeric part
      // throws and aborts.
      int H = Integer.parseInt(p[0]); int M = p.length > 1 ? Integer.parseInt(p[1]) : 0;
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, H); cal.set(Calendar.MINUTE, M); cal.set(Calendar.SECOND, 0);
      // A time already past today moves to tomorrow, e.g. arming "8:00" at 09:15 first fires at
      // 08:00 the next day; milliseconds keep their current value.
      if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
      Intent i = new Intent(ctx, ReminderFireReceiver.class);
      i.putExtra("channelId", chan); i.putExtra("req", req); i.putExtra("title", title == null ? "" : title);
      int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      // Using req as the request code keeps the PendingIntents of different reminders distinct,
      // since extras alone don't tell matching intents apart.
      PendingIntent pi = PendingIntent.getBroadcast(ctx, req, i, piFlags);
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // Inexact repeating lets the system batch the alarm, so delivery may drift from the exact
      // minute; after the first trigger it repeats every 24 hours.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    } catch (Exception ignored) {}
  }
}
