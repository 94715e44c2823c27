/*
 * Tests the dhikr reminder chain in AdhanScheduler. saveDhikr stores an on flag, an interval in
 * minutes and the items; armDhikr schedules one alarm; each firing posts notification 7002 with
 * the next item and arms again. fire sends whatever alarm comes next and reads that notification
 * back, so each call moves the chain on by one item.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The dhikr reminder chain. */
@RunWith(RobolectricTestRunner.class)
public class DhikrTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

  /** Fires the armed dhikr alarm and returns the posted reminder's title and text. */
  private String[] fire() throws Exception {
    // getNextScheduledAlarm removes the alarm from the shadow's list, so the next fire finds the
    // alarm armed while this one was handled.
    shadowOf(am).getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(7002);
    return new String[] {n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)};
  }

  @Test
  public void theChainPostsEachItemInTurnAndRearmsAtTheFlooredInterval() throws Exception {
    // A 5-minute interval is armed 15 minutes ahead, so 15 minutes is the floor for short
    // intervals. An item written as "title|text" is split into a title and a text, while a plain
    // item gets the generic title تذكير.
    AdhanScheduler.saveDhikr(app, true, 5, new JSONArray().put("الصباح|سبحان الله").put("الحمد لله"));
    assertEquals(2, AdhanScheduler.storedDhikrCount(app));
    long before = System.currentTimeMillis();
    long at = AdhanScheduler.armDhikr(app);
    assertTrue(at >= before + 15 * 60_000L && at <= System.currentTimeMillis() + 15 * 60_000L);

    assertEquals("الصباح|سبحان الله", String.join("|", fire()));
    assertEquals("تذكير|الحمد لله", String.join("|", fire()));
    // The third firing wraps around to the first item.
    assertEquals("الصباح", fire()[0]);
    assertTrue(shadowOf(am).peekNextScheduledAlarm().triggerAtTime >= before + 15 * 60_000L);
  }

  @Test
  public void aTitleSplitsOnlyOnAnEarlyBarAndNoItemsGiveAFallbackDua() throws Exception {
    // A bar at the very start is not split, and neither is one that follows a long title; both
    // items keep their whole text under the title تذكير.
    AdhanScheduler.saveDhikr(app, true, 60, new JSONArray().put("|بلا عنوان").put("عنوان طويل جداً|نص"));
    AdhanScheduler.armDhikr(app);
    assertEquals("تذكير||بلا عنوان", String.join("|", fire()));
    assertEquals("تذكير|عنوان طويل جداً|نص", String.join("|", fire()));

    // Saving an empty list while the chain is armed makes the next firing use the title ذكر and
    // one of the built-in supplications checked below.
    AdhanScheduler.saveDhikr(app, true, 60, new JSONArray());
    String[] fallback = fire();
    assertEquals("ذكر", fallback[0]);
    assertTrue(fallback[1].startsWith("سُبْحَانَ") || fallback[1].startsWith("أَسْتَغْفِرُ")
        || fallback[1].startsWith("لَا إِلَهَ") || fallback[1].startsWith("اللَّهُمَّ"));
  }

  @Test
  public void theTestReminderFiresWithinAMinuteAndRemindersOffEndTheChain() throws Exception {
    // Reminders are off with a 60-minute interval. The test reminder still fires 60 s later and
    // posts the item, and no alarm follows it because the chain is off.
    AdhanScheduler.saveDhikr(app, false, 60, new JSONArray().put("سبحان الله"));
    long before = System.currentTimeMillis();
    AdhanScheduler.armDhikrTest(app);
    ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
    assertTrue(a.triggerAtTime >= before + 60_000 && a.triggerAtTime <= System.currentTimeMillis() + 60_000);
    assertEquals("تذكير|سبحان الله", String.join("|", fire()));
    assertNull(shadowOf(am).peekNextScheduledAlarm());
  }
}
