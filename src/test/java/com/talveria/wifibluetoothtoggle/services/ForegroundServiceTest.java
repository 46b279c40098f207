/*
 * Checks ForegroundService's three entry points: a start command, a removed task and destroy. A
 * start must enqueue the unique wifi_bluetooth_work item tagged with WifiService and run the
 * service in the foreground with its ongoing notification. It must also leave three restart
 * alarms. A removed task must leave the same three alarms. Destroy must lead, once the main looper
 * runs, to a new start of the service and a held wake lock, plus the alarms. WorkManager is
 * replaced by a test instance whose executor never runs anything.
 */
package com.talveria.wifibluetoothtoggle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.talveria.wifibluetoothtoggle.MainActivity;
import com.talveria.wifibluetoothtoggle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // An executor that runs nothing: WifiService would sleep 30 s and re-enqueue itself forever.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(work -> { }).build());
    }

    @Test
    public void startEnqueuesWorkerRunsInForegroundAndArmsAlarm() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1. The checks below need the work posted
        // to the thread named ServiceStartArguments, so only that thread's looper is drained.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServiceStartArguments")) {
                shadowOf(looper).idle();
            }
        }
        // After that work the service has not stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // get() waits on the future. Because the test executor never runs work, the job stays
        // enqueued, and exactly one entry is expected under the unique name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wifi_bluetooth_work").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(WifiService.class.getName()));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("wifibluetoothtoggle_01"));
        // These checks pin down the notification the service builds: its id and channel, title and
        // text strings, custom layout, small icon, opaque white color and ongoing flag, and a tap
        // that opens MainActivity.
        assertEquals(14781, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.service_running), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals(R.drawable.icon_transparent, notification.getSmallIcon().getResId());
        assertEquals(0xFFFFFFFF, notification.color);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertRestartAlarms();
    }

    @Test
    public void taskRemovedArmsAlarm() {
        // onTaskRemoved is called directly, with no start command, so the alarms must come from
        // that callback alone.
        Robolectric.buildService(ForegroundService.class).create().get().onTaskRemoved(new Intent());
        assertRestartAlarms();
    }

    @Test
    public void destroyRestartsServiceThroughReceiver() {
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
        controller.destroy();
        // Idling lets whatever destroy posted reach the receiver, which starts the service again
        // and takes a wake lock.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Only the latest wake lock is checked, and it must still be held after the receiver has
        // returned.
        assertTrue(wakeLock != null && wakeLock.isHeld());
        assertRestartAlarms();
    }

    private void assertRestartAlarms() {
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // One alarm for each delay in Constants. All use wall-clock RTC_WAKEUP time and carry the
        // same restart action.
        assertEquals(3, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals("com.talveria.ActivityRecognition.RestartSensor", shadowOf(alarm.operation).getSavedIntent().getAction());
            // Rounds the time left up to whole minutes. A 15-minute alarm set a moment ago might
            // have 899,950 ms left: (899,950 + 59,999) / 60,000 gives 15, while plain truncation
            // would give 14.
            long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis() + 59999) / 60000;
            assertTrue(minutes == 1 || minutes == 15 || minutes == 60);
        }
    }
}
