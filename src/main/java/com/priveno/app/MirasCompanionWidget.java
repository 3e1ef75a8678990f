/*
 * Draws the companion home-screen widget from values in the miras_widget preferences: names,
 * bubble text, progress percent, streak, outfit tint, and character and pet ids. update builds one
 * RemoteViews per widget id, using the duo layout when a partner character is set. It loads
 * portraits from bundled webp assets scaled to a fixed height and tints character art with the
 * outfit colour. Missing assets, bad colours and decode errors lead to hiding or leaving an image
 * as it is, rather than failing the update.
 */
package com.priveno.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;

public class MirasCompanionWidget extends AppWidgetProvider {

  // أقصى قوة لصبغة لون اللبوس على الصورة.
  private static final float OUT_STRENGTH = 0.38f;

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    update(context, mgr, ids);
  }

  /**
   * Static, so widgets can be redrawn without a provider instance; every id gets the same content
   * because the preferences hold a single state.
   */
  static void update(Context context, AppWidgetManager mgr, int[] ids) {
    SharedPreferences sp = context.getSharedPreferences(WidgetBridgePlugin.PREFS, Context.MODE_PRIVATE);
    String charId = sp.getString("charId", "");
    String name = sp.getString("name", "");
    String partnerName = sp.getString("partnerName", "");
    String partnerCharId = sp.getString("partnerCharId", "");
    String bubble = sp.getString("bubble", "");
    String petId  = sp.getString("petId", "");
    boolean petEvo = sp.getBoolean("petEvo", false);
    int percent = sp.getInt("percent", 0);
    int streak  = sp.getInt("streak", 0);
    String tint = sp.getString("tint", "");
    // The "updated" key only marks that data was written; until then the bubble shows the
    // empty-state string and the stats line is blank.
    boolean hasData = sp.contains("updated");
    // Duo mode depends only on a partner character id; a partner name alone only changes the
    // title.
    boolean duo = !partnerCharId.isEmpty();

    for (int id : ids) {
      RemoteViews v = new RemoteViews(context.getPackageName(),
          duo ? R.layout.miras_widget_duo : R.layout.miras_widget);
      String who = name.isEmpty() ? "مِراس" : name;
      // e.g. names A and B show as "A × B"; an empty own name falls back to the default title.
      if (!partnerName.isEmpty()) who += " × " + partnerName;
      v.setTextViewText(R.id.w_name, who);
      v.setTextViewText(R.id.w_bubble, hasData && !bubble.isEmpty() ? bubble : context.getString(R.string.widget_empty));
      // e.g. percent 75 and streak 4 read "75%  ·  🔥 4".
      v.setTextViewText(R.id.w_stats, hasData ? (percent + "%  ·  🔥 " + streak) : "");
      // The bar is clamped to 0..100: a stored 130 fills it and -5 shows empty, while the stats
      // text keeps the raw number.
      v.setProgressBar(R.id.w_bar, 100, Math.max(0, Math.min(100, percent)), false);

      // صورة الشخصية (webp مُصغَّر من الأصول)
      Bitmap me = decorate(portrait(context, "public/avatars/w/" + charId + ".webp", 300), tint);
      // When portrait returns null, the image view keeps whatever the layout defines.
      if (me != null) v.setImageViewBitmap(R.id.w_me, me);

      // صورة الشريك (في وضع الثنائي)
      Bitmap partner = partnerCharId.isEmpty() ? null
          : decorate(portrait(context, "public/avatars/w/" + partnerCharId + ".webp", duo ? 300 : 270), tint);
      if (partner != null) { v.setImageViewBitmap(R.id.w_partner, partner); v.setViewVisibility(R.id.w_partner, View.VISIBLE); }
      else v.setViewVisibility(R.id.w_partner, View.GONE);

      // الحيوان الأليف: صورة التطوّر عند petEvo إن وُجدت، وإلا الصورة العادية.
      Bitmap pet = null;
      if (!petId.isEmpty()) {
        // The evolved art is tried first, and a missing file falls through to the base art; pet
        // images are never tinted.
        if (petEvo) pet = portrait(context, "public/pets/w/" + petId + "-evo.webp", duo ? 120 : 150);
        if (pet == null) pet = portrait(context, "public/pets/w/" + petId + ".webp", duo ? 120 : 150);
      }
      if (pet != null) { v.setImageViewBitmap(R.id.w_pet, pet); v.setViewVisibility(R.id.w_pet, View.VISIBLE); }
      else v.setViewVisibility(R.id.w_pet, View.GONE);

      // النقر يفتح التطبيق
      Intent launch = new Intent(context, MainActivity.class);
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with a fixed intent gives every widget id the same PendingIntent, since all
      // of them open the app the same way.
      PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      v.setOnClickPendingIntent(R.id.w_root, pi);

      mgr.updateAppWidget(id, v);
    }
  }

  /** يصبغ الصورة بلون اللبوس؛ يرجع null لو لا صورة. */
  private static Bitmap decorate(Bitmap artwork, String tintColor) {
    // Null artwork passes straight through as null.
    return artwork == null ? null : outfitTint(artwork, tintColor);
  }

  /** يمزج كل قناة لونية نحو لون اللبوس بقوة تتبع لمعته (حتى OUT_STRENGTH).
   *  يرجع الأصل عند غياب اللون/فشل الصبغ. */
  private static Bitmap outfitTint(Bitmap artwork, String tintColor) {
    if (artwork == null || tintColor == null || tintColor.isEmpty()) return artwork;
    try {
      // An unparseable colour string throws, and the catch returns the original artwork.
      int c = Color.parseColor(tintColor);
      float tr = Color.red(c) / 255f, tg = Color.green(c) / 255f, tb = Color.blue(c) / 255f;

      // لمعة اللبوس (Rec.601) نسبةً إلى 0.5، محصورة بين 0.25 و1
      float lum = 0.299f * tr + 0.587f * tg + 0.114f * tb;
      // White has lum 1, so the ratio 2 is capped at 1 and equalize is 0.38; black's lum 0 is
      // raised to the 0.25 floor, giving 0.095; mid grey #808080 gives about 1.004, capped to
      // 0.38.
      float equalize = OUT_STRENGTH * Math.min(1f, Math.max(0.25f, lum / 0.5f));
      float keep = 1f - equalize;

      // Each channel is scaled by keep + equalize × tint component, which is at most 1, so colours
      // only darken toward the tint while alpha stays. e.g. pure red has lum 0.299, so equalize ≈
      // 0.227: red stays ×1 and green and blue become ×0.773.
      float[] m = new float[]{
          tr * equalize + keep, 0, 0, 0, 0,
          0, tg * equalize + keep, 0, 0, 0,
          0, 0, keep + equalize * tb, 0, 0,
          0, 0, 0, 1, 0 };
      ColorMatrix cm = new ColorMatrix(m);
      // A new ARGB_8888 bitmap keeps the source unmodified.
      Bitmap out = Bitmap.createBitmap(artwork.getWidth(), artwork.getHeight(), Bitmap.Config.ARGB_8888);
      out.setDensity(artwork.getDensity()); // حافظ على الكثافة
      Canvas canvas = new Canvas(out);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      p.setColorFilter(new ColorMatrixColorFilter(cm));
      // SRC mode writes the filtered pixels, alpha included, rather than blending them over the
      // empty canvas.
      p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      canvas.drawBitmap(artwork, 0, 0, p);
      return out;
    } catch (Exception e) {
      return artwork;
    }
  }

  /**
   * Decodes a bundled asset and scales it to targetH pixels tall, keeping the aspect ratio, e.g.
   * 600×900 at 300 becomes 200×300; the width is never below 1. A missing asset or a failed decode
   * returns null.
   */
  private static Bitmap portrait(Context ctx, String assetPath, int targetH) {
    try (InputStream in = ctx.getAssets().open(assetPath)) {
      Bitmap bm = BitmapFactory.decodeStream(in);
      if (bm == null) return null;
      float scale = targetH / (float) bm.getHeight();
      int w = Math.max(1, Math.round(bm.getWidth() * scale));
      return Bitmap.createScaledBitmap(bm, w, targetH, true);
    } catch (Exception e) {
      return null;
    }
  }
}
