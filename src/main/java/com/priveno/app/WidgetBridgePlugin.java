/*
 * Copies the chat and companion state sent from JavaScript into a private SharedPreferences file,
 * then asks the home-screen widget and launcher shortcuts to refresh from it. The single bridge
 * method writes every key and commits synchronously. It then broadcasts an update, redraws
 * existing widget instances and re-publishes dynamic shortcuts. Finally it reports counts back to
 * the caller, and any uncaught failure rejects the call instead.
 */
package com.priveno.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * JS → native bridge that mirrors the active chat's identity, settings and
 * live state into {@link MirasCompanionWidget}'s SharedPreferences, then
 * pushes a re-render so the home-screen widget reflects it.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * Package-private, so other classes in this package can open the same file; the key names
     * written below must match the ones they read.
     */
    static final String PREFS = "miras_widget";

    /**
     * Every call rewrites all keys, so a field omitted from the JS payload is reset to its default
     * rather than kept from the previous sync.
     */
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            Context ctx = getContext();
            SharedPreferences.Editor edit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            // Only the id fields go through clean; display text such as names, greeting and bubble
            // is stored exactly as sent.
            edit.putString("charId",
                clean(call.getString("charId", "")));
            edit.putString("name",
                call.getString("name", ""));
            // Falls back to the name value when userName is absent.
            edit.putString("userName",
                call.getString("userName", call.getString("name", "")));
            edit.putString("greeting",
                call.getString("greeting", ""));
            edit.putString("partnerName",
                call.getString("partnerName", ""));
            edit.putString("partnerCharId",
                clean(call.getString("partnerCharId", "")));
            edit.putString("petId",
                clean(call.getString("petId", "")));
            // Comparing with Boolean.TRUE stores false for any null result instead of unboxing it.
            edit.putBoolean("petEvo",
                Boolean.TRUE.equals(call.getBoolean("petEvo", false)));
            edit.putString("bubble",
                call.getString("bubble", ""));
            edit.putInt("percent",
                call.getInt("percent", 0));
            edit.putInt("streak",
                call.getInt("streak", 0));
            edit.putString("outfitId",
                call.getString("outfitId", ""));
            edit.putString("tint",
                call.getString("tint", ""));
            edit.putInt("hue",
                call.getInt("hue", 0));
            edit.putInt("sat",
                call.getInt("sat", 0));
            edit.putLong("updated", System.currentTimeMillis());
            // Synchronous commit so the redraw we trigger below reads the
            // new values from prefs, not a stale snapshot.
            boolean committed = edit.commit();

            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            ComponentName cn = new ComponentName(ctx, MirasCompanionWidget.class);
            int[] ids = mgr.getAppWidgetIds(cn);

            // Send an explicit UPDATE broadcast to the widget provider, then
            // re-render the visible instances directly.
            try {
                Intent upd = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                upd.setComponent(cn);
                // A null id list is sent as an empty array, so the extra is never null.
                upd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids == null ? new int[0] : ids);
                ctx.sendBroadcast(upd);
            } catch (Exception ignored) {}

            // The direct redraw is skipped when no widget instance is placed.
            if (ids != null && ids.length > 0) {
                MirasCompanionWidget.update(ctx, mgr, ids);
            }

            // Re-publish the existing dynamic shortcuts so the launcher
            // refreshes them.
            int shortcuts = 0;
            try {
                ShortcutManager sm = (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);
                if (sm != null) {
                    List<ShortcutInfo> dyn = sm.getDynamicShortcuts();
                    shortcuts = dyn == null ? 0 : dyn.size();
                    // Each shortcut step swallows its own exceptions, so shortcut trouble never
                    // fails the sync; the count still reports what was found.
                    if (shortcuts > 0) {
                        try { sm.updateShortcuts(dyn); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}

            // The JS side learns how many widgets and shortcuts were found and whether the commit
            // succeeded; a false commit still resolves rather than rejects.
            JSObject ret = new JSObject();
            ret.put("widgets", ids == null ? 0 : ids.length);
            ret.put("shortcuts", shortcuts);
            ret.put("committed", committed);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("widget sync failed: " + e.getMessage());
        }
    }

    private static String clean(String s) {
        // Strips every character outside A-Z, a-z, 0-9, underscore and hyphen; for example "cat
        // 01/b" becomes "cat01b", and null yields an empty string.
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9_-]", "");
    }
}
