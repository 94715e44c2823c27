/*
 * Robolectric tests of QuranAudioService. ACTION_PLAY with a url, a title and a surah starts a
 * MediaPlayer in the foreground; other actions pause, resume, change speed or stop it. The
 * notification's stop button broadcasts ACTION_STOP, which MainActivity's receiver turns into an
 * ACTION_STOP_SERVICE start. The end of a track broadcasts ACTION_NEXT within the package, while a
 * player error broadcasts ACTION_STOP and stops the service. SpeedPlayer keeps its playback params
 * so that the speed limit can be seen.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Background Quran recitation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuranAudioServiceTest.SpeedPlayer.class)
public class QuranAudioServiceTest {
  /** Robolectric's player keeps no playback speed; this one keeps what it is given, as Android's does. */
  @Implements(MediaPlayer.class)
  public static class SpeedPlayer extends ShadowMediaPlayer {
    /**
     * Starts from default params, and each set replaces them whole, so getSpeed reports the last
     * speed stored.
     */
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
      return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams p) {
      params = p;
    }
  }

  private static final String URL = "http://localhost/quran/001.mp3";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() {
    // Gives the URL a 60 000 ms duration and no preparation delay, so the player can prepare at
    // once.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  private QuranAudioService play() {
    Intent i = new Intent(app, QuranAudioService.class).setAction(QuranAudioService.ACTION_PLAY)
        .putExtra("url", URL).putExtra("title", "سورة الفاتحة").putExtra("surah", 1);
    QuranAudioService s = Robolectric.buildService(QuranAudioService.class, i).create().startCommand(0, 1).get();
    // Idle runs the queued main-looper work, so preparing and starting are done by the time play
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
    return s;
  }

  private void send(QuranAudioService s, Intent i) {
    // setClass aims a bare action intent at the service, and startId 2 marks it as a later
    // delivery.
    s.onStartCommand(i.setClass(app, QuranAudioService.class), 0, 2);
  }

  @Test
  public void playsInTheForegroundPausesResumesChangesSpeedAndTheStopButtonEndsIt() throws Exception {
    // MainActivity has to be running so that its receiver turns the notification's stop broadcast
    // into ACTION_STOP_SERVICE.
    Robolectric.buildActivity(MainActivity.class).setup();
    QuranAudioService s = play();
    MediaPlayer mp = players.get(0);
    assertTrue(mp.isPlaying());
    assertTrue(QuranAudioService.isPlaying());
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("سورة الفاتحة — شغالة في الخلفية", n.extras.getString(Notification.EXTRA_TEXT));

    send(s, new Intent(QuranAudioService.ACTION_PAUSE));
    assertFalse(mp.isPlaying());
    assertFalse(QuranAudioService.isPlaying());
    send(s, new Intent(QuranAudioService.ACTION_RESUME));
    assertTrue(mp.isPlaying());
    assertTrue(QuranAudioService.isPlaying());
    // A speed of 5 is requested and 3.5 is what the player keeps, so the service caps the speed at
    // 3.5.
    send(s, new Intent(QuranAudioService.ACTION_SPEED).putExtra("speed", 5f));
    assertEquals(3.5f, mp.getPlaybackParams().getSpeed(), 0f);

    // The first notification action broadcasts ACTION_STOP. After idle, MainActivity's receiver
    // has started the service with ACTION_STOP_SERVICE, which is then delivered directly.
    n.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(QuranAudioService.ACTION_STOP_SERVICE, stop.getAction());
    s.onStartCommand(stop, 0, 3);
    assertTrue(shadowOf(s).isStoppedBySelf());
    // END shows the player was released, not just paused.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    assertFalse(QuranAudioService.isPlaying());
  }

  @Test
  public void theEndOfATrackAsksForTheNextAndAnErrorStops() {
    QuranAudioService s = play();
    shadowOf(players.get(0)).invokeCompletionListener();
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The last broadcast is the one checked, and its package must be this app's, which keeps the
    // intent inside the app.
    assertEquals(QuranAudioService.ACTION_NEXT, sent.get(sent.size() - 1).getAction());
    assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());

    // A second play creates players.get(1); an error on that player must broadcast ACTION_STOP,
    // stop the service and clear isPlaying.
    s = play();
    shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    sent = shadowOf(app).getBroadcastIntents();
    assertEquals(QuranAudioService.ACTION_STOP, sent.get(sent.size() - 1).getAction());
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertFalse(QuranAudioService.isPlaying());
  }
}
