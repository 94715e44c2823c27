/*
 * Plays the call to prayer as a foreground service, and also handles a shorter pre-prayer
 * reminder. Each start intent carries a JSON payload. onStartCommand parses it, drops a repeat of
 * the same prayer, posts a foreground notification, takes a wake lock and may open AdhanActivity
 * directly. It then either plays the full audio (a remote URL, then bundled files, then a last
 * bundled name) or gives a reminder (a bundled recording, else Arabic TTS). Every ending path
 * funnels into stopPlaying: completion, error, timeout, audio-focus loss, the stop button and
 * onDestroy. stopPlaying clears the static single-play state, closes the registered screen,
 * broadcasts completion and stops the service.
 */
package com.melbevex.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * الأذان عبر MediaPlayer على STREAM_ALARM (مسموع حتى في الوضع الصامت).
 * التوقف بمهلة 6 دقائق + زر إيقاف + ACTION_STOP. تشغيل مفرد:
 * يُتجاهل المكرر خلال دقيقتين لنفس الصلاة.
 */
public class AdhanService extends Service {

    /**
     * Handled at the top of onStartCommand; both notifications' stop buttons send it to this
     * service through PendingIntent.getService.
     */
    static final String ACTION_STOP = "com.melbevex.app.ADHAN_STOP";
    /**
     * Sent from stopPlaying with setPackage set to this app, so only receivers inside the app get
     * it.
     */
    static final String ACTION_ADHAN_DONE = "com.melbevex.app.ADHAN_DONE";
    /**
     * Channel for the adhan notification, created in onCreate with its sound removed.
     */
    static final String CH_ADHAN = "mz3_adhan";
    /**
     * Channel used by the reminder notification, created lazily by ensurePreChannel with default
     * sound settings.
     */
    static final String CH_FALLBACK = "mz3_adhan_fallback";
    /**
     * The adhan and the reminder share this id, so a reminder followed by an adhan replaces one
     * foreground notification instead of stacking two.
     */
    private static final int NOTIF_ID = 6001;
    // مهلة الأمان القصوى لإيقاف الأذان.
    private static final long SAFETY_MS = 360_000L;
    /**
     * How long a remote stream may take to prepare before play abandons it for bundled audio.
     */
    private static final long URL_TIMEOUT_MS = 9_000L;

    // حالة التشغيل المفرد: تمنع تكرار بدء الأذان لنفس الصلاة خلال دقيقتين.
    private static volatile boolean adhanActive = false;
    /**
     * Name and time of the last non-reminder start. They are static, so the duplicate check sees
     * them across service instances in the same process. stopPlaying zeroes lastStartAt, so after
     * a stop the two-minute test can never match.
     */
    private static String lastStartName = "";
    private static long lastStartAt = 0L;

    // اقتران شاشة ملء الشاشة بالخدمة لإغلاقها صراحة عند انتهاء الأذان.
    static boolean isAdhanActive() { return adhanActive; }
    /**
     * Weak so the service never keeps a destroyed AdhanActivity alive; get() returns null once it
     * is collected.
     */
    private static WeakReference<AdhanActivity> activeScreen;
    /**
     * Replaces any earlier registration; only the latest registered screen is closed by
     * stopPlaying.
     */
    static void setActiveScreen(AdhanActivity a) { activeScreen = new WeakReference<>(a); }
    /**
     * Clears only when the caller is the registered screen, so an older screen being destroyed
     * cannot unregister a newer one.
     */
    static void clearActiveScreen(AdhanActivity a) {
        if (activeScreen != null && activeScreen.get() == a) activeScreen = null;
    }

    /**
     * All delayed runnables (safety, URL, reminder stop, voice retry) run on the main thread, the
     * same thread as onStartCommand, so they run one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    /**
     * Separate non-reference-counted lock taken by holdPlaybackLock for playback; wakeLock is the
     * longer lock taken at each start. stopPlaying releases both.
     */
    private PowerManager.WakeLock playbackLock;
    /**
     * Pending switch to bundled audio, posted by play for a remote stream; cancelUrlTimeout
     * removes and nulls it.
     */
    private Runnable urlTimeout;
    private Runnable safetyTimeout;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Held as Object and cast only inside the API 26+ branches, so AudioFocusRequest is named only
     * where the platform has it. abandonAudioFocus needs this same request to release focus.
     */
    private Object focusRequest;
    private TextToSpeech tts;
    /**
     * The current delayed reminder stop; schedulePreStop replaces it on every call.
     */
    private Runnable preTimeout;

