package com.melbevex.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

/**
 * الصامت التلقائي عند الأذان: يحفظ وضع الرنين ويُسكت الهاتف، ثم يعيده بعد المدة المحددة
 * عبر منبّه RESTORE_RINGER إلى AdhanReceiver.
 */
public class AutoSilent {

    static final String KEY_SILENT_ON = "silent_on";
    static final String KEY_SILENT_MIN = "silent_min";
    // وضع الرنين المحفوظ؛ وجوده يعني أن الصامت مُفعّل الآن.
    static final String KEY_SILENT_PREV = "silent_prev";
    static final String ACTION_RESTORE = "com.melbevex.app.RESTORE_RINGER";
    static final int RC_RESTORE = 3001;

    static void engage(Context c) {
        try {
            SharedPreferences sp = AdhanScheduler.store(c);
            // Off until the user enables it, like the countdown and dhikr settings.
            if (!sp.getBoolean(KEY_SILENT_ON, false)) return;
            AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (audio == null || am == null) return;
            // Already engaged (a reminder, then the adhan): the first remembered mode stays, so
            // the ringer never comes back silent.
            if (!sp.contains(KEY_SILENT_PREV)) {
                sp.edit().putInt(KEY_SILENT_PREV, audio.getRingerMode()).apply();
            }
            // Silent needs do-not-disturb access from API 24; without it the phone vibrates.
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean dnd = Build.VERSION.SDK_INT < 24 || (nm != null && nm.isNotificationPolicyAccessGranted());
            audio.setRingerMode(dnd ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE);
            long at = System.currentTimeMillis() + sp.getInt(KEY_SILENT_MIN, 20) * 60_000L;
            PendingIntent pi = AdhanScheduler.firePi(c, RC_RESTORE, ACTION_RESTORE, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            AdhanScheduler.diag(c).edit().putString("lastError", "silent: " + e.getMessage()).apply();
        }
    }

    /** يعيد وضع الرنين المحفوظ ثم ينساه؛ بلا وضع محفوظ لا يفعل شيئاً. */
    static void restore(Context c) {
        SharedPreferences sp = AdhanScheduler.store(c);
        if (!sp.contains(KEY_SILENT_PREV)) return;
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) audio.setRingerMode(sp.getInt(KEY_SILENT_PREV, AudioManager.RINGER_MODE_NORMAL));
        sp.edit().remove(KEY_SILENT_PREV).apply();
    }
}
