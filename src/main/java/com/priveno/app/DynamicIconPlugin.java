/*
 * Lets the web layer change the launcher icon by enabling one component named Icon… and disabling
 * all the others. It also manages a single dynamic or pinned home-screen shortcut. setIcon saves
 * the requested character and styling in the miras_widget preferences, then calls switchTo.
 * applyStored reads those values back and switches only when the enabled alias differs, so it can
 * run repeatedly. A character with no registered alias falls back to IconDefault. The shortcut
 * methods decode a base64 data URL through buildShortcut and report the outcome in ok and why
 * fields instead of rejecting.
 */
package com.priveno.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "DynamicIcon")
public class DynamicIconPlugin extends Plugin {

  /**
   * Same preferences file the widget provider reads; the icon values use keys prefixed "icon" to
   * sit beside the widget's own keys.
   */
  private static final String PREFS = "miras_widget";
  /**
   * Component names are built as PKG + "." + simple name, so aliases must live directly in this
   * package.
   */
  private static final String PKG = "com.priveno.app";
  private static final String DEFAULT_ALIAS = "IconDefault";

  /** كل الأسماء-البديلة المسجَّلة في الـ Manifest (تبدأ بـ Icon)، بما فيها المعطَّلة. */
  private static String[] allAliases(Context c) {
    try {
      PackageManager pm = c.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
          PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
      List<String> out = new ArrayList<>();
      if (pi.activities != null) {
        for (ActivityInfo a : pi.activities) {
          // Only the simple class name is kept, e.g. com.priveno.app.Icon_x becomes Icon_x;
          // IconDefault also passes the Icon prefix test.
          int dot = a.name.lastIndexOf('.');
          String cls = dot >= 0 ? a.name.substring(dot + 1) : a.name;
          if (cls.startsWith("Icon")) out.add(cls);
        }
      }
      return out.toArray(new String[0]);
    } catch (Exception e) {
      // A failed lookup yields no aliases, so enabledAlias returns "" and switchTo has nothing to
      // disable.
      return new String[0];
    }
  }

  /**
   * Characters other than letters, digits, underscore and hyphen are removed, then hyphens become
   * underscores, e.g. "sun-fox!" gives Icon_sun_fox. An id made only of removed characters gives
   * "Icon_", which switchTo then replaces with the default.
   */
  private static String aliasFor(String charId, boolean duo) {
    if (charId == null || charId.isEmpty()) return DEFAULT_ALIAS;
    // كل شخصية لها أيقونة ثابتة؛ "duo" غير مستخدم في اختيار البديل.
    String safe = charId.replaceAll("[^A-Za-z0-9_-]", "").replace('-', '_');
    return "Icon_" + safe;
  }