    /**
     * Used only as a started service; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * The adhan channel gets no sound and no DND bypass, so the notification itself stays silent
     * and all audible output comes from the player on the alarm stream. The null check means these
     * settings apply only when the channel does not exist yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; below that the builder's priority governs.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CH_ADHAN) == null) {
                // قناة صامتة لا تتجاوز وضع عدم الإزعاج؛ الصوت يُشغَّل عبر MediaPlayer على stream ALARM.
                NotificationChannel ch = new NotificationChannel(
                        CH_ADHAN, "الأذان", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                ch.setBypassDnd(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * Stop requests end at once. Otherwise missing fields, a missing payload or unparsable JSON
     * leave the defaults, so a bare start plays the default audio under the generic prayer name.
     * Reminders (pre=true) branch off before the safety timeout and the player. A full adhan posts
     * its notification, takes a wake lock, tries the direct screen, arms the six-minute stop and
     * calls play. START_NOT_STICKY on every path means a killed service is not recreated by the
     * system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
            return START_NOT_STICKY;
        }
        String payload = intent != null ? intent.getStringExtra("payload") : null;
        String name = "الصلاة";
        String res = "azan_mulla";
        String url = null;
        boolean pre = false;
        int min = 0;
        if (payload != null) {
            try {
                JSONObject o = new JSONObject(payload);
                name = o.optString("name", "الصلاة");
                res = o.optString("res", "azan_mulla");
                String u = o.optString("url", "");
                // An empty url string counts as no URL.
                if (!u.isEmpty()) url = u;
                pre = o.optBoolean("pre", false);
                // min only shapes the reminder text and screen; zero selects the generic body.
                min = o.optInt("min", 0);
            } catch (Exception ignored) {}
        }

        // Example: Fajr starts at time T. A second Fajr start at T+90 s while still active gives
        // 90 000 < 120 000, so it only refreshes the notification. At T+130 s, or after any
        // stopPlaying, it starts afresh. Reminders skip this check and never record a name or
        // time.
        long now = System.currentTimeMillis();

        // بث مفرد: تكرار نفس الصلاة خلال دقيقتين يُتجاهل (لا شاشة مكررة).
        if (!pre && adhanActive && name.equals(lastStartName) && (now - lastStartAt) < 120_000L) {
            startForegroundWithNotification(name); // فقط لإبقاء الإشعار، يُتجاهل البث
            return START_NOT_STICKY;
        }
        // Set for reminders too, but only an adhan records name and time. A reminder therefore
        // never causes a later adhan to be dropped, unless an adhan of the same name started
        // within the last two minutes.
        adhanActive = true;
        if (!pre) {
            lastStartName = name;
            lastStartAt = now;
        }

        // التنبيه القبلي: بلا مهلة أمان ولا تشغيل للأذان.
        if (pre) {
            // No safety timeout here; the reminder ends through the schedulePreStop timers armed
            // by the recording or TTS paths.
            startForegroundPreNotification(name, min);
            acquireWakeLock();
            maybeLaunchFullScreen(name, true, min);
            speakPre(name);
            return START_NOT_STICKY;
        }

        startForegroundWithNotification(name);
        acquireWakeLock();

        maybeLaunchFullScreen(name, false, 0);

        // A repeat start in the same instance cancels the earlier timeout, so only one six-minute
        // stop is pending, counted from the latest start.
        if (safetyTimeout != null) handler.removeCallbacks(safetyTimeout);
        safetyTimeout = this::stopPlaying;
        handler.postDelayed(safetyTimeout, SAFETY_MS);

        play(res, url);
        return START_NOT_STICKY;
    }

    /** إشعار التنبيه القبلي على قناة منفصلة عن قناة الأذان. */
    private void startForegroundPreNotification(String name, int min) {
        // On API 26+ a notification posted to a missing channel is not shown, so the channel is
        // ensured first.
        ensurePreChannel();
        // لمس الإشعار يفتح التطبيق.
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 3, 4 and 5 differ from the adhan notification's 0, 1 and 2. With
        // FLAG_UPDATE_CURRENT, equal codes on equal intents would share one PendingIntent and
        // overwrite its extras.
        PendingIntent contentPi = PendingIntent.getActivity(
                this, 3, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // شاشة التنبيه القبلي بملء الشاشة.
        Intent fsIntent = new Intent(this, AdhanActivity.class);
        fsIntent.putExtra("name", name);
        fsIntent.putExtra("pre", true);
        fsIntent.putExtra("min", min);
        // NEW_TASK is required when starting an activity from a service context; the same flags
        // appear on the adhan's full-screen intent.
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fsPi = PendingIntent.getActivity(
                this, 4, fsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // زر إغلاق يوقف التنبيه القبلي فوراً.
        Intent stopIntent = new Intent(this, AdhanService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
                this, 5, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: min = 10 puts "10" in the remaining-minutes text; zero or a negative value
        // gives the generic "prayer is near" text.
        String body = min > 0 ? "تبقّى " + min + " دقيقة على الأذان" : "اقتربت الصلاة";
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_FALLBACK)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(name)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentPi)
                .setFullScreenIntent(fsPi, true)
                .addAction(0, "إغلاق", stopPi);
        // No service type is passed here, unlike the adhan notification; a failure is swallowed
        // and the reminder continues without a foreground notification.
        try { startForeground(NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }

    /** قناة التنبيهات القبلية: بأولوية عالية وظاهرة على شاشة القفل. */
    private void ensurePreChannel() {
        // Unlike the adhan channel, sound and DND settings are left at their defaults.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CH_FALLBACK) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CH_FALLBACK, "تنبيهات الصلاة", NotificationManager.IMPORTANCE_HIGH);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * تنبيه قبلي: يُشغَّل التسجيل المضمَّن الخاص بالصلاة إن وُجد، وإلا يُنطق عربياً عبر TTS
     * على قناة المنبّه.
     */
    private void speakPre(String name) {
        // Records the reminder time in the shared diagnostics preferences before the voice is
        // chosen.
        AdhanScheduler.diag(this).edit()
                .putLong("lastPreAt", System.currentTimeMillis()).apply();
        if (playPreRecording(name)) return;
        // احتياطي: إن غاب التسجيل تُنطق الصلاة بصوت مركّب.
        speakPreTts(name, name);
    }


    /**
     * Matches by substring in a fixed order; null or unmatched names give "generic". Example: a
     * name containing the Fajr word yields "fajr", so playPreRecording opens
     * public/audio/pre-fajr.mp3.
     */
    private String preKeyFor(String name) {
        if (name == null) return "generic";
        if (name.contains("الفجر")) return "fajr";
        if (name.contains("الظهر")) return "dhuhr";
        if (name.contains("العصر")) return "asr";
        if (name.contains("المغرب")) return "maghrib";
        if (name.contains("العشاء")) return "isha";
        return "generic";
    }

    /**
     * Returns true once playback starts, and false if the asset is missing or any setup step
     * throws; the caller then uses TTS. The old player is released and focus taken before the new
     * one is made. Completion schedules the stop eight seconds later. The 20-second backstop calls
     * schedulePreStop again, and each call pushes the stop out. So a clip ending at 15 s stops at
     * 23 s, but the backstop at 20 s moves it to 28 s.
     */
    private boolean playPreRecording(String name) {
        String key = preKeyFor(name);
        try {
            AssetFileDescriptor afd =
                    getAssets().openFd("public/audio/pre-" + key + ".mp3");
            boostVolume();
            holdPlaybackLock();
            releasePlayer();
            requestAudioFocusForPlayback();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(m -> schedulePreStop());
            // An error switches to speaking the name with TTS. Returning true marks the error
            // handled, so MediaPlayer does not also call the completion listener.
            player.setOnErrorListener((m, w, e) -> {
                speakPreTts(name, name);
                return true;
            });
            player.setVolume(1f, 1f);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // A local asset is prepared synchronously, unlike the remote stream in play, which
            // uses prepareAsync with a timeout.
            player.prepare();
            player.start();
            AdhanScheduler.diag(this).edit().putString("lastPreVoice", "recorded:pre-" + key).apply();
            handler.postDelayed(() -> schedulePreStop(), 20_000L);
            return true;
        } catch (Exception ignored) {
            AdhanScheduler.diag(this).edit().putString("lastPreVoice", "record-miss:pre-" + key).apply();
            return false;
        }
    }

    /**
     * Language and voice setup happen in the engine's init callback. Every failure path, including
     * a constructor exception, still calls schedulePreStop, so the reminder always ends.
     */
    private void speakPreTts(String name, String text) {
        try {
            tts = new TextToSpeech(this, status -> {
                // إن تعذّر إقلاع TTS يُجدول إغلاق التنبيه بعد مهلة قصيرة.
                if (status != TextToSpeech.SUCCESS) {
                    AdhanScheduler.diag(this).edit()
                            .putString("lastPreTts", "init_failed_" + status).apply();
                    schedulePreStop();
                    return;
                }
                // Any result other than the two failure codes is accepted, including a
                // country-variant match.
                int r = tts.setLanguage(new Locale("ar"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // محرّك بلا بيانات عربية: لا نطرح صوتاً بلغة أخرى.
                    AdhanScheduler.diag(this).edit().putString("lastPreTts", "arabic_voice_missing").apply();
                    schedulePreStop();
                    return;
                }
                // Alarm usage, like the players, so speech follows the alarm stream raised by
                // boostVolume.
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                speakPreVoice(text, 0);
            });
        } catch (Exception e) {
            AdhanScheduler.diag(this).edit()
                    .putString("lastPreTts", "error: " + e.getMessage()).apply();
            schedulePreStop();
        }
    }

    /** يبحث عن صوت ذكر عربي، وإن لم يُكتشف يعيد المحاولة مرة (بعض المحركات لا تُدرج
        الأصوات فوراً بعد الإقلاع) قبل الاستسلام للصوت العربي الافتراضي. */
    private void speakPreVoice(String text, int attempt) {
        // Example: voices named "ar-x-local" then "ar-male-2". The first is kept as anyAr and the
        // second becomes best, ending the scan. On attempt 1 without a male voice it uses anyAr,
        // else the engine default. Exceptions in the search are swallowed, so speaking proceeds
        // with whatever voice is set.
        try {
            Voice best = null;
            Voice anyAr = null;
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice v : voices) {
                    Locale vl = v.getLocale();
                    if (vl == null || !vl.getLanguage().startsWith("ar")) continue;
                    String vn = v.getName() == null ? "" : v.getName();
                    String lowerVn = vn.toLowerCase(Locale.US);
                    if (anyAr == null) anyAr = v;
                    // "male" جزء من "female"، لذا نستبعد female صراحة.
                    if (lowerVn.contains("male") && !lowerVn.contains("female")) { best = v; break; }
                }
            }
            // إن لم يظهر صوت ذكر فوراً نُعيد المحاولة مرة واحدة بعد تأخير.
            if (best == null && attempt == 0) {
                handler.postDelayed(() -> speakPreVoice(text, 1), 900L);
                return;
            }
            if (best != null) tts.setVoice(best);
            else if (anyAr != null) tts.setVoice(anyAr);
            AdhanScheduler.diag(this).edit()
                    .putString("lastPreVoice", best != null ? best.getName()
                            : (anyAr != null ? "no-male:" + anyAr.getName() : "default")).apply();
        } catch (Exception ignored) {}
        // Lower pitch and a slightly slower rate apply to whichever voice was chosen, and run even
        // if the voice search threw.
        tts.setPitch(0.8f);
        tts.setSpeechRate(0.92f);
        boostVolume();
        AdhanScheduler.diag(this).edit().putString("lastPreTts", "spoken").apply();
        // عند انتهاء الكلام أو فشله يُجدول الإغلاق.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { schedulePreStop(); }
            @Override public void onError(String id) { schedulePreStop(); }
        });
        // The progress listener is set before speak, so the end of utterance "mz_pre" is reported.
        // The bundle sets full utterance volume, and QUEUE_FLUSH drops anything queued earlier. If
        // no callback ever fires, the 30-second backstop plus the eight-second countdown stops the
        // reminder about 38 s after speaking starts.
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "mz_pre");
        // مهلة أمان تُجدول الإغلاق في كل الحالات.
        handler.postDelayed(() -> schedulePreStop(), 30_000L);
    }

