/*
 * Tests MirasVault, which keeps the web layer's state as JSON in two places: the
 * miras_persistent_vault preferences and files/miras_state_backup.json. save writes both copies
 * with an "at" stamp. load picks one copy and reports which it used. Stamps are compared as plain
 * numbers, so a small logical value still wins if it is larger.
 */
package com.priveno.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
  /**
   * The é makes the character count (9) differ from the UTF-8 byte length (10). The reported bytes
   * match the character count, and the file is read back as UTF-8.
   */
  private static final String STATE = "{\"x\":\"é\"}";
  private MainActivity activity;
  private SharedPreferences prefs;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    prefs = activity.getSharedPreferences("miras_persistent_vault", Context.MODE_PRIVATE);
  }

  private JSONObject save(long at) throws Exception {
    return Web.ok(activity, "MirasVault", "save", new JSONObject().put("json", STATE).put("at", at).toString());
  }

  @Test
  public void saveWritesThePrefsAndTheFileCopy() throws Exception {
    JSONObject r = save(4102444800000L);
    assertTrue(r.getBoolean("ok"));
    assertEquals(STATE.length(), r.getInt("bytes"));
    assertEquals(4102444800000L, r.getLong("at"));
    // Prefs hold the JSON under "state" and the stamp under "state_at".
    assertEquals(STATE, prefs.getString("state", ""));
    assertEquals(4102444800000L, prefs.getLong("state_at", 0));
    File file = new File(activity.getFilesDir(), "miras_state_backup.json");
    assertEquals(STATE, new String(Files.readAllBytes(file.toPath()), UTF_8));
  }

  @Test
  public void loadTakesTheNewerNonEmptyCopy() throws Exception {
    // Nothing has been saved yet, so load reports "none" with empty json.
    JSONObject r = Web.ok(activity, "MirasVault", "load", "{}");
    assertEquals("none", r.getString("from"));
    assertEquals("", r.getString("json"));

    save(4102444800000L); // stamped later than the file's write
    r = Web.ok(activity, "MirasVault", "load", "{}");
    assertEquals("prefs", r.getString("from"));
    assertEquals(STATE, r.getString("json"));
    assertEquals(4102444800000L, r.getLong("at"));

    save(1000L); // a logical stamp, not a clock time
    r = Web.ok(activity, "MirasVault", "load", "{}");
    assertEquals("prefs", r.getString("from"));
    assertEquals(1000L, r.getLong("at"));

    // Setting the prefs stamp to 999 puts it below the file's 1000, so the file copy wins and
    // brings its own stamp.
    prefs.edit().putLong("state_at", 999L).commit();
    r = Web.ok(activity, "MirasVault", "load", "{}");
    assertEquals("file", r.getString("from"));
    assertEquals(STATE, r.getString("json"));
    assertEquals(1000L, r.getLong("at"));

    // An empty prefs string loses even with the larger stamp, so empty copies are never chosen.
    prefs.edit().putString("state", "").putLong("state_at", 4102444800000L).commit();
    assertEquals("file", Web.ok(activity, "MirasVault", "load", "{}").getString("from"));
  }
}
