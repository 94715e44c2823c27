/*
 * Plays a remote recitation URL in a foreground service that is driven only by start intents, with
 * each action string choosing a branch in onStartCommand to play, pause, resume, change speed or
 * shut down. A play intent updates the title, surah and reciter fields and posts the ongoing
 * notification, then playUrl releases any earlier player and prepares a new one asynchronously
 * while holding a Wi-Fi lock and audio focus. The static playing flag is shared by onStartCommand,
 * the prepared listener and the focus listener, so a pause that arrives while buffering stops the
 * prepared player from starting. Completion and errors send package-limited broadcasts back to the
 * app, and shutdown releases the player, lock and focus before stopping the service.
 */
package com.melbevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * خدمة أمامية لتشغيل التلاوة في الخلفية عبر MediaPlayer، مع إشعار يعرض المقطع
 * الجاري وزر إيقاف يبث ACTION_STOP داخل التطبيق.
 */
public class QuranAudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String CH_QURAN = "mz3_quran";
    private static final int NOTIF_ID = 6002;

    static final String ACTION_PLAY        = "com.melbevex.app.QURAN_PLAY";
    static final String ACTION_STOP        = "com.melbevex.app.QURAN_STOP";
    static final String ACTION_STOP_SERVICE = "com.melbevex.app.QURAN_SERVICE_STOP"; // يوقف الخدمة
    static final String ACTION_PAUSE       = "com.melbevex.app.QURAN_PAUSE";
    static final String ACTION_RESUME      = "com.melbevex.app.QURAN_RESUME";
    static final String ACTION_SPEED       = "com.melbevex.app.QURAN_SPEED";
    static final String ACTION_NEXT        = "com.melbevex.app.QURAN_NEXT";

    /**
     * Static and volatile so isPlaying() can be read without an instance of the service; it means
     * playback is wanted, and it is set before preparation finishes, not only once audio is
     * sounding.
     */
    private static volatile boolean playing;

    private MediaPlayer mp;
    private WifiManager.WifiLock wifiLock;
    /**
     * Playback rate kept across tracks, clamped by ACTION_SPEED and reapplied to each new player
     * once it is prepared.
     */
    private float speed = 1f;
    private String curTitle = "تلاوة القرآن الكريم";
    /**
     * Zero means no surah has been set; only positive extras replace it, so a play intent without
     * one keeps the previous value.
     */
    private int curSurah = 0;
    private String curReciter = "";

    // أولوية الصوت — إيقاف التلاوة أو خفضها عند تشغيل صوت آخر والعودة بعد انتهائه.
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;
    private boolean pausedByFocus = false; // true إذا أوقفنا نحن فقط بسبب الفوكس (لإكمال التلاوة بعدها)
    private boolean ducked = false;        // true إذا خُفض الصوت مؤقتاً — لإرجاعه عند استعادة الفوكس

    static boolean isPlaying() { return playing; }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Channels exist only from API 26, and an existing channel is left as it is; low
        // importance with no sound keeps the ongoing notification from chiming when it is
        // reposted.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CH_QURAN) == null) {
                NotificationChannel ch = new NotificationChannel(CH_QURAN, "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                ch.setShowBadge(false);
                ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service it had killed; the
        // player and URL are gone by then, so the service stops instead of staying in the
        // foreground silently.
        if (intent == null) { shutdown(); return START_NOT_STICKY; }
        String action = intent.getAction();

        if (ACTION_STOP_SERVICE.equals(action)) {
            shutdown();
            return START_NOT_STICKY;
        }
        if (ACTION_PAUSE.equals(action)) {
            // A pause from the user clears pausedByFocus, so a later focus gain does not restart
            // playback, and clears playing even while buffering, so the prepared listener does not
            // start it.
            pausedByFocus = false;
            try { if (mp != null && mp.isPlaying()) mp.pause(); playing = false; } catch (Exception e) {}
            return START_STICKY;
        }
        if (ACTION_RESUME.equals(action)) {
            // Focus is requested first so other audio is paused or ducked before playback
            // restarts; with no player loaded, for example after an error, the resume does nothing
            // and playing stays false.
            try { if (mp != null) { requestFocus(); mp.start(); playing = true; } } catch (Exception e) {}
            return START_STICKY;
        }
        if (ACTION_SPEED.equals(action)) {
            float s = intent.getFloatExtra("speed", 1f);
            // Example: an extra of 5.0 gives 3.5, 0.1 gives 0.25, and a missing extra gives 1.
            // Below API 23 only the field changes, and the prepared listener also checks 23, so
            // there it has no audible effect.
            speed = Math.max(0.25f, Math.min(3.5f, s));
            try {
                if (mp != null && Build.VERSION.SDK_INT >= 23) {
                    PlaybackParams pp = mp.getPlaybackParams();
                    pp.setSpeed(speed);
                    mp.setPlaybackParams(pp);
                }
            } catch (Exception e) {}
            return START_STICKY;
        }
        if (ACTION_PLAY.equals(action)) {
            String t = intent.getStringExtra("title");
            String u = intent.getStringExtra("url");
            if (t != null && !t.isEmpty()) curTitle = t;
            int s = intent.getIntExtra("surah", 0);
            if (s > 0) curSurah = s;
            String rc = intent.getStringExtra("reciter");
            if (rc != null && !rc.isEmpty()) curReciter = rc;
            try {
                // Records the current surah and reciter through AdhanScheduler.diag; a failure
                // here is swallowed so playback still starts.
                AdhanScheduler.diag(this).edit()
                        .putInt("quranSurah", curSurah)
                        .putString("quranReciter", curReciter)
                        .apply();
            } catch (Exception e) {}
            // The notification goes up before preparation begins; a play intent with no url only
            // refreshes the notification and leaves the current player running.
            startForegroundWithNotification();
            if (u != null && !u.isEmpty()) playUrl(u);
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void playUrl(String url) {
        // Releasing first keeps a single MediaPlayer alive, and the old player's listeners go with
        // it, so its completion can no longer send ACTION_NEXT.
        releasePlayer();
        // قفل Wi-Fi لمنع التعليق
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "melbevex:quran");
                    // Without reference counting, re-acquiring the lock on each new track is
                    // matched by the single release in shutdown.
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception e) {}
        try {
            requestFocus(); // تأكيد الأولوية قبل فتح المصدر
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setDataSource(url);
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Runs when prepareAsync finishes; it applies the stored speed only when it differs
            // from 1 and starts only if playing is still true, so a pause received during
            // buffering wins.
            mp.setOnPreparedListener(p -> {
                try {
                    if (Build.VERSION.SDK_INT >= 23 && speed != 1f) {
                        PlaybackParams pp = p.getPlaybackParams();
                        pp.setSpeed(speed);
                        p.setPlaybackParams(pp);
                    }
                    if (playing) p.start();
                } catch (Exception e) {}
            });
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // Set before prepareAsync so isPlaying reports true while buffering and the prepared
            // listener has a flag to check.
            playing = true;
            mp.prepareAsync();
        } catch (Exception e) {
            // Any setup failure, such as setDataSource rejecting the URL, stops the whole service
            // rather than leaving a foreground notification with no player.
            shutdown();
        }
    }

    @Override
    public void onCompletion(MediaPlayer p) {
        // إبلاغ التطبيق بانتهاء المقطع ليشغّل التالي.
        try {
            // The player and service stay alive after completion; a following ACTION_PLAY replaces
            // the player through playUrl.
            Intent next = new Intent(ACTION_NEXT);
            next.setPackage(getPackageName());
            sendBroadcast(next);
        } catch (Exception e) {}
    }

    @Override
    public boolean onError(MediaPlayer p, int what, int extra) {
        try {
            Intent i = new Intent(ACTION_STOP);
            i.setPackage(getPackageName());
            sendBroadcast(i);
        } catch (Exception e) {}
        shutdown();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and trigger ACTION_NEXT.
        return true;
    }

    private void startForegroundWithNotification() {
        // الضغط على الإشعار يفتح صفحة التلاوة داخل التطبيق (extra يوجّه لها)،
        // والعنوان = المقطع الجاري عبر curTitle.
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("open_quran", true);
        open.putExtra("surah", curSurah);
        open.putExtra("reciter", curReciter);
        // Request codes 42 and 2 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
        // replaces the extras so tapping opens the latest surah and reciter.
        PendingIntent openPi = PendingIntent.getActivity(this, 42, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The stop button broadcasts ACTION_STOP to the app rather than sending
        // ACTION_STOP_SERVICE here; this service stops only on a stop-service intent, a null
        // restart intent or an error.
        Intent stop = new Intent(ACTION_STOP);
        stop.setPackage(getPackageName());
        PendingIntent stopPi = PendingIntent.getBroadcast(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CH_QURAN)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("المؤذن")
                .setContentText(curTitle + " — شغالة في الخلفية")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openPi)
                .addAction(0, "⏹ إيقاف", stopPi)
                .build();
        // From API 29 the media playback type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIF_ID, n);
    }

    // طلب أولوية الصوت: إيقاف مؤقت عند فقدانها، خفض الصوت حين يُسمح بذلك،
    // وإرجاع الصوت واستئناف التشغيل عند استعادتها.
    private void requestFocus() {
        try {
            if (audioManager == null) return;
            // Built once and reused so that abandonAudioFocus in shutdown receives the same
            // listener object that was registered.
            if (focusListener == null) {
                focusListener = change -> {
                    try {
                        if (change == AudioManager.AUDIOFOCUS_LOSS) {
                            // A permanent loss clears pausedByFocus so a later gain does not
                            // resume playback.
                            pausedByFocus = false;
                            if (mp != null && mp.isPlaying()) { mp.pause(); playing = false; }
                        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            // pausedByFocus is set only if audio was actually playing, so a track
                            // paused by the user stays paused after the gain.
                            if (mp != null && mp.isPlaying()) { mp.pause(); playing = false; pausedByFocus = true; }
                        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            // Lowers to 20% volume instead of pausing; the ducked flag lets the
                            // gain branch restore full volume.
                            if (mp != null && mp.isPlaying()) { mp.setVolume(0.2f, 0.2f); ducked = true; }
                        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                            if (ducked && mp != null) { mp.setVolume(1f, 1f); ducked = false; }
                            if (pausedByFocus && mp != null) {
                                pausedByFocus = false;
                                mp.start();
                                playing = true;
                            }
                        }
                    } catch (Exception e) {}
                };
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // A fresh request is built on each call, and the field keeps the latest one so
                // shutdown abandons that same request.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {}
    }

    private void releasePlayer() {
        try { if (mp != null) mp.release(); } catch (Exception e) {}
        // Nulling the field makes the null checks in the other branches treat the service as
        // having no player.
        mp = null;
    }

    private void shutdown() {
        // Cleared first so a prepared listener or focus change that fires during teardown does not
        // start playback.
        playing = false;
        releasePlayer();
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception e) {}
        wifiLock = null;
        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
                else audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {}
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears the shared flag so isPlaying reports false once the service is gone, even if
        // shutdown never ran.
        playing = false;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The service is used only through start intents; binding is refused by returning null.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
