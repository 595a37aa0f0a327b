/*
 * Unbound service that turns start intents carrying a title into a high-importance notification
 * that opens MainActivity when tapped. The notification can be insistent and can come with a
 * one-off vibration.
 */
package com.selsaro.FoodBeverage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;

import com.lingDianSancan.ThreeFoodService.R;

/**
 * 通知服务：显示页面发来的订单通知 (MainActivity 的 2004 消息)
 */
public class Notifiservice extends Service {
    static final int NOTIFY_ID = 2004;
    private static final String CHANNEL_ID = "order";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a title show nothing, including the null intent a recreated sticky
        // service receives. Missing extras mean no vibration and no insistence.
        if (intent != null && intent.hasExtra("title")) {
            showNotify(intent.getStringExtra("title"), intent.getStringExtra("content"),
                    intent.getLongExtra("vibrateTime", 0), intent.getBooleanExtra("needSustained", false));
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void showNotify(String title, String content, long vibrateTime, boolean needSustained) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again does nothing, so it runs before every notification.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "订单通知", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.sancan)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        if (needSustained) {
            notification.flags |= Notification.FLAG_INSISTENT; // 一直提醒，直到取消
        }
        // One fixed id, so a new order replaces the previous notification instead of stacking.
        nm.notify(NOTIFY_ID, notification);
        // Time in milliseconds; zero or negative means no vibration.
        if (vibrateTime > 0) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateTime);
        }
    }
}
