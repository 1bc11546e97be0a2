/*
 * Service that does nothing: onBind returns null, so it cannot be bound, and onStart is empty.
 */
package com.galvetia.fate.support;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationAlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {


    }
}
