/*
 * Exercises local notifications end to end under Robolectric. Scheduling goes through
 * AlarmManager, the alarm receiver posts a notification and a toast, and tapping the notification
 * hands its dbid back to the activity. Enabling and clearing are also covered. Each alarm is
 * delivered by a broadcast or by sending the scheduled PendingIntent, and the main looper is then
 * idled so queued work runs before the assertions.
 */
package com.galvetia.fate.support;

import static com.galvetia.fate.support.Host.launch;
import static com.galvetia.fate.support.Host.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * An explicit intent to the receiver carrying only "dbid". Callers add "message" when a
     * notification should actually be posted.
     */
    private Intent alarm(int dbid) {
        return new Intent(app, NotificationAlarmReceiver.class).putExtra("dbid", dbid);
    }

    private void fire(Intent alarm) {
        app.sendBroadcast(alarm);
        // Broadcast delivery is queued on the main looper, so without idling it the receiver would
        // not have run yet when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresAndItsTapReturnsTheDbid() throws Exception {
        ActivityController<Fate> controller = launch(launcherIntent());
        Fate fate = controller.get();

        // The delay is 2.5 seconds and the dbid is 7. The alarm is therefore expected at
        // elapsedRealtime + 2.5 × 1000 = 2500 ms.
        fate.notificationCreate("Energy full", 2.5f, 7);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The Robolectric clock stays put until a looper is advanced, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 2500, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent stands in for the alarm firing, without moving the
        // clock.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The dbid passed to notificationCreate is expected to become the notification id.
        Notification posted = notifications.getNotification(7);
        assertEquals("Fate", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.getLargeIcon());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Energy full", ShadowToast.getTextOfLatestToast());

        // Reads the intent wrapped inside the notification's contentIntent without launching
        // anything.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Fate.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap to the already running activity as a new intent, so the same fate
        // instance reports the dbid.
        controller.newIntent(tap);
        assertEquals(7, fate.GetPressedLocalNotifDBID());
    }

    @Test
    public void anAlarmWithoutAMessagePostsNothing() {
        // No "message" extra is added, so no notification or toast is expected.
        fire(alarm(3));

        assertEquals(0, notifications.size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationsCanBeCheckedAndCleared() throws Exception {
        Fate fate = launch(launcherIntent()).get();
        assertTrue(fate.AreNotificationsEnabled());
        // Flipping the shadow's flag shows that AreNotificationsEnabled reads the manager's
        // current state.
        notifications.setNotificationsEnabled(false);
        assertFalse(fate.AreNotificationsEnabled());

        // The dbids 1 and 2 differ, so two notifications stay posted and neither replaces the
        // other.
        fire(alarm(1).putExtra("message", "Chest ready"));
        fire(alarm(2).putExtra("message", "Energy full"));
        assertEquals(2, notifications.size());
        fate.notificationClearAll();
        assertEquals(0, notifications.size());
    }

    @Test
    public void theAlarmServiceIsDeclaredAndStartsIdle() {
        Intent start = new Intent(app, NotificationAlarmService.class);
        assertNotNull(app.getPackageManager().resolveService(start, 0));

        NotificationAlarmService service =
                Robolectric.buildService(NotificationAlarmService.class, start).create().startCommand(0, 1).get();
        // A null binder means the service cannot be bound, only started.
        assertNull(service.onBind(start));
    }
}
