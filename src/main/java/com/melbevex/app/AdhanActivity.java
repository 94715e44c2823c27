package com.melbevex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * شاشة الأذان الكاملة:
 *  - الخلفية: صورة لكل صلاة (أو تناوب محفوظ) + انتقال بطيء (crossfade) + حركة Ken Burns.
 *  - الإغلاق الفوري: مراقب خدمة كل 2 ثانية؛ يُغلق عند سكوت/إيقاف الأذان بعد مهلة افتتاح.
 *  - تأمين إضافي: يُغلق عند تشغيل الشاشة (SCREEN_ON) حين لا يكون الأذان نشطاً.
 * تبقى تعليمات عرض فوق الشاشة المؤمّنة/الإضاءة في onCreate().
 */
public class AdhanActivity extends Activity {

    // صور الأذان المحفوظة مع التطبيق (assets/public/photos) — تبدأ دائماً بصورة واضحة ثم تتناوب
    private static final String[] PHOTO_FILES = {
        "photos/kaaba.webp",
        "photos/nabawi.webp",
        "photos/uhud.webp",
        "photos/quba.webp"
    };
    private Bitmap[] photoBmps;     // نُحمّل الصور مرة واحدة حتى لا تُعاد قراءتها من assets

    private ImageView imgA, imgB;
    private boolean aOnTop = true;
    private int nextPhoto;                 // فهرس الصورة التالية في التناوب
    private TextView clock;
    private ValueAnimator kenburns;
    private AnimatorSet crossfade;
    private boolean crossfadeRunning = false;
    private Runnable tick;
    private Runnable watchRun;
    private Runnable cycleRun;
    private long openedAt;
    private boolean stopped = false;
    private final Handler tickHandler  = new Handler(Looper.getMainLooper());
    private final Handler watchHandler = new Handler(Looper.getMainLooper());
    private final Handler animHandler  = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver adhanDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeScreen();
        }
    };

    /** الفجر→خلفية0، الظهر→خلفية1، المغرب→خلفية2، العصر→خلفية3، العشاء→خلفية0 */
    private static int photoIndexForPrayer(String name) {
        // The name is matched by substring. Fajr and Isha share photo 0, and -1 means unknown,
        // which sends onCreate to the stored rotation.
        if (name == null) return -1;
        if (name.contains("الفجر")) return 0;
        if (name.contains("الظهر")) return 1;
        if (name.contains("العصر")) return 3;
        if (name.contains("المغرب")) return 2;
        if (name.contains("العشاء")) return 0;
        return -1;
    }

    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // لو فُتحت الشاشة خارج فترة الأذان أغلق الشاشة فوراً
            if (!stopped && !AdhanService.isAdhanActive()) closeScreen();
        }
    };

    /**
     * يُحمّل صور الشاشة من assets إلى Bitmap جاهزة للعرض الفوري (مرة واحدة في onCreate).
     * عند فشل أي صورة تبقى null ويقرأها setPhoto من assets عند الحاجة.
     */
    private void loadPhotos() {
        // A photo that fails to load stays null here, and setPhoto retries it from assets.
        photoBmps = new Bitmap[PHOTO_FILES.length];
        for (int i = 0; i < PHOTO_FILES.length; i++) {
            try {
                InputStream in = getAssets().open("public/" + PHOTO_FILES[i]);
                photoBmps[i] = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // احتياطي: تُحمّل عند الحاجة في setPhoto
            }
        }
    }

    // يضع صورة داخل ImageView: من النسخة المحمّلة مسبقاً، وإلا يقرأها من assets
    private void setPhoto(ImageView v, int idx) {
        // The preloaded bitmap is used when present. Otherwise the asset is decoded on every call.
        // An out-of-range idx throws inside the try below and leaves the view's current image
        // unchanged.
        if (photoBmps != null && idx >= 0 && idx < photoBmps.length && photoBmps[idx] != null) {
            v.setImageBitmap(photoBmps[idx]);
            return;
        }
        try {
            InputStream in = getAssets().open("public/" + PHOTO_FILES[idx]);
            v.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // إظهار فوق شاشة القفل (Android 8.1+) + إظهار الشاشة — قبل setContentView
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Paired with clearActiveScreen in onDestroy.
        AdhanService.setActiveScreen(this);

        // استلام إشارة "انتهى الأذان" من الخدمة لإغلاق الشاشة فوراً
        try {
            IntentFilter f = new IntentFilter(AdhanService.ACTION_ADHAN_DONE);
            // API 33+ requires an exported or not-exported flag for runtime receivers. A
            // registration failure is ignored, and the screen still relies on the watcher.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(adhanDoneReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(adhanDoneReceiver, f);
        } catch (Exception ignored) {}
        startServiceWatch();

        // تأمين إضافي: لو شُغّلت الشاشة بدون أذان نشط أغلق الشاشة
        try {
            IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenOnReceiver, sf, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(screenOnReceiver, sf);
        } catch (Exception ignored) {}

        // A missing or empty name falls back to a generic title, and it also gets photo rotation
        // instead of a fixed photo.
        String name = getIntent() != null ? getIntent().getStringExtra("name") : null;
        if (name == null || name.isEmpty()) name = "الصلاة";
        // pre marks a reminder before the prayer, and min is the minutes left. When min is 0 or
        // missing, a generic "prayer is near" line is shown.
        final boolean pre = getIntent() != null && getIntent().getBooleanExtra("pre", false);
        final int preMin = getIntent() != null ? getIntent().getIntExtra("min", 0) : 0;

        // ── ترتيب صور الشاشة ──
        SharedPreferences sp = getSharedPreferences("adhan_screen", MODE_PRIVATE);
        int start;
        int byP = photoIndexForPrayer(name);
        if (byP >= 0) {
            start = byP;                                          // كل صلاة لها خلفيتها
        } else {
            // The stored counter only grows; the modulo on read keeps it in range. For example, a
            // stored 5 gives idx 1 and writes back 2. It is only advanced when the prayer name is
            // not recognised.
            int idx = sp.getInt("bg_idx", 0) % PHOTO_FILES.length; // تناوب عند عدم معرفة الصلاة
            sp.edit().putInt("bg_idx", idx + 1).apply();
            start = idx;
        }
        // imgA already shows start and imgB shows start+1, so the first photo the rotation has to
        // load is start+2. For example, start=3 with 4 photos gives imgB index 0 and nextPhoto 1.
        nextPhoto = (start + 2) % PHOTO_FILES.length;

        // تحميل الصور مرة واحدة قبل بناء الواجهة
        loadPhotos();

        // ── الجذر ──
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(24, 40, 34)); // أخضر داكن احتياطي

        // طبقتا الصورة للانتقال الناعم (crossfade)
        imgA = new ImageView(this);
        setPhoto(imgA, start);
        imgA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgA.setAlpha(1f);
        root.addView(imgA, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        imgB = new ImageView(this);
        setPhoto(imgB, (start + 1) % PHOTO_FILES.length);
        imgB.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgB.setAlpha(0f);
        root.addView(imgB, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // تظليل خفيف لقراءة النص
        View overlay = new View(this);
        overlay.setBackgroundColor(Color.argb(120, 12, 24, 20));
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ── المحتوى ──
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(28), dp(60), dp(28), dp(28));

        TextView big = new TextView(this);
        big.setText("المؤذن");
        big.setTextColor(Color.rgb(240, 212, 122));   // ذهبي
        big.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setGravity(Gravity.CENTER);
        big.setShadowLayer(6, 0, 2, Color.argb(160, 0, 0, 0));
        col.addView(big);

        TextView ptxt = new TextView(this);
        ptxt.setText(pre ? name : ("حان الآن أذان " + name));   // عند التذكير: الاسم فقط
        ptxt.setTextColor(Color.rgb(255, 253, 246));
        ptxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        ptxt.setTypeface(Typeface.DEFAULT_BOLD);
        ptxt.setGravity(Gravity.CENTER);
        ptxt.setShadowLayer(8, 0, 2, Color.argb(180, 0, 0, 0));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pl.setMargins(0, dp(22), 0, 0);
        ptxt.setLayoutParams(pl);
        col.addView(ptxt);

        // ── ساعة باللغة العربية: "الساعة الآن ..." ──
        clock = new TextView(this);
        clock.setTextColor(Color.rgb(255, 253, 246));
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        clock.setGravity(Gravity.CENTER);
        clock.setShadowLayer(8, 0, 2, Color.argb(180, 0, 0, 0));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cl.setMargins(0, dp(10), 0, 0);
        clock.setLayoutParams(cl);
        col.addView(clock);
        // The clock is drawn once here because the first tick only fires after 20 seconds.
        updateClock();

        if (pre) {  // سطور التذكير بقرب الصلاة
            TextView note = new TextView(this);
            note.setText(preMin > 0 ? ("تبقّى " + preMin + " دقيقة على الأذان") : "اقتربت الصلاة");
            note.setTextColor(Color.rgb(255, 253, 246));
            note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            note.setTypeface(Typeface.DEFAULT_BOLD);
            note.setGravity(Gravity.CENTER);
            note.setShadowLayer(8, 0, 2, Color.argb(180, 0, 0, 0));
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            nl.setMargins(0, dp(14), 0, 0);
            note.setLayoutParams(nl);
            col.addView(note);
        }

        TextView dua = new TextView(this);
        dua.setText(pre ? "تقبّل الله طاعتكم" : "لا تنسانا من صالح الدعاء");
        dua.setTextColor(Color.argb(220, 240, 212, 122));
        dua.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        dua.setGravity(Gravity.CENTER);
        dua.setShadowLayer(6, 0, 1, Color.argb(160, 0, 0, 0));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tl.setMargins(0, dp(8), 0, 0);
        dua.setLayoutParams(tl);
        col.addView(dua);

        FrameLayout.LayoutParams cc = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cc.gravity = Gravity.TOP;
        root.addView(col, cc);

        // زر إيقاف — يمرّر أمر الإيقاف للخدمة ثم يغلق الشاشة فوراً
        TextView stop = new TextView(this);
        stop.setText(pre ? "تم ✓" : "إيقاف الأذان");
        stop.setTextColor(Color.rgb(240, 212, 122));
        stop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        stop.setTypeface(Typeface.DEFAULT_BOLD);
        stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(26), 0, dp(26), 0);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.argb(185, 24, 40, 34));
        btnBg.setStroke(dp(1), Color.argb(220, 201, 162, 39));
        btnBg.setCornerRadius(dp(22));
        stop.setBackground(btnBg);
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(44));
        sl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sl.setMargins(0, 0, 0, dp(64));
        stop.setLayoutParams(sl);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopAdhan(); }
        });
        root.addView(stop);

        TextView hint = new TextView(this);
        hint.setText(pre ? "المس الزر للإغلاق" : "أو المس زر الصوت للإيقاف");
        hint.setTextColor(Color.argb(200, 220, 228, 222));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hl.gravity = Gravity.BOTTOM;
        hl.setMargins(0, 0, 0, dp(36));
        hint.setLayoutParams(hl);
        root.addView(hint);

        setContentView(root);

        // تفعيل الحركة والتناوب (احترام "إلغاء الرسوم المتحركة" في الإعدادات)
        startAnimations();
        startClockTicks();   // يحدّث الساعة العربية كل 20 ثانية (يكفي لأدنى دقيقة)
    }

    /** يرسم الساعة الحالية بالعربية: "الساعة الآن ..." */
    private void updateClock() {
        if (clock == null) return;
        String t = new SimpleDateFormat("h:mm a", new Locale("ar"))
                .format(new Date());
        clock.setText("الساعة الآن " + t);
    }

    // مراقب يطابق حياة الشاشة مع الأذان: بعد مهلة سماح يُغلقها فوراً عند انتهاء الأذان
    private void startServiceWatch() {
        // Guard so a second call cannot post a second watcher loop.
        if (watchRun != null) return;
        openedAt = System.currentTimeMillis();
        watchRun = new Runnable() {
            @Override public void run() {
                if (stopped) return;
                // استثناء فترة الافتتاح الأولى، ثم أغلق عند سكوت الخدمة (أوقفها المستخدم/انتهى الأذان)
                if (System.currentTimeMillis() - openedAt > 5000 && !AdhanService.isAdhanActive()) {
                    closeScreen();
                    return;
                }
                watchHandler.postDelayed(this, 2000);
            }
        };
        watchHandler.postDelayed(watchRun, 2000);
    }

    // يحدّث الساعة العربية كل 20 ثانية (يكفي لأدنى دقيقة بدون استهلاك)
    private void startClockTicks() {
        tick = new Runnable() {
            @Override public void run() {
                if (stopped) return;
                updateClock();
                tickHandler.postDelayed(this, 20000);
            }
        };
        // Updating every 20 seconds means the minute shown lags by at most about 20 seconds.
        tickHandler.postDelayed(tick, 20000);
    }

    private boolean animatorsEnabled() {
        // areAnimatorsEnabled exists only from API 26. Older versions always animate.
        if (Build.VERSION.SDK_INT >= 26) return ValueAnimator.areAnimatorsEnabled();
        return true;
    }

    private void startAnimations() {
        if (animatorsEnabled()) {
            // حركة تكبير بطيئة مستمرة (Ken Burns) على كلتا الطبقتين
            final ImageView[] imgs = new ImageView[]{ imgA, imgB };
            // Zooms 1.0→1.12 over 9000 ms and then back, so one full in-and-out takes 18 seconds.
            // Both layers share the same scale, so the zoom does not jump during a crossfade.
            kenburns = ValueAnimator.ofFloat(1f, 1.12f);
            kenburns.setDuration(9000);
            kenburns.setInterpolator(new LinearInterpolator());
            kenburns.setRepeatCount(ValueAnimator.INFINITE);
            kenburns.setRepeatMode(ValueAnimator.REVERSE);
            kenburns.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    float s = (float) a.getAnimatedValue();
                    for (ImageView im : imgs) { im.setScaleX(s); im.setScaleY(s); }
                }
            });
            kenburns.start();
        }
        // يبدأ الانتقال (crossfade) بعد تأخير لكي تظهر الصورة الأولى بوضوح،
        // ثم تتغير الخلفية بسلاسة كل 9 ثواني
        cycleRun = new Runnable() {
            @Override public void run() {
                if (stopped) return;
                crossfadeOnce();
                animHandler.postDelayed(this, 9000);
            }
        };
        // The first crossfade starts after 9000 ms so the opening photo is seen in full. The cycle
        // still runs when animations are disabled, but it swaps instantly.
        animHandler.postDelayed(cycleRun, 9000);
    }

    /** ينتقل للصورة التالية بتلاشٍ ناعم بطيء */
    private void crossfadeOnce() {
        // A fade lasts 2600 ms and the cycle repeats every 9000 ms. This guard drops a cycle tick
        // that would overlap a fade still running.
        if (crossfadeRunning || stopped) return;
        final ImageView top    = aOnTop ? imgA : imgB;
        final ImageView bottom = aOnTop ? imgB : imgA;

        // إن لم تكن الحركات مُفعّلة: أبدّل فوراً بلا تلاشٍ
        if (!animatorsEnabled()) { finishSwap(top, bottom); return; }

        crossfadeRunning = true;
        crossfade = new AnimatorSet();
        ObjectAnimator fadeIn  = ObjectAnimator.ofFloat(bottom, "alpha", 0f, 1f);
        fadeIn.setDuration(2600);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(top, "alpha", 1f, 0f);
        fadeOut.setDuration(2600);
        crossfade.playTogether(fadeIn, fadeOut);
        crossfade.addListener(new AnimatorListenerAdapter() {
            // Cancelling an AnimatorSet calls onAnimationCancel and then onAnimationEnd. This flag
            // makes sure finishSwap runs once, so the layers are not swapped back and nextPhoto
            // does not skip ahead.
            private boolean done = false;
            @Override public void onAnimationEnd(Animator a) {
                if (!done) { done = true; finishSwap(top, bottom); }
            }
            @Override public void onAnimationCancel(Animator a) {
                if (!done) { done = true; finishSwap(top, bottom); }   // لا تترك الشاشة بلا صورة
            }
        });
        crossfade.start();
    }

    // بعد انتهاء التلاشي: تبديل أدوار A/B وإعداد الصورة التالية
    private void finishSwap(ImageView top, ImageView bottom) {
        // The flag is cleared before the stopped check so it cannot stay set. When closeScreen
        // cancels the fade, this method returns here without loading another photo.
        crossfadeRunning = false;
        if (stopped) return;
        // Alpha is set explicitly, not left to the animators, so a fade cut short still ends with
        // exactly one opaque layer.
        aOnTop = !aOnTop;
        bottom.setAlpha(1f);
        top.setAlpha(0f);
        // After the swap, top is fully transparent, so loading the next photo here cannot be seen.
        // The next crossfade then reveals it.
        setPhoto(top, nextPhoto);                     // هذه الطبقة مخفية الآن، غير مرئية
        nextPhoto = (nextPhoto + 1) % PHOTO_FILES.length;
    }

    /** يُغلق شاشة الأذان: يُبطل الأنيميشن/المؤقتات، يُزيل مفاتيح العرض، ويُنهي المهمة. */
    void closeScreen() {
        // closeScreen can be reached from both receivers, the watcher, the stop button and the
        // volume keys. The stopped flag makes every call after the first a no-op, and it also
        // makes the pending runnables return early.
        if (stopped) return;
        stopped = true;
        if (crossfade != null) crossfade.cancel();
        if (kenburns != null) kenburns.cancel();
        if (tick != null) tickHandler.removeCallbacks(tick);
        if (watchRun != null) watchHandler.removeCallbacks(watchRun);
        if (cycleRun != null) animHandler.removeCallbacks(cycleRun);
        try {
            // This undoes the lock-screen and screen-on settings from onCreate before the task is
            // finished.
            if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(false); setTurnScreenOn(false); }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception ignored) {}
        // أغلق نهائياً مع إزالة المهمة، وإلا finish() عادي
        try { finishAndRemoveTask(); } catch (Exception e) { finish(); }
    }

    // يوقف المؤذن (يسكت الصوت) ثم يغلق الشاشة فوراً
    private void stopAdhan() {
        Intent stop = new Intent(this, AdhanService.class);
        stop.setAction(AdhanService.ACTION_STOP);
        // The stop action goes to the service before the screen closes. A failure to start the
        // service is ignored, and the screen closes anyway.
        try { startService(stop); } catch (Exception ignored) {}
        closeScreen();
    }

    // زر الصوت كاختصار إيقاف
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            stopAdhan();
            // Returning true consumes the key, so the volume level does not change while stopping.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // stopped is set first so a runnable that is already dispatched returns without
        // rescheduling.
        stopped = true;
        AdhanService.clearActiveScreen(this);
        // unregisterReceiver throws if the receiver was never registered, which is possible when
        // registration failed in onCreate, so each call is wrapped.
        try { unregisterReceiver(adhanDoneReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(screenOnReceiver); } catch (Exception ignored) {}
        if (crossfade != null) crossfade.cancel();
        if (kenburns != null) kenburns.cancel();
        if (tick != null) tickHandler.removeCallbacks(tick);
        if (watchRun != null) watchHandler.removeCallbacks(watchRun);
        if (cycleRun != null) animHandler.removeCallbacks(cycleRun);
        // This also clears any other callbacks or messages left on animHandler.
        animHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dp(int v) {
        // The result is truncated toward zero. For example, dp(28) at density 2.625 gives 73.5,
        // which becomes 73 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
