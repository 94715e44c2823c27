package com.melbevex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * يستقبل نبضة التحديث ليعيد رسم الودجات وإشعار العدّ التنازلي، أو يحفظ
 * إخفاء كرت العدّ التنازلي عند الضغط على زر الإغلاق.
 */
public class WidgetTickReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // زر الإغلاق: يحفظ وقت الصلاة التي أُخفي الكرت لأجلها.
      if ("com.melbevex.app.CD_DISMISS".equals(intent.getAction())) {
        // Stores the prayer time rather than a flag. A missing extra stores 0.
        AdhanScheduler.store(context).edit()
            .putLong("cd_dismissed_for", intent.getLongExtra("nextAt", 0)).apply();
        return;
      }
      // Any other action redraws the widgets and then the countdown notification. Errors are
      // swallowed, so the receiver never crashes.
      MelbevexWidget.updateAll(context);
      AdhanScheduler.updateCountdownNotif(context);
    } catch (Exception ignored) {}
  }
}
