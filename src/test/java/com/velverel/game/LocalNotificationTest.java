/*
 * Tests the local notification queue: three entries given out of time order must each raise an
 * alarm in turn, each fired alarm posting its notification and arming the next. fire plays
 * AlarmManager's part by taking the next alarm, checking its time and queue index, and handing its
 * saved intent to the receiver. A broadcast naming another class must post nothing and leave the
 * pending alarm in place.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.velverel.lib.LocalNotificationReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationTest extends GameTest {

    /**
     * One minute ahead, so every alarm lies in the future.
     */
    private final long t = System.currentTimeMillis() + 60000;

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private void queueThree() {
        // Tab-separated fields are time, text, sound, title and subtitle; C gives only time and
        // text, and B leaves title and subtitle empty.
        LocalNotificationReceiver.setLocalNotifications(new String[]{
                (t + 2000) + "\tcontent B\tding.mp3\t\t", t + "\tcontent C",
                (t + 3000) + "\tcontent A\tding.mp3\tTitle A\tSub A"});
    }

    /** Takes the armed alarm off and delivers its broadcast, as AlarmManager does when it fires. */
    private Intent fire(long when, int num) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(num, intent.getIntExtra("num", -1));
        new LocalNotificationReceiver().onReceive(activity, intent);
        return intent;
    }

    @Test
    public void queueFiresOneEntryAfterAnother() {
        queueThree();
        // C has the earliest time though listed second, so it fires first as index 0.
        fire(t, 0);
        Notification n = notifications().getNotification(0);
        // C has no title, so the notification takes the app name.
        assertEquals("Koz", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content C", n.extras.getString(Notification.EXTRA_TEXT));
        // The channel VelverelActivity creates on startup.
        assertEquals("-1", n.getChannelId());

        assertEquals("ding.mp3", fire(t + 2000, 1).getStringExtra("sound"));
        assertEquals("content B", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        fire(t + 3000, 2);
        n = notifications().getNotification(2);
        assertEquals("Title A", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content A", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sub A", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // After the last entry no further alarm is armed.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void broadcastForAnotherClassIsDropped() {
        queueThree();
        Intent armed = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // A copy of the armed intent whose class extra names a different activity.
        new LocalNotificationReceiver().onReceive(activity, new Intent(armed).putExtra("class", "com.example.OldActivity"));
        assertEquals(0, notifications().size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(t, alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
