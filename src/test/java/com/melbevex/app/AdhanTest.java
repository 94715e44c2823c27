/*
 * Robolectric tests of the adhan path. An alarm armed by AdhanScheduler starts AdhanService, which
 * posts a foreground notification, plays the bundled adhan, opens AdhanActivity and arms the next
 * prayer. A pre-prayer reminder instead speaks the prayer name and closes itself. Stop requests
 * from the notification, the screen's button or a volume key end playback and close the screen.
 * setUp records each MediaPlayer shadow in the order it is created, so players.get(0) is the first
 * player the service made. passSeconds and alarm are also used by the other test classes.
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
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** The adhan alarm, the pre-prayer reminder and stopping. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
  private Application app;
  /**
   * The create listener fills this list; a reminder test checks that it stays empty.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowChoreographer.setPaused(true);
    // A file descriptor's source is named by its offset in the apk, so the bundled file is known.
    DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
    // Every data source reports a 180 000 ms duration and no preparation delay, so players can
    // prepare and start without real media.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  /** Moves the main looper's clock a second at a time, so timers posted on the way run too. */
  static void passSeconds(int seconds) {
    // For example, passSeconds(12) runs twelve separate one-second idles on the paused main
    // looper.
    for (int s = 0; s < seconds; s++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static JSONObject alarm(String name, long at) throws Exception {
    // Builds the JSON payload that the alarms and AdhanService read: a prayer name and an epoch
    // "at" time. Tests add "pre" and "min" to make a reminder.
    return new JSONObject().put("name", name).put("at", at);
  }

  private AdhanService startService(Intent intent) {
    // startCommand(0, 1) delivers the intent with startId 1; later direct onStartCommand calls use
    // 2 or 3 for each new delivery.
    return Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1).get();
  }

  private static Intent payload(JSONObject o) {
    return new Intent(RuntimeEnvironment.getApplication(), AdhanService.class).putExtra("payload", o.toString());
  }

  @Test
  public void adhanAlarmPlaysTheAdhanShowsTheScreenAndArmsTheNextPrayer() throws Exception {
    long now = System.currentTimeMillis();
    // Two prayers are saved: Dhuhr 150 ms ahead and Asr one hour ahead. Dhuhr is armed first, and
    // once it has fired the next alarm-clock trigger must be Asr's time.
    AdhanScheduler.saveAlarms(app, new JSONArray()
        .put(alarm("الظهر", now + 150)).put(alarm("العصر", now + 3_600_000)));
    AdhanScheduler.armNextAdhan(app);
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm armed = shadowOf(am).peekNextScheduledAlarm();
    // Sleeping past the 150 ms means Dhuhr's time has passed when the alarm is sent, so the next
    // arming picks Asr.
    Thread.sleep(200);   // the prayer's time comes

    // Sending the captured PendingIntent delivers its broadcast, and idle runs the receiver on the
    // main looper so that it starts the service.
    armed.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    Intent svc = shadowOf(app).getNextStartedService();
    assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
    AdhanService service = startService(svc);
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("حان الآن وقت الظهر", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("إيقاف الأذان", n.actions[0].title.toString());
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    int raw = app.getResources().getIdentifier("azan_mulla", "raw", app.getPackageName());
    // The raw resource's descriptor is turned into a data source the same way, so equality shows
    // that the player was given azan_mulla and no other file.
    try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(raw)) {
      assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
          players.get(0).getDataSource());
    }
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("الظهر", screen.getStringExtra("name"));
    // The next adhan is armed as an alarm clock, and its trigger time is Asr's.
    assertEquals(now + 3_600_000, am.getNextAlarmClock().getTriggerTime());
  }

  @Test
  public void aRepeatOfTheSamePrayerWithinTwoMinutesIsIgnored() throws Exception {
    // An "at" of 0 lies in the past, yet the service still plays. Reading the first started
    // activity here clears it, so the later null check sees only what the repeated payload would
    // have started.
    AdhanService service = startService(payload(alarm("المغرب", 0)));
    shadowOf(app).getNextStartedActivity();
    service.onStartCommand(payload(alarm("المغرب", 0)), 0, 2);
    assertEquals(1, players.size());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void preReminderPostsItsNoticeOpensTheScreenSpeaksAndClosesItself() throws Exception {
    // Arabic is made available to the text-to-speech shadow so the service can speak the prayer
    // name.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    AdhanService service = startService(payload(alarm("العصر", 0).put("pre", true).put("min", 10)));
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("العصر", n.extras.getString(Notification.EXTRA_TITLE));
    // The "min" value of 10 appears in the text, and the reminder's only action closes it rather
    // than stopping an adhan.
    assertEquals("تبقّى 10 دقيقة على الأذان", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("إغلاق", n.actions[0].title.toString());
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertTrue(screen.getBooleanExtra("pre", false));
    assertEquals(10, screen.getIntExtra("min", 0));
    AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class, screen).setup().get();
    List<String> texts = AdhanActivityTest.texts(a.getWindow().getDecorView());
    assertTrue(texts.contains("تبقّى 10 دقيقة على الأذان"));
    assertTrue(texts.contains("تم ✓"));
    // A reminder creates no media player at all.
    assertTrue(players.isEmpty());

    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Robolectric does not initialise TextToSpeech by itself, so onInit with SUCCESS is called
    // here to let the service speak.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    passSeconds(1);
    assertEquals("العصر", shadowOf(tts).getLastSpokenText());
    // After 41 s in all, the reminder service has stopped itself and its screen is finishing.
    passSeconds(40);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(a.isFinishing());
  }

  @Test
  public void closingTheReminderBeforeTheVoiceRetryLeavesNothingToFireLater() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    AdhanService service = startService(payload(alarm("الفجر", 0).put("pre", true)));
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The stop arrives before the voice retry is due. Counting broadcasts now and again one second
    // later shows that no broadcast is sent after the close.
    service.onStartCommand(new Intent(app, AdhanService.class).setAction(AdhanService.ACTION_STOP), 0, 2);
    int done = shadowOf(app).getBroadcastIntents().size();
    passSeconds(1);   // the voice retry would have run 0.9 s after the voices were looked up
    assertEquals(done, shadowOf(app).getBroadcastIntents().size());
  }

  @Test
  public void theNotificationsStopActionEndsTheAdhanAndClosesTheScreen() throws Exception {
    AdhanService service = startService(payload(alarm("العشاء", 0)));
    AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class, shadowOf(app).getNextStartedActivity())
        .setup().get();
    // The notification's first action is sent as a tap would send it; it starts the service with
    // ACTION_STOP, which the test then delivers directly.
    shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(AdhanService.ACTION_STOP, stop.getAction());
    service.onStartCommand(stop, 0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    // END shows the player was released. Together with the service stopping itself, the screen
    // finishing and notification 6001 being gone, this checks that one stop ends playback, the
    // service and the screen.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(a.isFinishing());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNull(shadowOf(nm).getNotification(6001));
  }

  @Test
  public void theScreensButtonAndAVolumeKeyEachSendStopAndClose() {
    // A key value of 0 marks the button pass; any other value is sent as a key press. Each pass
    // builds a fresh activity and expects exactly one ACTION_STOP start.
    for (int key : new int[] {0, KeyEvent.KEYCODE_VOLUME_DOWN}) {
      ActivityController<AdhanActivity> c = Robolectric.buildActivity(AdhanActivity.class,
          new Intent(app, AdhanActivity.class).putExtra("name", "الفجر")).setup();
      if (key == 0) {
        for (TextView t : AdhanActivityTest.textViews(c.get().getWindow().getDecorView())) {
          if (t.getText().toString().equals("إيقاف الأذان")) t.performClick();
        }
      } else {
        // onKeyDown must return true, meaning the activity consumed the volume key.
        assertTrue(c.get().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
      }
      assertEquals(AdhanService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
      assertTrue(c.get().isFinishing());
    }
  }
}
