/*
 * Starts MainActivity under Robolectric and checks that the Capacitor bridge comes up with four
 * plugins and that the launcher icon alias is applied at startup and again on resume. An icon
 * choice with no matching alias is stored first, so the activity reads it during setup and
 * IconDefault ends up enabled. The status call shows the stored id is reported unchanged.
 * Disabling the alias by hand and then cycling pause and resume shows the alias is put back on
 * resume as well as on create.
 */
package com.priveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startsTheBridgeWithTheFourPluginsAndAppliesTheStoredIcon() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    // The value is committed before setup() because setup() runs onCreate, which reads it. An id
    // with no matching alias drives the fallback to IconDefault.
    ctx.getSharedPreferences("miras_widget", Context.MODE_PRIVATE).edit()
        .putString("iconChar", "no-such-char").commit();
    PackageManager pm = ctx.getPackageManager();
    ComponentName iconDefault = new ComponentName(ctx, "com.priveno.app.IconDefault");

    // setup() runs create, start, postCreate and resume, so the bridge and its plugins exist once
    // get() returns.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    for (String plugin : new String[] {"DynamicIcon", "WidgetBridge", "MirasNotify", "MirasVault"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(iconDefault));

    JSONObject status = Web.ok(activity, "DynamicIcon", "status", "{}");
    assertEquals("IconDefault", status.getString("enabled"));
    assertEquals("no-such-char", status.getString("char"));

    // The alias is switched off outside the activity, so the next resume has to enable it again.
    pm.setComponentEnabledSetting(iconDefault, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    controller.pause().resume();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(iconDefault));
  }
}
