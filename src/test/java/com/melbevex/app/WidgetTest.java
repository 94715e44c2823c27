/*
 * Tests the home-screen widget through Robolectric's shadow AppWidgetManager, which places a
 * MelbevexWidget and returns the views it drew. day() builds the WidgetData JSON: city, background
 * key, and one day with a Hijri label and five epoch-millisecond times. The first test checks
 * texts, highlighted pill, background and countdown, then fires the tick alarm the widget set at
 * the next prayer and expects the redraw to move on one prayer. The second shrinks the widget to a
 * compact layout, then saves empty data and expects a placeholder with no countdown and no tick
 * alarm. StartTest also uses day().
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, drawn from WidgetData and moved on by the tick. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
  private final ShadowAppWidgetManager widgets = shadowOf(awm);

  /** Today's times with the third (Asr) at nextAt; Fajr at 4:27 yesterday, long past. */
  static JSONObject day(long nextAt, String city, String bg) throws Exception {
    // Yesterday at 4:27 is past whenever the test runs, and its fixed clock time lets pt0 be
    // checked as "٤:٢٧".
    long fajr = LocalDate.now().minusDays(1).atTime(4, 27).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    // Index 1 is two hours before nextAt, and indices 3 and 4 are two and four hours after it.
    // With nextAt ahead, index 2 is the first future time and becomes the highlighted next prayer.
    JSONArray t = new JSONArray().put(fajr).put(nextAt - 7_200_000).put(nextAt)
        .put(nextAt + 7_200_000).put(nextAt + 14_400_000);
    return new JSONObject().put("city", city).put("bg", bg)
        .put("days", new JSONArray().put(new JSONObject().put("h", "١ رجب ١٤٤٨").put("t", t)));
  }

  private String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  /**
   * Robolectric's drawable shadow keeps the resource id the drawable came from, so backgrounds
   * compare against R.drawable ids.
   */
  private int resOf(android.graphics.drawable.Drawable d) {
    return shadowOf(d).getCreatedFromResId();
  }

  @Test
  public void placedWidgetShowsTheNextPrayerTimesAndCountdownAndTheTickMovesItOn() throws Exception {
    // Only 300 ms ahead, so the test can sleep past it a few lines below.
    long nextAt = System.currentTimeMillis() + 300;
    WidgetData.save(app, day(nextAt, "مكة المكرمة", "kaaba"));
    int id = widgets.createWidget(MelbevexWidget.class, R.layout.widget_melbevex);
    View v = widgets.getViewFor(id);

    assertEquals("العصر", text(v, R.id.w_name));
    assertEquals("مكة المكرمة", text(v, R.id.w_city));
    assertEquals("١ رجب ١٤٤٨", text(v, R.id.w_hijri));
    assertEquals("الفجر", text(v, R.id.pn0));
    assertEquals("٤:٢٧", text(v, R.id.pt0));
    // Pill 2 is on because index 2 is next. Pill 3 must be off.
    assertEquals(R.drawable.w_pill_on, resOf(v.findViewById(R.id.pc2).getBackground()));
    assertEquals(R.drawable.w_none, resOf(v.findViewById(R.id.pc3).getBackground()));
    // The "kaaba" key selects a photo background together with the photo scrim.
    assertEquals(R.drawable.wbg_kaaba, resOf(((ImageView) v.findViewById(R.id.w_img)).getDrawable()));
    assertEquals(R.drawable.w_scrim_photo, resOf(((ImageView) v.findViewById(R.id.w_scrim)).getDrawable()));
    Chronometer chrono = v.findViewById(R.id.w_chrono);
    assertTrue(chrono.isCountDown());
    // A countdown base later than elapsedRealtime means the chronometer runs down toward the
    // prayer.
    assertTrue(chrono.getBase() > SystemClock.elapsedRealtime());

    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm tick = shadowOf(am).peekNextScheduledAlarm();
    // The tick is set for exactly the next prayer time, so the widget redraws when the highlight
    // must change.
    assertEquals(nextAt, tick.triggerAtTime);
    Thread.sleep(400);   // Asr's time passes
    // Sending the tick's PendingIntent queues a broadcast, and idling the main looper runs the
    // widget's receiver before the views are read again.
    tick.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    v = widgets.getViewFor(id);
    // With index 2 now past, index 3 is next, so the name and the highlighted pill both move one
    // step.
    assertEquals("المغرب", text(v, R.id.w_name));
    assertEquals(R.drawable.w_pill_on, resOf(v.findViewById(R.id.pc3).getBackground()));
  }

  @Test
  public void aSmallWidgetDrawsCompactAndWithoutDataNoPrayerOrCountdownIsShown() throws Exception {
    WidgetData.save(app, day(System.currentTimeMillis() + 3_600_000, "", "green"));
    int id = widgets.createWidget(MelbevexWidget.class, R.layout.widget_melbevex);
    Bundle small = new Bundle();
    // A minimum height of 60 gives the compact layout, which has no pt0 view at all.
    small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
    awm.updateAppWidgetOptions(id, small);
    // Redraws every placed widget so the new size options take effect.
    MelbevexWidget.updateAll(app);
    View v = widgets.getViewFor(id);
    assertNull(v.findViewById(R.id.pt0));
    assertEquals("العصر", text(v, R.id.w_name));
    // The "green" key draws no photo, unlike "kaaba".
    assertEquals(R.drawable.w_none, resOf(((ImageView) v.findViewById(R.id.w_img)).getDrawable()));

    // An object with no days leaves no next prayer, so the name falls back to a dash.
    WidgetData.save(app, new JSONObject());
    MelbevexWidget.updateAll(app);
    v = widgets.getViewFor(id);
    assertEquals("—", text(v, R.id.w_name));
    assertEquals(View.GONE, v.findViewById(R.id.w_chrono).getVisibility());
    // The tick alarm set by the earlier draw is gone once there is nothing to count down to.
    assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
  }
}
