package com.melbevex.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the computed prayer alarms and arms a single precise AlarmManager slot for
 * the next adhan. After each adhan fires, AdhanReceiver re-arms the following one.
 */
public class AdhanScheduler {

    /**
     * Settings and alarms live here, while diagnostics go to a separate file.
     */
    static final String PREFS = "mz_store";
    static final String PREFS_DIAG = "mz_diag";
    static final String KEY_ALARMS = "alarms";
    // Persistent count-down notification (shows the next prayer + live count-down).
    static final String KEY_CD_ON = "cd_on";
    /**
     * Notification ids 7001, 7002 and 7004 must stay distinct or the notifications replace each
     * other.
     */
    static final int NOTIF_ID_COUNT = 7004;
    /**
     * Distinct request codes keep the adhan and dhikr PendingIntents from overwriting each other.
     */
    static final int RC_ADHAN = 1001;
    static final String ACTION_ADHAN = "com.melbevex.app.ADHAN_FIRE";
    static final String ACTION_DHIKR = "com.melbevex.app.DHIKR_FIRE";
    static final int RC_DHIKR = 2001;
    static final String KEY_DHIKR_ON = "dhikr_on";
    static final String KEY_DHIKR_INTERVAL = "dhikr_interval";
    static final String KEY_DHIKR_ITEMS = "dhikr_items";
    static final String KEY_DHIKR_IDX = "dhikr_idx";

