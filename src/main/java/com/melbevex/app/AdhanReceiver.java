/*
 * Dispatches alarm broadcasts by their action. An adhan fire starts the foreground playback
 * service, engages auto-silent and re-arms the next prayer. A dhikr fire posts a rotating reminder
 * notification and re-arms the next dhikr. A restore action hands off to AutoSilent. Each path
 * runs under a partial wake lock, and exceptions are written to the shared diagnostics preferences
 * instead of propagating.
 */
package com.melbevex.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Handles the adhan, dhikr and ringer-restore alarm broadcasts.
 * The adhan audio itself is played by AdhanService.
 */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hold a brief wake lock so the receiver always runs to completion.
        String action = intent.getAction() != null ? intent.getAction() : "";
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock wl = null;
        try {
            if (pm != null) {
                wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "melbevex:receiver");
                // The 15-second timeout lets the lock lapse on its own if handling stalls; that is
                // why the finally block releases only while isHeld() still reports true.
                wl.acquire(15000);
            }
            if (AdhanScheduler.ACTION_ADHAN.equals(action)) {
                handleAdhan(context, intent);
            } else if (AdhanScheduler.ACTION_DHIKR.equals(action)) {
                handleDhikr(context);
            } else if (AutoSilent.ACTION_RESTORE.equals(action)) {
                AutoSilent.restore(context);
            }
        } catch (Exception e) {
            // Never crash, but record the failure so the diagnostics screen can show it.
            AdhanScheduler.diag(context).edit().putString("lastError", "receiver: " + e.getMessage()).apply();
        } finally {
            if (wl != null && wl.isHeld()) {
                try { wl.release(); } catch (Exception ignored) {}
            }
        }
    }

    private void handleAdhan(Context context, Intent intent) {
        String payload = intent.getStringExtra("payload");
        Intent svc = new Intent(context, AdhanService.class);
        if (payload != null) svc.putExtra("payload", payload);
        try {
            // The payload JSON string from the alarm is forwarded unchanged, so the service sees
            // the same alarm entry the scheduler stored.
            androidx.core.content.ContextCompat.startForegroundService(context, svc);
            AdhanScheduler.diag(context).edit()
                    .putLong("lastFireAt", System.currentTimeMillis())
                    .putString("lastFireResult", "service_started").apply();
        } catch (Exception e) {
            // Recording the failure before the fallback keeps the diagnostics entry even if the
            // fallback notification itself throws.
            AdhanScheduler.diag(context).edit()
                    .putLong("lastFireAt", System.currentTimeMillis())
                    .putString("lastFireResult", "service_failed: " + e.getMessage()).apply();
            // Fallback: a plain notification so the event is never silently lost.
            postFallbackNotification(context, payload);
        }
        // Auto-silent and re-arming run whether or not the service started, so a failed start
        // never breaks the chain of daily alarms.
        AutoSilent.engage(context);
        // Chain to the next prayer.
        AdhanScheduler.armNextAdhan(context);
    }

    private void postFallbackNotification(Context context, String payload) {
        try {
            String name = "الصلاة";
            if (payload != null) {
                org.json.JSONObject obj = new org.json.JSONObject(payload);
                // optString falls back to the generic label when "name" is absent. Malformed JSON
                // throws instead, and the catch below then drops the whole fallback notification.
                name = obj.optString("name", "الصلاة");
            }
            // No full-screen intent here; a tappable heads-up notification is the fallback.
            ensureChannel(context, AdhanService.CH_FALLBACK, "تنبيهات الصلاة");

            android.app.PendingIntent open = android.app.PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context, AdhanService.CH_FALLBACK)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("حان الآن وقت " + name)
                    .setContentText("افتح التطبيق لتشغيل الأذان")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setAutoCancel(true)
                    .setContentIntent(open);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 7001 means a later fallback replaces an earlier one still on screen.
            if (nm != null) nm.notify(7001, b.build());
        } catch (Exception ignored) {}
    }

    /** Shows a dhikr notification, then re-arms the next one. */
    private void handleDhikr(Context context) {
        String entry = AdhanScheduler.nextDhikrText(context);
        if (entry == null) {
            long minute = System.currentTimeMillis() / 60000L;
            // The index is the wall-clock minute modulo the array length, so consecutive fires
            // usually show different entries; for example, minute 1000003 with five entries picks
            // index 3.
            String fallback = FALLBACK_DHIKR[(int) (minute % FALLBACK_DHIKR.length)];
            // The entry is given the same "title|text" shape that nextDhikrText returns, so the
            // split below handles both cases alike.
            entry = "ذكر|" + fallback;
            AdhanScheduler.diag(context).edit().putString("lastDhikrResult", "fallback_no_items").apply();
        } else {
            AdhanScheduler.diag(context).edit().putString("lastDhikrResult", "posted").apply();
        }
        AdhanScheduler.diag(context).edit().putLong("lastDhikrFireAt", System.currentTimeMillis()).apply();

        String title = "تذكير";
        int bar = entry.indexOf('|');
        // The entry is split only when the separator sits at index 1 to 11. For "ذكر|…" the bar is
        // at 3, giving that title. A leading bar or a longer prefix leaves the whole string as
        // text under the default title.
        if (bar > 0 && bar < 12) {
            title = entry.substring(0, bar);
            entry = entry.substring(bar + 1);
        }

        try {
            final String DHIKR_CH = "mz2_dhikr";
            ensureChannel(context, DHIKR_CH, "أذكار وتذكير");

            android.app.PendingIntent open = android.app.PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, DHIKR_CH)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(entry)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(entry))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(open);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 7002 means each reminder replaces the previous one instead of stacking.
            if (nm != null) nm.notify(7002, b.build());
        } catch (Exception ignored) {}

        // armDhikr re-reads the on flag, so switching reminders off ends the chain at this fire.
        AdhanScheduler.armDhikr(context);   // chain the next dhikr one interval later
    }

    // Hardcoded Duas used when no custom items are configured.
    private static final String[] FALLBACK_DHIKR = {
        "سُبْحَانَ اللهِ وَبِحَمْدِهِ",
        "سُبْحَانَ اللهِ وَالْحَمْدُ لِلهِ وَلَا إِلَهَ إِلَّا اللهُ وَاللهُ أَكْبَرُ",
        "أَسْتَغْفِرُ اللهَ الْعَظِيمَ وَأَتُوبُ إِلَيْهِ",
        "لَا إِلَهَ إِلَّا اللهُ وَحْدَهُ لَا شَرِيكَ لَهُ، لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ وَهُوَ عَلَى كُلِّ شَيْءٍ قَدِيرٌ",
        "اللَّهُمَّ صَلِّ وَسَلِّمْ عَلَى نَبِيِّنَا مُحَمَّدٍ"
    };

    /**
     * The channel is created only when missing. On API 26 and later, its importance cannot be
     * changed by the app once the channel exists, so later edits to the arguments do not reach
     * existing installs. Sound is cleared so the channel stays silent.
     */
    static void ensureChannel(Context context, String id, String name) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(id) == null) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel(id, name,
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
    }
}
