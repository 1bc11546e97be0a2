/*
 * Runs the launch-to-notification path once and prints each stage instead of asserting. The
 * activity is launched through the manifest, a notification is scheduled, and its alarm is fired
 * by hand. The test then prints what reached Unity and what was posted.
 */
package com.galvetia.fate.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The README's start: Android launches the manifest's launcher activity, then Unity's part is
 * played once. Run with `mvn test -Dtest=StartExample`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Fate fate = Host.launch(Host.launcherIntent()).get();
        System.out.println("Launched " + fate.getClass().getName() + " in " + app.getClass().getName());
        // getCurrentFocus depends on Host.launch having told the shadow which view is focused.
        // Without that it could return null here.
        System.out.println("Focused view's system UI flags: 0x"
                + Integer.toHexString(fate.getCurrentFocus().getSystemUiVisibility()));

        // Unity's part
        fate.UpdateVersion();
        // Five seconds from now with dbid 7, so the alarm should be reported as 5000 ms from now.
        fate.notificationCreate("Your energy is full", 5f, 7);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        System.out.println("Alarm set for " + (alarm.triggerAtTime - SystemClock.elapsedRealtime()) + " ms from now");
        // Advances the Robolectric clock by the same 5 s so that elapsedRealtime reaches the
        // trigger time before the alarm's operation is sent.
        shadowOf(fate.getMainLooper()).idleFor(Duration.ofSeconds(5));
        alarm.operation.send();
        shadowOf(fate.getMainLooper()).idle();

        // These are the log lines tagged "UnityPlayer" that the player's UnitySendMessage writes.
        for (String message : Host.unityMessages()) {
            System.out.println("Unity got " + message);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every posted notification, not only the one for dbid 7.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }
}
