package com.galvetia.fate.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

/**
 * Fired by the alarm from Fate.notificationCreate. It posts the notification and also shows a
 * toast.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        // An intent without a message is ignored. An intent without extras would throw on the line
        // above.
        if (message == null) return;

        int dbid = extras.getInt("dbid");

        Context context2 = context.getApplicationContext();
        Resources res = context.getApplicationContext().getResources();
        // Looks up "app_icon" by name. If it is missing the id is 0, and decodeResource then fails
        // or yields no large icon.
        int notificationIcon = res.getIdentifier("app_icon", "drawable", context2.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context2);
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        builder.setLargeIcon(BitmapFactory.decodeResource(res, notificationIcon));
        builder.setAutoCancel(true);
        builder.setContentTitle(context2.getString(context2.getApplicationInfo().labelRes));
        builder.setSound(Uri.parse("android.resource://" + context2.getPackageName() + "/raw/notification"));

            builder.setContentText(message);


        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        // Replaces the raw-resource sound set above, so the default notification sound plays.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[]{1000, 1000});

        NotificationManager mNotificationManager =
                (NotificationManager) context2.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context2, Fate.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("dbid", dbid);
        // Same dbid as the request code and notification id, so each scheduled id maps to one
        // notification and one tap intent. Tapping delivers dbid to Fate.HandleIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context2, dbid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int gnotification_id = dbid;

        builder.setContentIntent(contentIntent);

        // Build the notification and issues it with notification manager.
        mNotificationManager.notify(gnotification_id, builder.build());

        CharSequence text = message;
        int duration = Toast.LENGTH_LONG;

        // also show the message as a Toast
        Toast toast = Toast.makeText(context2, text, duration);
        toast.show();
    }
}