    /** جدولة إغلاق التنبيه القبلي بعد فترة قصيرة، مع إلغاء أي مهلة سابقة. */
    private void schedulePreStop() {
        // Removing the previous runnable keeps a single pending stop, always eight seconds after
        // the most recent call.
        if (preTimeout != null) handler.removeCallbacks(preTimeout);
        preTimeout = () -> stopPlaying();
        handler.postDelayed(preTimeout, 8_000L);
    }

    /** إطلاق مباشر لشاشة التنبيه عند توفر إذن الطبقة العلوية أو كون التطبيق في الأمام؛ وإلا يُعتمد على إشعار ملء الشاشة. */
    private void maybeLaunchFullScreen(String name, boolean pre, int min) {
        // A direct launch needs overlay permission (treated as granted below API 23) or the app in
        // the foreground. Otherwise only the notification's full-screen intent can show the
        // screen, and the diagnostics entry records whether that is permitted. SINGLE_TOP reuses
        // an AdhanActivity already on top instead of stacking a second screen. Failures are only
        // logged.
        try {
            boolean canOverlay = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
            boolean fg = isForeground();
            if (!canOverlay && !fg) {
                // بلا إذن: يُكتفى بإشعار ملء الشاشة.
                AdhanScheduler.diag(this).edit()
                        .putString("lastFullScreen", "fsi_only fsiGranted=" + fsiGranted()).apply();
                return;
            }
            Intent i = new Intent(this, AdhanActivity.class);
            i.putExtra("name", name);
            i.putExtra("pre", pre);
            i.putExtra("min", min);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            AdhanScheduler.diag(this).edit()
                    .putString("lastFullScreen", "direct overlay=" + canOverlay + " fg=" + fg).apply();
        } catch (Exception e) {
            AdhanScheduler.diag(this).edit()
                    .putString("lastFullScreen", "direct_failed: " + e.getMessage()).apply();
        }
    }