    static SharedPreferences store(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static SharedPreferences diag(Context c) {
        return c.getSharedPreferences(PREFS_DIAG, Context.MODE_PRIVATE);
    }

    /** Persist the full list of alarms; each entry carries its time in "at" (epoch ms). */
    static void saveAlarms(Context c, JSONArray alarms) {
        store(c).edit().putString(KEY_ALARMS, alarms.toString()).apply();
        diag(c).edit()
                .putLong("lastScheduleAt", System.currentTimeMillis())
                .putInt("alarmCount", alarms.length()).apply();
    }

    /**
     * Unreadable JSON yields an empty list, and non-object entries are skipped.
     */
    static List<JSONObject> loadAlarms(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(store(c).getString(KEY_ALARMS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Earliest alarm still in the future, or null. */
    static JSONObject nextAlarm(Context c) {
        long now = System.currentTimeMillis();
        JSONObject best = null;
        for (JSONObject a : loadAlarms(c)) {
            long at = a.optLong("at", 0);
            // Entries without "at" read as 0 and are never chosen. On equal times the first entry
            // wins.
            if (at > now && (best == null || at < best.optLong("at", Long.MAX_VALUE))) {
                best = a;
            }
        }
        return best;
    }

    static PendingIntent firePi(Context c, int requestCode, String action, JSONObject alarm) {
        Intent intent = new Intent(c, AdhanReceiver.class);
        intent.setAction(action);
        if (alarm != null) intent.putExtra("payload", alarm.toString());
        // The same request code and action return the same PendingIntent, and FLAG_UPDATE_CURRENT
        // swaps in the new payload.
        return PendingIntent.getBroadcast(c, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms (or re-arms) the single next-adhan alarm. Called after each adhan. */
    static long armNextAdhan(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        JSONObject next = nextAlarm(c);
        // One stable PendingIntent slot: re-arming replaces any previous one.
        PendingIntent pi = firePi(c, RC_ADHAN, ACTION_ADHAN, next);
        // With no future alarm left, the slot is cleared and nextAt is set to 0. Cancelling
        // matches by action and request code, not extras.
        if (next == null) {
            am.cancel(pi);
            diag(c).edit().putLong("nextAt", 0).apply();
            updateCountdownNotif(c);
            MelbevexWidget.updateAll(c);
            return 0;
        }
        long at = next.optLong("at", 0);
        // Preferred: alarm-clock schedule.
        try {
            Intent nudge = new Intent(c, MainActivity.class);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 is shared with the other MainActivity PendingIntents here, so they
            // resolve to one PendingIntent.
            PendingIntent showPi = PendingIntent.getActivity(c, 0, nudge, piFlags);
            // Any exception, not only a rejection, drops to the exact-alarm fallback.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showPi), pi);
        } catch (Exception e) {
            // Fallback if the alarm-clock call is rejected: best exact alternative.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
                }
            } catch (Exception e2) {
                diag(c).edit().putString("lastError", "arm: " + e2.getMessage()).apply();
                // On failure, nextAt, the countdown and the widget keep their previous state.
                return 0;
            }
        }
        diag(c).edit().putLong("nextAt", at).apply();
        updateCountdownNotif(c);   // keep the always-visible countdown in sync
        MelbevexWidget.updateAll(c);  // and the home-screen widget
        return at;
    }

    static void cancelAdhan(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // A null payload still cancels the armed slot, because extras do not count in
            // PendingIntent matching.
            am.cancel(firePi(c, RC_ADHAN, ACTION_ADHAN, null));
        }
        diag(c).edit().putLong("nextAt", 0).apply();
        updateCountdownNotif(c);
        MelbevexWidget.updateAll(c);
    }

    /**
     * Posts an ongoing notification showing the upcoming prayer with a live system
     * count-down, plus the full day's schedule. Swiping it away hides it until the
     * next prayer becomes due.
     */
    static void updateCountdownNotif(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The countdown is off until the user enables it.
            boolean on = store(c).getBoolean(KEY_CD_ON, false);
            WidgetData.Info d = on ? WidgetData.compute(c) : null;
            if (!on || d == null) {
                nm.cancel(NOTIF_ID_COUNT);
                return;
            }
            // Swiped away this prayer? Stay hidden until a new prayer becomes next.
            if (store(c).getLong("cd_dismissed_for", 0) == d.nextAt) return;

            final String COUNT_CH = "mz3_count";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Use a silent channel and delete the old one.
                if (nm.getNotificationChannel("mz2_count") != null) nm.deleteNotificationChannel("mz2_count");
                if (nm.getNotificationChannel(COUNT_CH) == null) {
                    android.app.NotificationChannel ch =
                            new android.app.NotificationChannel(COUNT_CH, "مواقيت الصلاة", NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setSound(null, null);
                    ch.enableVibration(false);
                    ch.setShowBadge(false);
                    ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(ch);
                }
            }

            StringBuilder all = new StringBuilder();
            // Assumes WidgetData supplies exactly five names and times.
            for (int i = 0; i < 5; i++) {
                if (i > 0) all.append("   ");
                all.append(WidgetData.NAMES[i]).append(' ').append(WidgetData.clockShort(d.times[i]));
            }

            String title = "الصلاة القادمة: " + WidgetData.NAMES[d.next] + " " + WidgetData.clock(d.nextAt);
            PendingIntent open = PendingIntent.getActivity(c, 0,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Swiping the card notifies WidgetTickReceiver, which hides it until the next prayer.
            Intent disIntent = new Intent(c, WidgetTickReceiver.class);
            disIntent.setAction("com.melbevex.app.CD_DISMISS");
            disIntent.putExtra("nextAt", d.nextAt);
            // Request code 7102 keeps this broadcast apart from the alarm slots.
            PendingIntent deletePi = PendingIntent.getBroadcast(c, 7102, disIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(c, COUNT_CH)
                    .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                    .setContentTitle(title)
                    .setContentText(d.hijri.isEmpty() ? all.toString() : d.hijri)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(
                            (d.hijri.isEmpty() ? "" : d.hijri + "\n") + all))
                    .setWhen(d.nextAt)
                    .setShowWhen(true)
                    // Live OS-rendered count-down to the next prayer.
                    .setUsesChronometer(true)
                    .setOngoing(true)
                    .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    // A purely passive status readout: it never plays a sound itself.
                    .setSilent(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(open)
                    .setDeleteIntent(deletePi);
            // Countdown mode exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                b.setChronometerCountDown(true);
            }
            nm.notify(NOTIF_ID_COUNT, b.build());
        } catch (Exception ignored) {}
    }

    // MARK: - Dhikr reminders

    /** Persists dhikr reminder settings. items entries: dhikr strings, optionally "title|text". */
    static void saveDhikr(Context c, boolean on, int intervalMinutes, JSONArray items) {
        // The interval is floored at 15 minutes, so 5 is stored as 15.
        store(c).edit()
                .putBoolean(KEY_DHIKR_ON, on)
                .putInt(KEY_DHIKR_INTERVAL, Math.max(15, intervalMinutes))
                .putString(KEY_DHIKR_ITEMS, items != null ? items.toString() : "[]")
                .apply();
    }

    /** Arms (or cancels) the single next-dhikr alarm {interval} from now. */
    static long armDhikr(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        boolean on = store(c).getBoolean(KEY_DHIKR_ON, false);
        // Shares its slot with armDhikrTest, so each replaces the other's pending alarm.
        PendingIntent pi = firePi(c, RC_DHIKR, ACTION_DHIKR, null);
        if (!on) {
            am.cancel(pi);
            return 0;
        }
        // The int minutes are widened to long before multiplying, so there is no overflow. For
        // example, 90 gives 5,400,000 ms.
        long at = System.currentTimeMillis() + store(c).getInt(KEY_DHIKR_INTERVAL, 60) * 60L * 1000L;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            diag(c).edit().putString("lastError", "dhikr: " + e.getMessage()).apply();
            return 0;
        }
        return at;
    }

    /**
     * Returns 0 for missing or unreadable items.
     */
    static int storedDhikrCount(Context c) {
        try { return new JSONArray(store(c).getString(KEY_DHIKR_ITEMS, "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    /** Arms one dhikr reminder one minute from now so the user can verify it fires. */
    static void armDhikrTest(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = firePi(c, RC_DHIKR, ACTION_DHIKR, null);
        // Uses the same slot as the regular chain. When this fires, handleDhikr re-arms through
        // armDhikr, which cancels if reminders are off.
        long at = System.currentTimeMillis() + 60_000;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            diag(c).edit().putString("lastError", "dhikrTest: " + e.getMessage()).apply();
        }
    }

    /** Returns the next dhikr as "title|text" (rotating), or null if none configured. */
    static String nextDhikrText(Context c) {
        try {
            JSONArray items = new JSONArray(store(c).getString(KEY_DHIKR_ITEMS, "[]"));
            if (items.length() == 0) return null;
            // The stored counter only grows, and the modulo wraps it. With 3 items and a stored 7
            // the index is 1 and 2 is saved. A shortened list simply wraps.
            int idx = store(c).getInt(KEY_DHIKR_IDX, 0) % items.length();
            store(c).edit().putInt(KEY_DHIKR_IDX, idx + 1).apply();
            return items.optString(idx, null);
        } catch (Exception e) { return null; }
    }
}
