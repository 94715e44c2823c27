/*
 * Checks that AdhanScheduler arms only the earliest alarm still in the future from a stored JSON
 * list, as an alarm clock. That alarm's JSON rides along as the "payload" extra. cancelAdhan must
 * remove the alarm and reset the diag value "nextAt" to 0. The second case arms, then replaces the
 * stored list with only past entries and expects re-arming to return 0 and leave nothing
 * scheduled. Each test saves alarms before calling armNextAdhan.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The earliest future alarm is armed, and cancelAdhan clears it. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow of this AlarmManager records what the scheduler sets, so tests can peek at it.
   */
  private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

  @Test
  public void armsTheEarliestFutureAlarmAndCancelClearsIt() throws Exception {
    long now = System.currentTimeMillis();
    // The list holds entries one minute past, two hours ahead, one hour ahead, and one with no
    // time at all, so the expected one-hour result proves past and timeless entries are skipped
    // and the minimum is chosen, not the first future entry.
    AdhanScheduler.saveAlarms(app, new JSONArray()
        .put(AdhanTest.alarm("الفجر", now - 60_000))
        .put(AdhanTest.alarm("العشاء", now + 7_200_000))
        .put(new JSONObject().put("name", "بلا وقت"))
        .put(AdhanTest.alarm("المغرب", now + 3_600_000)));

    assertEquals(now + 3_600_000, AdhanScheduler.armNextAdhan(app));
    assertEquals(now + 3_600_000, am.getNextAlarmClock().getTriggerTime());
    // The PendingIntent's saved intent carries the chosen alarm's JSON in its "payload" extra.
    String payload = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent()
        .getStringExtra("payload");
    assertEquals("المغرب", new JSONObject(payload).getString("name"));

    AdhanScheduler.cancelAdhan(app);
    assertNull(shadowOf(am).peekNextScheduledAlarm());
    // A default of -1 tells a missing key apart from the expected 0.
    assertEquals(0, AdhanScheduler.diag(app).getLong("nextAt", -1));
  }

  @Test
  public void withOnlyPastAlarmsLeftTheSlotIsCleared() throws Exception {
    long now = System.currentTimeMillis();
    AdhanScheduler.saveAlarms(app, new JSONArray().put(AdhanTest.alarm("العشاء", now + 3_600_000)));
    AdhanScheduler.armNextAdhan(app);
    // This overwrite is only one millisecond past, yet the alarm armed just before must be
    // removed.
    AdhanScheduler.saveAlarms(app, new JSONArray().put(AdhanTest.alarm("العشاء", now - 1)));
    assertEquals(0, AdhanScheduler.armNextAdhan(app));
    assertNull(shadowOf(am).peekNextScheduledAlarm());
  }
}