    /** هل تم منح إذن Full-screen Intent (API 34)؟ دون 34 يُعدّ ممنوحاً. */
    private boolean fsiGranted() {
        // canUseFullScreenIntent exists from API 34; earlier versions have no such runtime check,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.canUseFullScreenIntent();
        }
        return true;
    }

    /** هل التطبيق في الأمام؟ (أساس فتح شاشة كاملة مباشر بلا إذن overlay). */
    private boolean isForeground() {
        // Finds this process by pid and reports foreground only for IMPORTANCE_FOREGROUND. A
        // missing service, null list, absent entry or exception all give false.
        try {
            ActivityManager am =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs =
                    am.getRunningAppProcesses();
            if (procs == null) return false;
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.pid == android.os.Process.myPid())
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Builds the ongoing adhan notification with open-app, full-screen (no pre extras) and stop
     * PendingIntents under request codes 0, 2 and 1. On API 29+ it declares the media-playback
     * service type. If that throws, it retries without the type, and a second failure is ignored
     * so play still runs.
     */
    private void startForegroundWithNotification(String name) {
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(
                this, 0, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // شاشة الأذان بملء الشاشة.
        Intent fsIntent = new Intent(this, AdhanActivity.class);
        fsIntent.putExtra("name", name);
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fsPi = PendingIntent.getActivity(
                this, 2, fsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, AdhanService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
                this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CH_ADHAN)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("حان الآن وقت " + name)
                .setContentText("الأذان يعمل الآن")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(contentPi)
                .setFullScreenIntent(fsPi, true)
                .addAction(0, "إيقاف الأذان", stopPi)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            try { startForeground(NOTIF_ID, n); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates a new partial wake lock on each start, with a ten-minute timeout that outlasts the
     * six-minute safety stop, after releasing the one an earlier start left held. stopPlaying
     * releases the lock held in the field.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melbevex:adhan");
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Created once and non-reference-counted, so acquires from play, playRaw and the reminder need
     * only one release. The isHeld check means the eight-minute timeout counts from the first
     * acquire, not the latest.
     */
    private void holdPlaybackLock() {
        try {
            if (playbackLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                playbackLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melbevex:adhanPlayback");
                playbackLock.setReferenceCounted(false);
            }
            if (!playbackLock.isHeld()) playbackLock.acquire(8 * 60 * 1000L);
        } catch (Exception ignored) {}
    }

    /**
     * Checks isHeld first because the timed acquire may already have lapsed.
     */
    private void releasePlaybackLock() {
        try {
            if (playbackLock != null && playbackLock.isHeld()) playbackLock.release();
        } catch (Exception ignored) {}
    }

    /**
     * Looks up a raw resource by name, trying two fixed names after it; returns 0 when none
     * exists.
     */
    private int resId(String name) {
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        if (id == 0) id = getResources().getIdentifier("azan_mulla", "raw", getPackageName());
        if (id == 0) id = getResources().getIdentifier("azan_rifaat", "raw", getPackageName());
        return id;
    }

    /**
     * Tries the preferred name, then two fixed names. For each, a raw resource of that name wins;
     * otherwise it tries the public/audio asset with underscores turned to hyphens. Example:
     * "azan_mulla" with no raw resource opens public/audio/azan-mulla.mp3. Returns null only when
     * every candidate fails; callers close the descriptor after setDataSource.
     */
    private AssetFileDescriptor openVoiceFd(String preferred) {
        String[] candidates = new String[] {
            preferred,
            "azan_mulla",
            "adhan_afasy"
        };
        for (String c : candidates) {
            int id = getResources().getIdentifier(c, "raw", getPackageName());
            if (id != 0) {
                try {
                    return getResources().openRawResourceFd(id);
                } catch (Exception ignored) {}
            }
            try {
                return getAssets().openFd("public/audio/" + c.replace('_', '-') + ".mp3");
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * A missing service, no active network or any exception counts as offline.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requests full focus with alarm usage. The listener is built once and stops everything on
     * permanent or transient loss, so another app taking focus ends the adhan rather than pausing
     * it; a duck-only loss is ignored.
     */
    private void requestAudioFocusForPlayback() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (audioManager == null) return;
            if (focusListener == null) {
                focusListener = focusChange -> {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        stopPlaying();
                    }
                };
            }
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                audioManager.requestAudioFocus((AudioFocusRequest) focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns early if focus was never requested; focusRequest is cleared afterwards so the next
     * request builds a new one.
     */
    private void abandonAudioFocus() {
        try {
            if (audioManager == null || focusListener == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
        focusRequest = null;
    }

    /**
     * Raises the alarm stream to its maximum only when below it; flag 0 shows no volume UI.
     * Nothing in stopPlaying lowers it again.
     */
    private void boostVolume() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // رفع صوت stream ALARM إلى أقصاه
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) < max) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * url is dropped when blank, not starting with "http" (which also admits https), or when
     * offline. For example, an https link while offline plays bundled audio at once. The previous
     * player is released and focus and the playback lock taken before the new player. Any error,
     * exception or missing file lands in playRaw with the same name.
     */
    private void play(String res, String url) {
        if (url != null && (url.trim().isEmpty() || !url.startsWith("http") || !isOnline())) url = null;
        boostVolume();
        holdPlaybackLock();
        releasePlayer();
        requestAudioFocusForPlayback();

        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(mp -> stopPlaying());
            player.setOnErrorListener((mp, what, extra) -> { playRaw(res); return true; });
            player.setVolume(1.0f, 1.0f);
            if (url != null) {
                // بث من الرابط؛ أي فشل أو تأخر يعود إلى الصوت المضمَّن.
                player.setDataSource(url);
                // The timeout is cancelled before start, so the switch to bundled audio cannot
                // interrupt a stream that did prepare.
                player.setOnPreparedListener(mp -> { cancelUrlTimeout(); mp.start(); });
                // If preparation passes nine seconds, reset drops the pending async prepare and
                // playRaw replaces the player.
                urlTimeout = () -> { // الإنترنت ضعيف/معلّق → بعد مهلة يُكمل بالصوت المضمَّن
                    try { player.reset(); } catch (Exception ignored) {}
                    playRaw(res);
                };
                handler.postDelayed(urlTimeout, URL_TIMEOUT_MS);
                player.prepareAsync();
            } else {
                // openVoiceFd already tries the fixed names, so null here means no candidate could
                // be opened.
                AssetFileDescriptor afd = openVoiceFd(res);
                if (afd == null) { playRaw(res); return; }
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            playRaw(res);
        }
    }

    // يشغّل صوتاً مضمَّناً مباشرة؛ بديل عند تعذّر الرابط أو الملف.
    private void playRaw(String res) {
        // Cancels a pending URL timeout first, so it cannot fire and restart playback over this
        // player. An error retries once with "adhan_1", which still walks openVoiceFd's fixed
        // names. A second error, no openable file or a setup exception ends playback through
        // stopPlaying.
        cancelUrlTimeout();
        holdPlaybackLock();
        releasePlayer();
        requestAudioFocusForPlayback();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(mp -> stopPlaying());
            player.setOnErrorListener((mp, what, extra) -> {
                if (!"adhan_1".equals(res)) { playRaw("adhan_1"); } else { stopPlaying(); }
                return true;
            });
            player.setVolume(1.0f, 1.0f);
            AssetFileDescriptor afd = openVoiceFd(res);
            if (afd == null) { stopPlaying(); return; }
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopPlaying();
        }
    }

    /**
     * Does nothing when no fallback is pending.
     */
    private void cancelUrlTimeout() {
        if (urlTimeout != null) { handler.removeCallbacks(urlTimeout); urlTimeout = null; }
    }

    /**
     * Release errors are ignored and the field is always nulled, so the next caller can create a
     * fresh player.
     */
    private void releasePlayer() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Runs more than once per stop: stopSelf leads to onDestroy, which calls it again. Each step
     * checks its field, its held state or ignores exceptions, so the second pass finds everything
     * cleared, though the done broadcast is sent each time. Static state is reset first, so a new
     * start is not treated as a duplicate.
     */
    private void stopPlaying() {
        // تحرير حالة التشغيل فور الإيقاف: صلاة تالية خلال دقيقتين لن تُتجاهل.
        // ونُلغي مهلة الأمان: أذان تمّ/أوقف يدوياً لا يعلّق فوق أذان آتٍ بعد 6 دقائق.
        adhanActive = false;
        lastStartAt = 0L;
        if (safetyTimeout != null) { handler.removeCallbacks(safetyTimeout); safetyTimeout = null; }
        // وكل مهلة معلّقة أخرى (إعادة محاولة الصوت، مهلتا التنبيه القبلي) لا تعمل بعد الإيقاف.
        handler.removeCallbacksAndMessages(null);
        cancelUrlTimeout();
        abandonAudioFocus();
        // إغلاق شاشة ملء الشاشة صراحة بأي مسار للإيقاف (زر/مهلة/انتهاء).
        try {
            AdhanActivity a = activeScreen == null ? null : activeScreen.get();
            // closeScreen is posted to the activity's UI thread, whatever thread this runs on.
            if (a != null) a.runOnUiThread(a::closeScreen);
        } catch (Exception ignored) {}
        // إعلام التطبيق بانتهاء الأذان.
        try {
            Intent done = new Intent(ACTION_ADHAN_DONE);
            done.setPackage(getPackageName());
            sendBroadcast(done);
        } catch (Exception ignored) {}
        // إيقاف التنبيه القبلي وTTS.
        if (preTimeout != null) { handler.removeCallbacks(preTimeout); preTimeout = null; }
        if (tts != null) {
            // stop ends speech and shutdown releases the engine; the field is nulled so the next
            // reminder builds a new engine.
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        releasePlaybackLock();
        releasePlayer();
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        // true also removes the foreground notification. The explicit cancels below cover NOTIF_ID
        // and the id 7001 if a notification remains.
        try { stopForeground(true); } catch (Exception ignored) {}
        try {
            // إزالة الإشعارات المتبقية.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIF_ID);
                nm.cancel(7001);
            }
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * Calls stopPlaying, so the player, TTS, locks and focus are released even when the system
     * destroys the service before any stop path has run.
     */
    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }
}
