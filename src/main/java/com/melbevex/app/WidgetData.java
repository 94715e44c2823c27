package com.melbevex.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تخزين وحساب حالة الودجة: جدول الأيام محفوظ في SharedPreferences،
 * ويُحسب منه عند الرسم الصلاة التالية وأوقات يومها.
 */
public class WidgetData {
  static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
  static final String KEY = "widget_data";

  static void save(Context c, JSONObject obj) {
    AdhanScheduler.store(c).edit().putString(KEY, obj.toString()).apply();
  }

  static JSONObject load(Context c) {
    try {
      // A missing key gives "{}" and corrupt JSON gives an empty object, so callers never get
      // null.
      return new JSONObject(AdhanScheduler.store(c).getString(KEY, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * يحسب حالة الودجة للحظة الآن — مشتقة، لا مخزَّنة. الصلاة التالية = أول وقت
   * يفوق "الآن" في أول يوم يحوي مثل هذا الوقت؛ null إن لم يوجد.
   */
  static Info compute(Context c) {
    try {
      JSONObject obj = load(c);
      JSONArray days = obj.optJSONArray("days");
      if (days == null) return null;
      long now = System.currentTimeMillis();
      for (int i = 0; i < days.length(); i++) {
        JSONObject day = days.optJSONObject(i);
        JSONArray t = day == null ? null : day.optJSONArray("t");
        // Days with fewer than five entries are skipped. Entries are epoch millis in the same
        // order as NAMES.
        if (t == null || t.length() < 5) continue;
        for (int k = 0; k < 5; k++) {
          // A missing or non-numeric entry reads as 0, which is never later than now, so it is
          // passed over.
          long at = t.optLong(k, 0);
          // The comparison is strict: at exactly Maghrib's time the next prayer shown is Isha. If
          // every time has passed, compute returns null.
          if (at > now) {
            Info in = new Info();
            in.city = obj.optString("city", "");
            in.bg = obj.optString("bg", "green");
            in.scrim = obj.optBoolean("scrim", true);
            in.hijri = day.optString("h", "");
            // Copies all five times of that day, including ones already past.
            for (int j = 0; j < 5; j++) in.times[j] = t.optLong(j, 0);
            in.next = k;
            in.nextAt = at;
            return in;
          }
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  /** ساعة بلا ثوانٍ "4:27" بأرقام عربية، دون ص/م. */
  static String clockShort(long millis) {
    String h = new SimpleDateFormat("h:mm", Locale.US).format(new Date(millis));
    return MelbevexWidget.arDigits(h);
  }

  /** ساعة بلا ثوانٍ مع ص/م: "4:27 م". */
  static String clock(long millis) {
    Date d = new Date(millis);
    // Uses the 24-hour hour to choose the suffix. 00:30 gives "12:30 ص" and 12:05 gives "12:05 م".
    int h24 = Integer.parseInt(new SimpleDateFormat("H", Locale.US).format(d));
    String h = new SimpleDateFormat("h:mm", Locale.US).format(d);
    return MelbevexWidget.arDigits(h) + (h24 < 12 ? " ص" : " م");
  }

  static class Info {
    String city = "", hijri = "", bg = "green";
    boolean scrim = true;
    long[] times = new long[5];
    int next;      // 0-4
    long nextAt;   // وقت الصلاة التالية بالميلي ثانية
  }
}
