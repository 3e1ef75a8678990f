/*
 * Tests the MirasNotify plugin: posting notifications, the ringtone picker round trip, copying
 * tones into files/ringtones, preview playback and the per-tone alarm channel. A picker call is
 * split in two steps. Web.post starts it and leaves it pending; the test then answers the
 * ACTION_RINGTONE_PICKER intent through the activity shadow, and Web.reply reads the resolution.
 * Tones are registered with ShadowMediaPlayer so they count as playable. They are also registered
 * with the content resolver shadow when they should be readable, so copying and playback run
 * without real media.
 */
package com.priveno.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  /**
   * These are the bytes served for a readable picked tone. Any copy must match them exactly.
   */
  private static final byte[] TONE = "tone bytes".getBytes(UTF_8);
  private MainActivity activity;
  private NotificationManager nm;

  @Before
  public void start() throws Exception {
    // FileProvider keeps its roots in a static cache; each test has a new files dir
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The cache is cleared before the activity is built, so the first FileProvider lookup in this
    // test uses the current files dir.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    nm = activity.getSystemService(NotificationManager.class);
  }

  /** A tone the device knows: playable, and readable unless stream is null. */
  private Uri tone(String uri, InputStream stream) {
    Uri u = Uri.parse(uri);
    // The shadow player needs media info for each data source it is asked to play. Without it the
    // tone would not count as playable.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, u), new ShadowMediaPlayer.MediaInfo());
    // When no stream is registered, opening the uri fails. That is how an unreadable but playable
    // tone is built.
    if (stream != null) shadowOf(activity.getContentResolver()).registerInputStream(u, stream);
    return u;
  }

  /** Calls pickRingtone and answers the system picker with the given result. */
  private JSONObject pick(int resultCode, Uri picked) throws Exception {
    // post returns while the call is still pending, waiting on the picker's result.
    String id = Web.post(activity, "MirasNotify", "pickRingtone", "{}");
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
    // A null data intent stands for a picker that returned no uri, as in the cancelled case.
    Intent data = picked == null ? null : new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
    // Delivering the result runs the plugin's result handling, which resolves or rejects the
    // pending call.
    shadowOf(activity).receiveResult(started.intent, resultCode, data);
    return Web.reply(activity, id);
  }

  @Test
  public void postShowsTheNotificationWithAPublicVersion() throws Exception {
    JSONObject r = Web.ok(activity, "MirasNotify", "post",
        "{\"title\":\"Exam\",\"body\":\"Physics at 9\",\"publicTitle\":\"Reminder\",\"publicBody\":\"Open the app\"}");
    // The reply's id is the notification id, which is used to fetch the posted notification.
    Notification n = shadowOf(nm).getNotification(r.getInt("id"));
    assertEquals("miras_alerts", n.getChannelId());
    assertNotNull(nm.getNotificationChannel("miras_alerts"));
    assertEquals("Exam", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Physics at 9", n.extras.getString(Notification.EXTRA_TEXT));
    // The full title and body are private. The public version carries the safe text instead.
    assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
    assertEquals("Reminder", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Open the app", n.publicVersion.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void postIdsWrapFrom4399To4200() throws Exception {
    // id starts at 0 so the loop runs at least once. Each post must land in 4200..4399, and that
    // range has 200 values, so at most 200 posts reach 4399 wherever the counter starts. The post
    // after 4399 must wrap to 4200.
    int id = 0;
    for (int i = 0; i < 200 && id != 4399; i++) {
      id = Web.ok(activity, "MirasNotify", "post", "{\"title\":\"t\"}").getInt("id");
      assertTrue(id >= 4200 && id <= 4399);
    }
    assertEquals(4399, id);
    assertEquals(4200, Web.ok(activity, "MirasNotify", "post", "{\"title\":\"t\"}").getInt("id"));
  }

  @Test
  public void pickedToneIsCopiedAndServedByTheFileProvider() throws Exception {
    // The tone is readable, so its bytes are copied into app storage rather than referenced in
    // place.
    JSONObject r = pick(Activity.RESULT_OK, tone("content://tones.test/media/7", new ByteArrayInputStream(TONE)))
        .getJSONObject("data");
    assertTrue(r.getBoolean("copied"));
    Uri owned = Uri.parse(r.getString("uri"));
    // The returned uri points at the copy through the app's FileProvider authority, not at the
    // picker's uri.
    assertEquals("com.priveno.app.fileprovider", owned.getAuthority());
    File copy = new File(new File(activity.getFilesDir(), "ringtones"), owned.getLastPathSegment());
    // The source uri "media/7" has no extension, so the copy is given .mp3.
    assertTrue(copy.getName().endsWith(".mp3"));
    assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void copyTakesTheNameExtensionAndKeepsTheFourNewest() throws Exception {
    File dir = new File(activity.getFilesDir(), "ringtones");
    dir.mkdirs();
    for (int i = 0; i < 5; i++) {
      File old = new File(dir, "old" + i + ".mp3");
      old.createNewFile();
      // The files get timestamps one second apart, so their age order is old0 (oldest) through
      // old4.
      old.setLastModified(1_600_000_000_000L + i * 1000);
    }
    JSONObject r = pick(Activity.RESULT_OK, tone("content://tones.test/media/Bell.M4A", new ByteArrayInputStream(TONE)))
        .getJSONObject("data");
    // The name comes from the uri's last segment. Its extension, lowercased, becomes the copy's:
    // "Bell.M4A" gives ".m4a".
    assertEquals("Bell.M4A", r.getString("name"));
    String copy = Uri.parse(r.getString("uri")).getLastPathSegment();
    assertTrue(copy.endsWith(".m4a"));
    String[] left = dir.list();
    Arrays.sort(left);
    // Only the four newest files are kept: the new copy plus old2, old3 and old4, while old0 and
    // old1 are deleted. The list is sorted so the check does not depend on directory order.
    assertArrayEquals(new String[] {copy, "old2.mp3", "old3.mp3", "old4.mp3"}, left);
  }

  @Test
  public void pickFallsBackToThePickerUriOrRejectsWhenCancelled() throws Exception {
    Uri unreadable = tone("content://tones.test/media/9", null);
    // This tone is playable but not readable, so the copy fails.
    JSONObject r = pick(Activity.RESULT_OK, unreadable).getJSONObject("data");
    assertFalse(r.getBoolean("copied"));
    // When the copy fails, the picker's own uri is returned and copied is false.
    assertEquals(unreadable.toString(), r.getString("uri"));

    // A cancelled picker rejects the call with the message "cancelled".
    r = pick(Activity.RESULT_CANCELED, null);
    assertFalse(r.getBoolean("success"));
    assertEquals("cancelled", r.getJSONObject("error").getString("message"));
  }

  @Test
  public void previewPlaysAndStops() throws Exception {
    Uri u = tone("content://tones.test/media/7", null);
    Web.ok(activity, "MirasNotify", "playRingtone", "{\"uri\":\"" + u + "\"}");
    // The plugin holds the playing preview in a private field. The test reads it to check that
    // playRingtone sets it and stopRingtone clears it.
    Field preview = MirasNotifyPlugin.class.getDeclaredField("preview");
    preview.setAccessible(true);
    Object plugin = activity.getBridge().getPlugin("MirasNotify").getInstance();
    assertNotNull(preview.get(plugin));
    Web.ok(activity, "MirasNotify", "stopRingtone", "{}");
    assertNull(preview.get(plugin));
    // Web.call is used instead of Web.ok because an empty uri rejects the call.
    JSONObject r = Web.call(activity, "MirasNotify", "playRingtone", "{\"uri\":\"\"}");
    assertEquals("no uri", r.getJSONObject("error").getString("message"));
  }

  @Test
  public void alarmChannelCarriesTheToneAndReplacesStaleOnes() throws Exception {
    // A stale alarm channel and the alerts channel exist beforehand. This shows that only
    // miras_alarm_ channels are replaced.
    nm.createNotificationChannel(new NotificationChannel("miras_alarm_old", "old", NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel("miras_alerts", "alerts", NotificationManager.IMPORTANCE_HIGH));
    String uri = "content://com.priveno.app.fileprovider/ringtones/a.mp3";
    JSONObject r = Web.ok(activity, "MirasNotify", "ensureAlarmChannel", "{\"uri\":\"" + uri + "\"}");
    String id = r.getString("channelId");
    // The channel id comes from the uri's String hashCode in hex, so the same uri always yields
    // the same id.
    assertEquals("miras_alarm_" + Integer.toHexString(uri.hashCode()), id);
    assertEquals(Uri.parse(uri), nm.getNotificationChannel(id).getSound());
    // Making the new channel deletes the other alarm channel and leaves miras_alerts untouched.
    assertNull(nm.getNotificationChannel("miras_alarm_old"));
    assertNotNull(nm.getNotificationChannel("miras_alerts"));

    // With no uri, the channel uses the system's default alarm sound, and the previous per-tone
    // channel is deleted.
    r = Web.ok(activity, "MirasNotify", "ensureAlarmChannel", "{}");
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), r.getString("uri"));
    assertNull(nm.getNotificationChannel(id));
  }
}
