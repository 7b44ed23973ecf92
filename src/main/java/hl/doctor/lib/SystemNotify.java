/*
 * Posts a vibrating, auto-cancelling notification with a title and the mac string, and acts as a
 * broadcast receiver that opens LoginActivity when boot completes. Tapping the notification sends
 * a broadcast back to this receiver carrying the mac extra; any action other than boot completion
 * is only logged.
 */
package hl.doctor.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import hl.doctor.LoginActivity;
import hl.doctor.R;

import org.apache.log4j.Logger;

public class SystemNotify extends BroadcastReceiver {
    private Logger logger = Logger.getLogger(getClass());
    private static String wifi_channel="wifi";
    private static NotificationManager notificationManager;
    public static void showNotify(Context context, String title, String mac){
        // Alternating off/on milliseconds: start at once, vibrate 1500, pause 500, vibrate 2000,
        // pause 500, vibrate 1500, about 6 seconds in all.
        long[] vibrate = {0,1500, 500, 2000, 500,1500};
        notificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);//获取通知管理器
        // Channels exist only from API 26; below that the builder's own vibration setting applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(wifi_channel,wifi_channel,NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(wifi_channel);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibrate);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intentClick = new Intent(context, SystemNotify.class);
        intentClick.putExtra("mac", mac);
        intentClick.setAction("notification_clicked");
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can fire only once.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context,0,intentClick,PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,wifi_channel);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(mac);
        builder.setVibrate(vibrate);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntentClick);
        Notification notification = builder.build();
        // The fixed id 1 makes each call replace the previous notification instead of stacking a
        // new one.
        notificationManager.notify(1, notification);//发送通知
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.warn("SystemNotify --> "+intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            Intent openmain = new Intent(context, LoginActivity.class);
            openmain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openmain);
        }
    }
}