  /** البديل الفعّال حالياً (أو "" لو لا شيء مُفعَّل). */
  static String enabledAlias(Context c) {
    PackageManager pm = c.getPackageManager();
    // Returns the first alias, in package order, whose state is explicitly enabled; a component
    // still at its default state doesn't count.
    for (String a : allAliases(c)) {
      ComponentName cn = new ComponentName(PKG, PKG + "." + a);
      if (pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return a;
    }
    return "";
  }

  /** فعّل البديل المطلوب وعطّل البقية (بلا قتل العملية). يعيد البديل المُفعَّل. */
  static String switchTo(Context c, String charId, boolean duo) {
    PackageManager pm = c.getPackageManager();
    String[] all = allAliases(c);
    String want = aliasFor(charId, duo);
    boolean wantExists = false;
    for (String a : all) if (a.equals(want)) { wantExists = true; break; }
    if (!wantExists) want = DEFAULT_ALIAS; // احتياط: لو البديل غير مسجَّل
    ComponentName cnWant = new ComponentName(PKG, PKG + "." + want);
    // The wanted alias is enabled before the others are disabled, so at no point are all launcher
    // entries switched off.
    if (pm.getComponentEnabledSetting(cnWant) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      pm.setComponentEnabledSetting(cnWant, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
    }
    for (String a : all) {
      if (a.equals(want)) continue;
      ComponentName cn = new ComponentName(PKG, PKG + "." + a);
      // Components already disabled are skipped, to avoid redundant package manager writes.
      if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
      }
    }
    // This is the alias actually enabled; it differs from aliasFor's result when the fallback was
    // taken.
    return want;
  }

  /** طبّق الأيقونة المُخزَّنة عند الإقلاع/العودة للواجهة (تدارُك). */
  static void applyStored(Context c) {
    try {
      SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String charId = sp.getString("iconChar", "");
      // With nothing stored the user never chose an icon, so the current launcher state is left as
      // it is.
      if (charId.isEmpty()) return;
      boolean duo = sp.getBoolean("iconDuo", false);
      String want = aliasFor(charId, duo);
      // Compares against aliasFor's raw name, so for a character without an alias this never
      // equals IconDefault and switchTo runs on every call.
      String cur = enabledAlias(c);
      if (!want.equals(cur)) switchTo(c, charId, duo); // لا تُبدِّل إن كان الصحيح مُفعَّلاً
    } catch (Exception ignored) {}
  }

  @PluginMethod
  public void setIcon(PluginCall call) {
    try {
      // An empty charId is stored as given and switches to IconDefault; afterwards applyStored
      // leaves the icon alone.
      String charId = call.getString("charId", "");
      // Boolean.TRUE.equals turns a missing or null value into false.
      boolean duo = Boolean.TRUE.equals(call.getBoolean("duo", false));
      // petId/petEvo تُقرآن ولا دخل لهما في الأيقونة.
      call.getString("petId", "");
      call.getBoolean("petEvo", false);
      // خزّن القرار (تدارُك تلقائي عند الإقلاع/الاستعادة)
      try {
        SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Saved before switching, so applyStored can still apply the choice if the switch below
        // throws; apply writes asynchronously.
        sp.edit()
            .putString("iconChar", charId)
            .putBoolean("iconDuo", duo)
            .putString("iconOutfitId", call.getString("outfitId", ""))
            .putString("iconTint", call.getString("tint", ""))
            .putInt("iconHue", call.getInt("hue", 0))
            .putInt("iconSat", call.getInt("sat", 0))
            .apply();
      } catch (Exception ignored) {}

      String want = aliasFor(charId, duo);
      // Read before switchTo so the result can report the previous alias and whether anything
      // changed.
      String cur = enabledAlias(getContext());
      String used = switchTo(getContext(), charId, duo);
      JSObject r = new JSObject();
      r.put("alias", used);                 // البديل المُفعَّل الآن
      r.put("wanted", want);                // ما طُلب
      r.put("before", cur);
      // e.g. before "" and used IconDefault counts as changed.
      r.put("changed", !cur.equals(used));
      call.resolve(r);
    } catch (Exception e) {
      call.reject("icon switch failed: " + e.getMessage());
    }
  }

  /** يضيف اختصاراً ديناميكياً لهذا التطبيق (يظهر بالضغط المطوّل على الأيقونة)، أو يزيله عند remove. Android 7.1+. */
  private static final String SHORTCUT_ID = "miras-duo";
  /**
   * With one fixed id, setDynamicShortcuts leaves exactly this entry in the dynamic list, and
   * updateShortcuts refreshes a pinned copy with the same id.
   */
  @PluginMethod
  public void setShortcut(PluginCall call) {
    JSObject r = new JSObject();
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
        // Failures resolve with ok false and a why code such as api, no-service or bad-icon; only
        // the shown paths reach resolve, never reject.
        r.put("ok", false); r.put("why", "api"); call.resolve(r); return;
      }
      ShortcutManager sm = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
      if (sm == null) { r.put("ok", false); r.put("why", "no-service"); call.resolve(r); return; }
      boolean remove = Boolean.TRUE.equals(call.getBoolean("remove", false));
      if (remove) {
        // Removal errors are ignored and still reported as removed.
        try { sm.removeDynamicShortcuts(java.util.Collections.singletonList(SHORTCUT_ID)); } catch (Exception ignored) {}
        r.put("ok", true); r.put("removed", true); call.resolve(r); return;
      }
      String iconData = call.getString("iconData", "");
      String label = call.getString("label", "");
      android.content.pm.ShortcutInfo si = buildShortcut(iconData, label);
      if (si == null) { r.put("ok", false); r.put("why", "bad-icon"); call.resolve(r); return; }
      java.util.List<android.content.pm.ShortcutInfo> one = java.util.Collections.singletonList(si);
      // setDynamicShortcuts replaces every existing dynamic shortcut of the app, not only this id.
      sm.setDynamicShortcuts(one);
      // حدّث الاختصار أيضاً إن كان مثبَّتاً
      sm.updateShortcuts(one);
      // count reads the dynamic list back after the replacement.
      r.put("ok", true); r.put("count", sm.getDynamicShortcuts().size());
      call.resolve(r);
    } catch (Exception e) {
      r.put("ok", false); r.put("why", String.valueOf(e.getMessage()));
      call.resolve(r);
    }
  }

  /** يبني ShortcutInfo من data:image (dataURL) تحويلاً لبتمَب */
  private android.content.pm.ShortcutInfo buildShortcut(String iconData, String label) {
    // Everything after the first "base64," marker is decoded, so any prefix before it is accepted;
    // 7 is the marker's length.
    int idx = iconData == null ? -1 : iconData.indexOf("base64,");
    if (idx < 0) return null;
    // Invalid base64 throws here; the calling plugin method catches it and reports the exception
    // message as why.
    byte[] bytes = android.util.Base64.decode(iconData.substring(idx + 7), android.util.Base64.DEFAULT);
    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bmp == null) return null;
    // A blank label falls back to the default title, and long labels are cut to 40 characters,
    // e.g. a 50-character label keeps its first 40.
    String lbl = label != null && !label.trim().isEmpty() ? label : "مِراس";
    if (lbl.length() > 40) lbl = lbl.substring(0, 40);
    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
    if (intent == null) intent = new Intent();
    // NEW_TASK is needed to start from a shortcut; CLEAR_TOP brings an existing instance of the
    // launch activity forward instead of stacking another.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return new android.content.pm.ShortcutInfo.Builder(getContext(), SHORTCUT_ID)
        .setShortLabel(lbl).setLongLabel(lbl)
        .setIcon(Icon.createWithBitmap(bmp))
        .setIntent(intent)
        .build();
  }

  /** يطلب تثبيت الاختصار على الشاشة الرئيسية مباشرةً. Android 8+.
   *  يرجع: ok/why. */
  @PluginMethod
  public void pinShortcut(PluginCall call) {
    JSObject r = new JSObject();
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        r.put("ok", false); r.put("why", "api"); call.resolve(r); return;
      }
      ShortcutManager sm = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
      if (sm == null) { r.put("ok", false); r.put("why", "no-service"); call.resolve(r); return; }
      String iconData = call.getString("iconData", "");
      String label = call.getString("label", "");
      android.content.pm.ShortcutInfo si = buildShortcut(iconData, label);
      if (si == null) { r.put("ok", false); r.put("why", "bad-icon"); call.resolve(r); return; }
      // Checked after building, so a bad icon is reported even on launchers without pin support.
      if (!sm.isRequestPinShortcutSupported()) {
        r.put("ok", false); r.put("why", "unsupported"); call.resolve(r); return;
      }
      // ضع الأيقونة في القائمة الديناميكية أولاً (يظهر بالضغط المطوّل) + تحديثها
      java.util.List<android.content.pm.ShortcutInfo> one = java.util.Collections.singletonList(si);
      sm.setDynamicShortcuts(one);
      sm.updateShortcuts(one);
      // ثم اطلب تثبيتها على الشاشة الرئيسية
      boolean req = sm.requestPinShortcut(si, null);
      r.put("ok", req);
      call.resolve(r);
    } catch (Exception e) {
      r.put("ok", false); r.put("why", String.valueOf(e.getMessage()));
      call.resolve(r);
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    try {
      SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSObject r = new JSObject();
      r.put("enabled", enabledAlias(getContext()));
      r.put("char", sp.getString("iconChar", ""));
      r.put("duo", sp.getBoolean("iconDuo", false));
      // Number of aliases found, 0 when the package lookup failed.
      r.put("aliases", allAliases(getContext()).length);
      call.resolve(r);
    } catch (Exception e) {
      call.reject("icon status failed: " + e.getMessage());
    }
  }
}
