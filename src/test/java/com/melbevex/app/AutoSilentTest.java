/*
 * Robolectric tests of AutoSilent through the real alarm path. Firing the adhan PendingIntent
 * should lower the ringer and arm a restore alarm, and firing that alarm should bring back the
 * saved mode. restoreAlarm finds the restore alarm among all scheduled alarms by its action, since
 * other alarms may be scheduled alongside it.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Auto-silent at each adhan, and the ringer given back. */
@RunWith(RobolectricTestRunner.class)
public class AutoSilentTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

  private ShadowAlarmManager.ScheduledAlarm restoreAlarm() {
    // Returns null when no restore alarm is scheduled, which the second test relies on.
    return shadowOf(am).getScheduledAlarms().stream().filter(a ->
        AutoSilent.ACTION_RESTORE.equals(shadowOf(a.operation).getSavedIntent().getAction()))
        .findFirst().orElse(null);
  }

  @Test
  public void theAdhanAlarmSilencesTheRingerAndTheRestoreAlarmGivesItBack() throws Exception {
    AdhanScheduler.store(app).edit().putBoolean(AutoSilent.KEY_SILENT_ON, true)
        .putInt(AutoSilent.KEY_SILENT_MIN, 25).apply();
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    long before = System.currentTimeMillis();
    AdhanScheduler.firePi(app, AdhanScheduler.RC_ADHAN, AdhanScheduler.ACTION_ADHAN,
        AdhanTest.alarm("الظهر", before)).send();
    shadowOf(Looper.getMainLooper()).idle();

    // Without do-not-disturb access the phone vibrates instead.
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    ShadowAlarmManager.ScheduledAlarm restore = restoreAlarm();
    // The trigger is checked between "before" and "now" plus 25 minutes, because engage reads the
    // clock at some moment between the two.
    assertTrue(restore.triggerAtTime >= before + 25 * 60_000L
        && restore.triggerAtTime <= System.currentTimeMillis() + 25 * 60_000L);
    restore.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
  }

  @Test
  public void offLeavesTheRingerAloneAndASecondEngageKeepsTheFirstMode() {
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // Auto-silent is off by default, so engage must leave the ringer as it is and arm no restore
    // alarm.
    AutoSilent.engage(app);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertEquals(null, restoreAlarm());

    AdhanScheduler.store(app).edit().putBoolean(AutoSilent.KEY_SILENT_ON, true).apply();
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .setNotificationPolicyAccessGranted(true);
    AutoSilent.engage(app);
    assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    AutoSilent.engage(app);
    AutoSilent.restore(app);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
  }
}
