package com.melbevex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * نقطة بدء التطبيق: تعيد تسليح ما هو محفوظ (الأذان التالي وسلسلة الأذكار)،
 * وتستقبل زر إيقاف التلاوة من إشعارها لتوقف خدمة القرآن.
 */
public class MainActivity extends Activity {

    // زر "إيقاف" في إشعار التلاوة يبث ACTION_STOP داخل التطبيق؛ هنا يُوقف الخدمة.
    private final BroadcastReceiver quranStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent stop = new Intent(context, QuranAudioService.class);
            stop.setAction(QuranAudioService.ACTION_STOP_SERVICE);
            try { startService(stop); } catch (Exception ignored) {}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // الأول يحدّث أيضاً إشعار العدّ التنازلي والودجات.
        AdhanScheduler.armNextAdhan(this);
        AdhanScheduler.armDhikr(this);

        try {
            IntentFilter f = new IntentFilter(QuranAudioService.ACTION_STOP);
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(quranStopReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(quranStopReceiver, f);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        try { unregisterReceiver(quranStopReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
