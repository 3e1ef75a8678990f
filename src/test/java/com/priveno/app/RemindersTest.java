/*
 * Tests how saved reminder state becomes AlarmManager alarms, and how a fired alarm becomes a
 * notification. The web layer's state is saved through MirasVault. A boot or package-replaced
 * broadcast then makes the app read it back and schedule alarms, which are inspected through the
 * AlarmManager shadow. Sending an alarm's PendingIntent, or broadcasting straight to
 * ReminderFireReceiver, checks what gets posted.
 */
package com.priveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private MainActivity activity;
  private long now;

  @Before
  public void start() {
    // now is taken from the wall clock and fed to the device clock, so computed trigger times fall
    // on the real current day.
    now = new Date().getTime();
    SystemClock.setCurrentTimeMillis(now); // the device's clock; Robolectric's starts in 1970
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Saves the web layer's state to the vault, then sends the system's broadcast. */
  private List<ScheduledAlarm> restore(JSONObject state, String action) throws Exception {
    Web.ok(activity, "MirasVault", "save", new JSONObject().put("json", state.toString()).toString());
    // The broadcast reaches whichever receiver handles this action. Idling the main looper lets
    // onReceive finish before the alarms are read.
    activity.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  private static JSONObject item(int id, int h, int m) throws Exception {
    return new JSONObject().put("id", id).put("h", h).put("m", m).put("t", "Wake up");
  }

  @Test
  public void bootArmsTheSavedScheduleAheadOfTheReminders() throws Exception {
    // Item 4 has no minute. Only one alarm results, item 3 at 07:05: neither item 4 nor the
    // studyAlerts setting adds one.
    JSONArray items = new JSONArray().put(item(3, 7, 5)).put(new JSONObject().put("id", 4).put("h", 8));
    JSONObject state = new JSONObject()
        .put("miras_alarm_schedule_v1", new JSONObject().put("items", items).toString())
        .put("miras_reminders_config_v1", "{\"studyAlerts\":true}");

    List<ScheduledAlarm> alarms = restore(state, Intent.ACTION_BOOT_COMPLETED);
    assertEquals(1, alarms.size());
    ScheduledAlarm alarm = alarms.get(0);
    // The request code for item id 3 is 9003.
    assertEquals(9003, shadowOf(alarm.operation).getRequestCode());
    // The alarm repeats once a day.
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.triggerAtTime);
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(5, at.get(Calendar.MINUTE));
  }

  @Test
  public void firedReminderPostsANotificationThatOpensTheApp() throws Exception {
    // A study time of 6:30 with streak alerts off gives exactly one alarm, with request code 4101.
    JSONObject state = new JSONObject().put("miras_reminders_config_v1",
        "{\"studyReminderTime\":\"6:30\",\"streakAlerts\":false}");
    List<ScheduledAlarm> alarms = restore(state, Intent.ACTION_MY_PACKAGE_REPLACED);
    assertEquals(1, alarms.size());
    assertEquals(4101, shadowOf(alarms.get(0).operation).getRequestCode());

    // Sending the operation delivers it as if the alarm had gone off.
    alarms.get(0).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // The reminder with request 4101 posts notification id 4201.
    Notification n = shadowOf(nm).getNotification(4201);
    assertNotNull(n);
    assertTrue(n.getChannelId().startsWith("miras_alarm_"));
    // The content intent is read back to check that tapping the notification opens MainActivity.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void aTimeAlreadyPastTodayFiresTomorrow() throws Exception {
    Calendar past = Calendar.getInstance();
    // This time is two minutes ago, so the hour and minute have already passed. Just after
    // midnight it falls on yesterday's date, and the assertions below still hold.
    past.setTimeInMillis(now - 120_000);
    JSONObject state = new JSONObject().put("miras_alarm_schedule_v1", new JSONObject()
        .put("items", new JSONArray().put(item(0, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE))))
        .toString());
    long trigger = restore(state, Intent.ACTION_BOOT_COMPLETED).get(0).triggerAtTime;
    // A passed time moves to the next day: the trigger is after now and at most one day ahead.
    assertTrue(trigger > now);
    assertTrue(trigger <= now + AlarmManager.INTERVAL_DAY);
  }

  @Test
  public void aReminderOnAMissingChannelPostsNothing() {
    // No channel with this id was ever created, so the receiver must post nothing even with a
    // valid request code.
    Intent fire = new Intent(activity, ReminderFireReceiver.class).putExtra("channelId", "miras_alarm_gone");
    activity.sendBroadcast(fire.putExtra("req", 4101));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
  }
}
