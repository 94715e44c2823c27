/*
 * Tests the ongoing countdown notification that AdhanScheduler.updateCountdownNotif builds from
 * the saved WidgetData. It appears only when KEY_CD_ON is set and shows the next prayer with a
 * chronometer counting down to its time. After a swipe it stays hidden until that prayer has
 * passed. WidgetTest.day supplies a saved day whose next prayer falls at the given time.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** The live countdown notification and its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Test
  public void showsTheNextPrayerCountingDownAndASwipeHidesItUntilTheNextPrayer() throws Exception {
    long nextAt = System.currentTimeMillis() + 300;
    AdhanScheduler.store(app).edit().putBoolean(AdhanScheduler.KEY_CD_ON, true).apply();
    WidgetData.save(app, WidgetTest.day(nextAt, "مكة", "green"));
    AdhanScheduler.saveAlarms(app, new JSONArray());
    AdhanScheduler.armNextAdhan(app);

    Notification n = shadowOf(nm).getNotification(AdhanScheduler.NOTIF_ID_COUNT);
    // The title is the prayer name plus WidgetData.clock of its time, and "when" equals nextAt so
    // the chronometer counts down to it.
    assertEquals("الصلاة القادمة: العصر " + WidgetData.clock(nextAt), n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertEquals(nextAt, n.when);

    // The user swipes it away: the system removes it and sends its delete intent.
    nm.cancel(AdhanScheduler.NOTIF_ID_COUNT);
    // The notification is cancelled and its delete intent sent, which is what the system does on a
    // swipe; the update that follows must not post it again.
    n.deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    AdhanScheduler.updateCountdownNotif(app);
    assertNull(shadowOf(nm).getNotification(AdhanScheduler.NOTIF_ID_COUNT));

    // Waiting 400 ms passes nextAt, which was 300 ms ahead, so Maghrib becomes next and the
    // dismissal no longer hides the notification.
    Thread.sleep(400);   // Asr passes; Maghrib is next
    AdhanScheduler.updateCountdownNotif(app);
    n = shadowOf(nm).getNotification(AdhanScheduler.NOTIF_ID_COUNT);
    assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("الصلاة القادمة: المغرب "));
  }

  @Test
  public void itStaysOffUntilTheUserTurnsItOn() throws Exception {
    // KEY_CD_ON is never set here, so no notification is posted even though a day is saved.
    WidgetData.save(app, WidgetTest.day(System.currentTimeMillis() + 3_600_000, "مكة", "green"));
    AdhanScheduler.updateCountdownNotif(app);
    assertNull(shadowOf(nm).getNotification(AdhanScheduler.NOTIF_ID_COUNT));
  }
}
