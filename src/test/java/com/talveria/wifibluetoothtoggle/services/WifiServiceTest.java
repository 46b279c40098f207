/*
 * Runs WifiService once per call, on the test thread, against a shadowed Wi-Fi connection to Home
 * and an enabled adapter. Being connected turns Bluetooth off and sets WIFI_CONNECTED. Losing the
 * connection turns Bluetooth back on and clears the flag. A wifi_list without the current SSID
 * leaves Bluetooth alone, and a connected headset keeps it on. Two runs still leave a single
 * wifi_bluetooth_work item tagged with WifiService.
 */
package com.talveria.wifibluetoothtoggle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // The worker's own re-enqueue is only recorded, never run, so each run in these tests is
        // triggered by hand through runWorker.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(work -> { }).build());
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Set without quotes; this is the SSID WifiHelper.getSSID reads during the runs.
        shadowOf(info).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        setWifiConnected(true);
        // The shadow adapter switches on at once, so every test starts with Bluetooth on.
        bluetooth.enable();
    }

    @Test
    public void wifiConnectSwitchesBluetoothOffAndDropSwitchesItOn() throws Exception {
        runWorker();
        assertFalse(bluetooth.isEnabled());
        // The default is the opposite of the expected value, so a flag that was never written
        // fails here.
        assertTrue(preferences.getBoolean(WifiService.WIFI_CONNECTED, false));

        setWifiConnected(false);
        runWorker();
        assertTrue(bluetooth.isEnabled());
        assertFalse(preferences.getBoolean(WifiService.WIFI_CONNECTED, true));

        // After two runs, one entry still sits under the unique name, with WifiService's class
        // name as its tag.
        List<WorkInfo> next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wifi_bluetooth_work").get();
        assertEquals(1, next.size());
        assertTrue(next.get(0).getTags().contains(WifiService.class.getName()));
    }

    @Test
    public void wifiListPicksTheNetworks() {
        preferences.edit().putStringSet("wifi_list", Collections.singleton("Office")).apply();
        runWorker();
        assertTrue(bluetooth.isEnabled());

        // Clearing the flag along with the new list makes the second run start from the
        // not-connected state.
        preferences.edit().putStringSet("wifi_list", Collections.singleton("Home"))
                .putBoolean(WifiService.WIFI_CONNECTED, false).apply();
        runWorker();
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void connectedDeviceKeepsBluetoothOnAndFlagFalse() {
        // A connected headset makes BluetoothHelper.isConnected true. Even with Wi-Fi connected,
        // the worker then leaves Bluetooth on and the flag false.
        shadowOf(bluetooth).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        runWorker();
        assertTrue(bluetooth.isEnabled());
        assertFalse(preferences.getBoolean(WifiService.WIFI_CONNECTED, true));
    }

    private void runWorker() {
        // Passing Runnable::run as the executor runs the worker synchronously on the calling
        // thread.
        TestWorkerBuilder.from(app, WifiService.class, Runnable::run).build().onRunTask();
    }

    private void setWifiConnected(boolean connected) {
        // Only the last argument, isConnected, changes between calls. It is the value that
        // WifiHelper.isWifiConnected reads through NetworkInfo.isConnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }
}
