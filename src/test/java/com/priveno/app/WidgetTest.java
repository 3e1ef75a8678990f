/*
 * Tests the MirasCompanionWidget home-screen widget through the AppWidgetManager shadow. One
 * widget is placed per test, and its views are read by id. WidgetBridge.sync stores the web
 * layer's state in the miras_widget preferences and redraws the placed widgets. A system
 * APPWIDGET_UPDATE broadcast redraws from the stored preferences alone. The tests cover the duo
 * and solo layouts, the stats text, the empty state and the clamping of the progress bar.
 */
package com.priveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private MainActivity activity;
  private AppWidgetManager widgets;
  private int widget;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    widgets = AppWidgetManager.getInstance(activity);
    // This places one widget with the miras_widget layout. The returned id is used both to send
    // updates and to read views.
    widget = shadowOf(widgets).createWidget(MirasCompanionWidget.class, R.layout.miras_widget);
  }

  private View view(int id) {
    // The views come from the widget's latest applied layout, so each read reflects the most
    // recent redraw.
    return shadowOf(widgets).getViewFor(widget).findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private Bitmap portrait(int id) {
    return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
  }

  /** The system's update broadcast for the placed widget. */
  private void systemUpdate() {
    // The explicit component sends the broadcast only to this widget's provider.
    activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(activity, MirasCompanionWidget.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private SharedPreferences.Editor state() {
    // A non-zero "updated" marks the state as synced. Without it the widget shows its empty state,
    // as the clamping test shows.
    return activity.getSharedPreferences("miras_widget", Context.MODE_PRIVATE).edit().putLong("updated", 1);
  }

  @Test
  public void syncStoresTheStateAndRedrawsThePlacedWidget() throws Exception {
    ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
    // One dynamic shortcut exists beforehand, and sync reports it in its shortcuts count.
    shortcuts.setDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(activity, "miras-duo")
        .setShortLabel("Duo").setIntent(new Intent(Intent.ACTION_MAIN)).build()));
    JSONObject r = Web.ok(activity, "WidgetBridge", "sync", new JSONObject()
        .put("charId", "boy-tech").put("name", "Sara").put("partnerName", "Omar")
        .put("partnerCharId", "girl-cyber").put("bubble", "Let's study").put("percent", 75)
        .put("streak", 4).put("tint", "#ff0000").toString());
    // widgets counts the placed widgets that were redrawn, and committed reports whether the
    // preferences write succeeded.
    assertEquals(1, r.getInt("widgets"));
    assertEquals(1, r.getInt("shortcuts"));
    assertTrue(r.getBoolean("committed"));
    SharedPreferences sp = activity.getSharedPreferences("miras_widget", Context.MODE_PRIVATE);
    assertEquals("girl-cyber", sp.getString("partnerCharId", ""));
    // The name is stored under the key userName, while partnerCharId keeps its own key.
    assertEquals("Sara", sp.getString("userName", ""));

    // With a partner, the two names are joined with " × ".
    assertEquals("Sara × Omar", text(R.id.w_name));
    assertEquals("Let's study", text(R.id.w_bubble));
    // The stats line has the form "percent%  ·  🔥 streak", and the bar takes the same percent.
    assertEquals("75%  ·  🔥 4", text(R.id.w_stats));
    assertEquals(75, ((ProgressBar) view(R.id.w_bar)).getProgress());
    // With a partner the root is vertical. Solo, as in the next test, it is horizontal.
    assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view(R.id.w_root)).getOrientation());
    assertEquals(View.VISIBLE, view(R.id.w_partner).getVisibility());
    // Both portraits are drawn at 300 px high.
    assertEquals(300, portrait(R.id.w_me).getHeight());
    assertEquals(300, portrait(R.id.w_partner).getHeight());
  }

  @Test
  public void systemUpdateDrawsTheSoloWidgetFromTheStoredState() {
    state().putString("charId", "girl-curly").putString("name", "Sara").putString("petId", "cat")
        .putInt("percent", 60).putInt("streak", 9).commit();
    systemUpdate();
    assertEquals("Sara", text(R.id.w_name));
    // No bubble is stored, so the widget_empty string is shown.
    assertEquals(activity.getString(R.string.widget_empty), text(R.id.w_bubble));
    assertEquals("60%  ·  🔥 9", text(R.id.w_stats));
    assertEquals(60, ((ProgressBar) view(R.id.w_bar)).getProgress());
    assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(R.id.w_root)).getOrientation());
    assertEquals(300, portrait(R.id.w_me).getHeight());
    // With no partner the partner view is gone, and the pet view is hidden too even though petId
    // is set.
    assertEquals(View.GONE, view(R.id.w_partner).getVisibility());
    assertEquals(View.GONE, view(R.id.w_pet).getVisibility());
  }

  @Test
  public void emptyStateBeforeAnySyncAndTheBarClampedTo0To100() {
    // Without "updated", a stored percent still counts as pre-sync state: the widget shows the
    // empty text and blank stats.
    activity.getSharedPreferences("miras_widget", Context.MODE_PRIVATE).edit().putInt("percent", 50).commit();
    systemUpdate();
    assertEquals(activity.getString(R.string.widget_empty), text(R.id.w_bubble));
    assertEquals("", text(R.id.w_stats));

    state().putInt("percent", 130).commit();
    systemUpdate();
    // The text shows the raw percent, and the missing streak shows as 0.
    assertEquals("130%  ·  🔥 0", text(R.id.w_stats));
    // The bar is clamped to 0..100, so 130 gives 100 and -5 gives 0.
    assertEquals(100, ((ProgressBar) view(R.id.w_bar)).getProgress());
    state().putInt("percent", -5).commit();
    systemUpdate();
    assertEquals(0, ((ProgressBar) view(R.id.w_bar)).getProgress());
  }
}
