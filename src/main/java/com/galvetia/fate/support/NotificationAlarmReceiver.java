/*
 * Handles the alarm broadcast set up by Fate.notificationCreate. It posts a notification showing
 * the broadcast's message, whose tap reopens Fate with the same "dbid", and also shows the message
 * as a Toast. The dbid serves as both the notification id and the PendingIntent request code, so
 * each dbid has at most one visible notification and one tap intent.
 */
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

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        // Without a message nothing is posted, and no Toast is shown.
        if (message == null) return;

        // getInt gives 0 when "dbid" is absent.
        int dbid = extras.getInt("dbid");

        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        // The large icon is looked up by the resource name "app_icon" at runtime rather than
        // through a generated constant.
        int notificationIcon = res.getIdentifier("app_icon", "drawable", appContext.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        builder.setLargeIcon(BitmapFactory.decodeResource(res, notificationIcon));
        builder.setAutoCancel(true);
        // The title is the app's label from its manifest labelRes.
        builder.setContentTitle(appContext.getString(appContext.getApplicationInfo().labelRes));
        builder.setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/notification"));

            builder.setContentText(message);


        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Pattern: wait 1000 ms, then vibrate for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});

        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(appContext, Fate.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("dbid", dbid);
        // The same dbid reuses and updates one PendingIntent, and notify below with that dbid
        // replaces any notification already shown under it.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, dbid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(dbid, builder.build());

        // also show the message as a Toast
        Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
