/*
 * Stores an adhan alarm one hour ahead, dhikr settings with one phrase, the countdown flag and a
 * widget day, then starts the app's launcher activity. The test checks that startup alone re-arms
 * the adhan alarm clock, schedules a dhikr alarm and posts the countdown notification. The
 * activity class is taken from the package manager's launch intent rather than named in code, so
 * the test follows whatever the manifest marks as launcher.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens MainActivity, which re-arms what is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  @SuppressWarnings("unchecked")
  public void theLauncherOpensMainActivityWhichRearmsTheAdhanTheDhikrAndTheCountdown() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    long now = System.currentTimeMillis();
    AdhanScheduler.saveAlarms(app, new JSONArray().put(AdhanTest.alarm("المغرب", now + 3_600_000)));
    AdhanScheduler.saveDhikr(app, true, 30, new JSONArray().put("سبحان الله"));
    // The countdown switch is written directly into the scheduler's store under KEY_CD_ON, since
    // no other setter is used here.
    AdhanScheduler.store(app).edit().putBoolean(AdhanScheduler.KEY_CD_ON, true).apply();
    // Reuses the widget fixture, which puts the third time of the day at now.
    WidgetData.save(app, WidgetTest.day(now, "مكة", "green"));

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Class.forName returns Class<?>, so this cast is unchecked, hence the annotation on the
    // method.
    Class<? extends Activity> main =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    // setup() runs the activity through create, start and resume, so any re-arming done in those
    // steps has happened before the checks.
    Robolectric.buildActivity(main, launch).setup();

    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertEquals(now + 3_600_000, am.getNextAlarmClock().getTriggerTime());
    // The dhikr alarm is not the alarm clock, so it is found by its intent action among all
    // scheduled alarms.
    boolean dhikr = shadowOf(am).getScheduledAlarms().stream().anyMatch(a ->
        AdhanScheduler.ACTION_DHIKR.equals(shadowOf(a.operation).getSavedIntent().getAction()));
    assertEquals(true, dhikr);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(AdhanScheduler.NOTIF_ID_COUNT));
  }
}
