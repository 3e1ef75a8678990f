/*
 * Drives the DynamicIcon plugin through the web bridge: setIcon, status, setShortcut and
 * pinShortcut. setIcon turns a character id into an activity-alias name and stores the choice in
 * the miras_widget preferences. It leaves only that alias enabled, and falls back to IconDefault
 * when no alias matches. The shortcut calls take a PNG data URL built from the app's own mipmap.
 * Their results are read back through the shortcut manager that the plugin publishes to.
 */
package com.priveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.util.Base64;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconTest {
  private MainActivity activity;
  private ShortcutManager shortcuts;

  @Before
  public void start() {
    // A new activity is built for each test, so the bridge and its plugins start fresh.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shortcuts = activity.getSystemService(ShortcutManager.class);
  }

  /**
   * Looks up an alias's enabled state by its short name. For example, "IconDefault" becomes
   * com.priveno.app.IconDefault.
   */
  private int state(String alias) {
    return activity.getPackageManager().getComponentEnabledSetting(
        new ComponentName(activity, "com.priveno.app." + alias));
  }

  /** The shortcut call's options: the app's own default icon as a PNG data URL. */
  private String shortcut(String label) throws Exception {
    try (InputStream in = activity.getResources().openRawResource(R.mipmap.ic_default)) {
      // NO_WRAP keeps the base64 on one line, so the data URL carries no line breaks inside the
      // JSON options.
      String png = Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
      return new JSONObject().put("iconData", "data:image/png;base64," + png).put("label", label).toString();
    }
  }

  @Test
  public void setIconStoresTheChoiceAndEnablesOnlyItsAlias() throws Exception {
    // Example: "boy-tech" has its hyphen turned into an underscore and is prefixed with "Icon_",
    // which gives Icon_boy_tech.
    JSONObject r = Web.ok(activity, "DynamicIcon", "setIcon", "{\"charId\":\"boy-tech\",\"duo\":true,\"tint\":\"#22c55e\"}");
    assertEquals("Icon_boy_tech", r.getString("alias"));
    assertTrue(r.getBoolean("changed"));
    SharedPreferences sp = activity.getSharedPreferences("miras_widget", Context.MODE_PRIVATE);
    assertEquals("boy-tech", sp.getString("iconChar", ""));
    assertTrue(sp.getBoolean("iconDuo", false));
    assertEquals("#22c55e", sp.getString("iconTint", ""));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Icon_boy_tech"));
    // Only the chosen alias stays enabled. The default alias and an unrelated one are both
    // disabled.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconDefault"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Icon_girl_cyber"));
  }

  @Test
  public void setIconCleansTheCharIdAndFallsBackToIconDefault() throws Exception {
    // The trailing "!" is dropped before the alias name is built, so "girl-hijab-arctic!" still
    // maps to Icon_girl_hijab_arctic.
    assertEquals("Icon_girl_hijab_arctic",
        Web.ok(activity, "DynamicIcon", "setIcon", "{\"charId\":\"girl-hijab-arctic!\"}").getString("alias"));
    // "dragon" has no alias. The reply names the alias that was wanted, the alias enabled before
    // the call, and the IconDefault fallback that was actually applied.
    JSONObject r = Web.ok(activity, "DynamicIcon", "setIcon", "{\"charId\":\"dragon\"}");
    assertEquals("IconDefault", r.getString("alias"));
    assertEquals("Icon_dragon", r.getString("wanted"));
    assertEquals("Icon_girl_hijab_arctic", r.getString("before"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconDefault"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Icon_girl_hijab_arctic"));
  }

  @Test
  public void statusReportsTheEnabledAliasAndTheStoredChoice() throws Exception {
    // This stores duo as true, so status must report both the stored char and the duo flag
    // alongside the enabled alias.
    Web.ok(activity, "DynamicIcon", "setIcon", "{\"charId\":\"girl-curly\",\"duo\":true}");
    JSONObject r = Web.ok(activity, "DynamicIcon", "status", "{}");
    assertEquals("Icon_girl_curly", r.getString("enabled"));
    assertEquals("girl-curly", r.getString("char"));
    assertTrue(r.getBoolean("duo"));
    assertEquals(19, r.getInt("aliases"));
  }

  @Test
  public void setShortcutPublishesAndRemovesTheDynamicShortcut() throws Exception {
    // A successful publish reports ok, and count gives the number of dynamic shortcuts afterwards.
    JSONObject r = Web.ok(activity, "DynamicIcon", "setShortcut", shortcut("Study together"));
    assertTrue(r.getBoolean("ok"));
    assertEquals(1, r.getInt("count"));
    ShortcutInfo si = shortcuts.getDynamicShortcuts().get(0);
    assertEquals("miras-duo", si.getId());
    assertEquals("Study together", si.getShortLabel().toString());

    // With remove set, the shortcut is taken away instead of published.
    assertTrue(Web.ok(activity, "DynamicIcon", "setShortcut", "{\"remove\":true}").getBoolean("removed"));
    assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

    // This data URL has no ";base64" marker, so the icon cannot be decoded. The call still
    // resolves, with ok false and the reason "bad-icon", rather than rejecting.
    r = Web.ok(activity, "DynamicIcon", "setShortcut", "{\"iconData\":\"data:image/png,not-base64\",\"label\":\"x\"}");
    assertFalse(r.getBoolean("ok"));
    assertEquals("bad-icon", r.getString("why"));
  }

  @Test
  public void pinShortcutAsksTheLauncherToPinIt() throws Exception {
    // The shadow reports pinning as unsupported unless told otherwise. Enabling it lets the
    // request reach the pinned list.
    shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
    assertTrue(Web.ok(activity, "DynamicIcon", "pinShortcut", shortcut("Duo")).getBoolean("ok"));
    List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
    assertEquals(1, pinned.size());
    assertEquals("Duo", pinned.get(0).getShortLabel().toString());
  }
}
