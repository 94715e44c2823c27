/*
 * Draws every placed home-screen widget from one WidgetData.compute snapshot and keeps one pending
 * alarm that redraws them at the next prayer time. Both system callbacks lead into updateAll,
 * which builds RemoteViews for each widget id through views and then arms or cancels the tick
 * PendingIntent, depending on whether a snapshot exists. views picks the compact or the full
 * layout from the reported minimum height and sets the background by looking up a resource name.
 * It fills in the prayer name, a countdown, the city, the Hijri date and five time cells. A null
 * snapshot gives dashes and no countdown.
 */
package com.melbevex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/**
 * ودجة الشاشة الرئيسية: الصلاة القادمة مع عدّ تنازلي، المدينة، التاريخ الهجري وأوقات
 * اليوم الخمسة، مرسومة من WidgetData. نبضة عند وقت الصلاة التالية تعيد رسمها.
 */
public class MelbevexWidget extends AppWidgetProvider {
  // رمز طلب النبضة، بعيداً عن 1001 و2001 و3001 و7102.
  static final int RC_TICK = 7103;
  /**
   * These three arrays are parallel, indexed 0 to 4: slot i is matched with WidgetData.NAMES[i],
   * d.times[i] and d.next == i, so their order must stay in step with those.
   */
  private static final int[] CELLS = {R.id.pc0, R.id.pc1, R.id.pc2, R.id.pc3, R.id.pc4};
  private static final int[] CELL_NAMES = {R.id.pn0, R.id.pn1, R.id.pn2, R.id.pn3, R.id.pn4};
  private static final int[] CELL_TIMES = {R.id.pt0, R.id.pt1, R.id.pt2, R.id.pt3, R.id.pt4};

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // The ids and manager passed in are not used; updateAll looks up every id itself, so both
    // callbacks share one code path.
    updateAll(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
    // A resize can cross the compact threshold in views, so every widget is redrawn with its
    // current options.
    updateAll(context);
  }

  /** أرقام غربية إلى عربية: "4:27" ← "٤:٢٧"، وما سواها يبقى. */
  static String arDigits(String s) {
    StringBuilder b = new StringBuilder(s.length());
    // Each ASCII digit is shifted into the block that starts at '٠', so '4' becomes '٠' + 4 = '٤';
    // ':' and every other character pass through unchanged.
    for (char ch : s.toCharArray()) b.append(ch >= '0' && ch <= '9' ? (char) ('٠' + (ch - '0')) : ch);
    return b.toString();
  }

  /** يعيد رسم كل الودجات ويسلّح النبضة عند وقت الصلاة التالية. لا يرمي أبداً. */
  static void updateAll(Context c) {
    // Any exception ends the whole update silently, alarm step included, so a failure while
    // drawing also leaves the earlier tick in place.
    try {
      WidgetData.Info d = WidgetData.compute(c);
      AppWidgetManager m = AppWidgetManager.getInstance(c);
      if (m != null) {
        // Ids are found by this provider's component, so a call from the tick receiver or from the
        // app redraws every instance, not only the ids given to onUpdate.
        for (int id : m.getAppWidgetIds(new ComponentName(c, MelbevexWidget.class))) {
          m.updateAppWidget(id, views(c, d, m.getAppWidgetOptions(id)));
        }
      }
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // The request code, intent and FLAG_UPDATE_CURRENT are the same on every call, so setting or
      // cancelling acts on one single tick instead of piling up more.
      PendingIntent tick = PendingIntent.getBroadcast(c, RC_TICK, new Intent(c, WidgetTickReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Without a snapshot there is nothing to count toward, so the tick is cancelled; otherwise
      // it fires at d.nextAt. The RTC type does not wake the device, so a tick that falls due
      // during sleep is delivered when the device next wakes.
      if (d == null) {
        am.cancel(tick);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC, d.nextAt, tick);
      } else {
        am.setExact(AlarmManager.RTC, d.nextAt, tick);
      }
    } catch (Exception ignored) {}
  }

  private static RemoteViews views(Context c, WidgetData.Info d, Bundle options) {
    // ودجة بصف واحد: الاسم والعدّ التنازلي فقط.
    int minH = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
    // A height of 0 means none was reported and keeps the full layout. For example, 80 dp gives
    // the compact layout and 110 dp the full one.
    boolean compact = minH > 0 && minH < 100;
    RemoteViews v = new RemoteViews(c.getPackageName(),
        compact ? R.layout.widget_melbevex_compact : R.layout.widget_melbevex);

    // kaaba, nabawi, silhouette, sea, interior, night لها صورها؛ green وغيرها على widget_bg.
    String bg = d == null ? "green" : d.bg;
    // getIdentifier returns 0 when no drawable named "wbg_" + bg exists; that picks w_none here
    // and the dark scrim below.
    int photo = c.getResources().getIdentifier("wbg_" + bg, "drawable", c.getPackageName());
    v.setImageViewResource(R.id.w_img, photo != 0 ? photo : R.drawable.w_none);
    // A missing snapshot always gets the scrim, whatever the background would have been.
    boolean scrim = d == null || d.scrim;
    v.setViewVisibility(R.id.w_scrim, scrim ? View.VISIBLE : View.GONE);
    if (scrim) v.setImageViewResource(R.id.w_scrim, photo != 0 ? R.drawable.w_scrim_photo : R.drawable.w_scrim_dark);

    v.setTextViewText(R.id.w_lbl, "الصلاة القادمة");
    // d.next indexes NAMES directly, so it has to lie in 0..4.
    v.setTextViewText(R.id.w_name, d == null ? "—" : WidgetData.NAMES[d.next]);
    // Example: with d.nextAt 90 s ahead, the base is elapsedRealtime + 90 000 ms, so the
    // chronometer in count-down mode shows 01:30 and falls from there.
    if (d != null) {
      // العدّ التنازلي بساعة elapsedRealtime التي يقرأها Chronometer.
      v.setChronometer(R.id.w_chrono,
          SystemClock.elapsedRealtime() + (d.nextAt - System.currentTimeMillis()), null, true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) v.setChronometerCountDown(R.id.w_chrono, true);
    }
    // With no snapshot the chronometer is hidden rather than left showing a stale base.
    v.setViewVisibility(R.id.w_chrono, d == null ? View.GONE : View.VISIBLE);

    // The compact branch sets only the image, scrim, label, name and chronometer; city, date and
    // the five cells are filled in only for the full layout.
    if (!compact) {
      v.setTextViewText(R.id.w_city, d == null ? "" : d.city);
      v.setTextViewText(R.id.w_hijri, d == null ? "" : d.hijri);
      for (int i = 0; i < 5; i++) {
        v.setTextViewText(CELL_NAMES[i], WidgetData.NAMES[i]);
        // Every cell is given a background on every draw, the pill for the next prayer and w_none
        // for the rest, so the highlight from an earlier draw never stays behind.
        v.setTextViewText(CELL_TIMES[i], d == null ? "—" : WidgetData.clockShort(d.times[i]));
        v.setInt(CELLS[i], "setBackgroundResource",
            d != null && d.next == i ? R.drawable.w_pill_on : R.drawable.w_none);
      }
    }

    // Request code 0 and these flags match the other MainActivity PendingIntents.
    v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // updateAll applies the returned views to one widget id at a time.
    return v;
  }
}
