/*
 * Drives the app in the order a device would: first the manifest's content providers, then
 * MainActivity, then every service that was asked to start, and then every looper. Afterwards it
 * prints each list on the settings screen with its entries and chosen values, and each active
 * notification with its title and text.
 */
package com.talveria.wifibluetoothtoggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceScreen;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Starts the app in Robolectric, its host here, as a tap on its launcher icon would, and prints
 * what a user would see. Not a test: surefire leaves it out, and README.md runs it with
 * {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output, including the app's own log calls, to standard output
        // next to the printed lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the manifest's content providers start WorkManager with the app.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // create(provider) hands each provider its manifest info, so it runs the same setup it
            // would at process start. Without this, the services would find no WorkManager
            // instance.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService calls. Each recorded intent is built and started
        // here by hand. Because the queue is read until it is empty, services started by other
        // services are picked up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes no flags and start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        // The pause gives background threads time to post their results to loopers before every
        // looper is drained.
        Thread.sleep(1000);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }

        PreferenceScreen settings = activity.getPreferenceScreen();
        for (int i = 0; i < settings.getPreferenceCount(); i++) {
            // The cast needs every preference on the screen to be a MultiSelectListPreference.
            MultiSelectListPreference list = (MultiSelectListPreference) settings.getPreference(i);
            System.out.println("Setting: " + list.getTitle() + " " + Arrays.toString(list.getEntries()) + ", chosen " + list.getValues());
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("Notification: " + shown.getNotification().extras.get(Notification.EXTRA_TITLE)
                    + " - " + shown.getNotification().extras.get(Notification.EXTRA_TEXT));
        }
    }
}
