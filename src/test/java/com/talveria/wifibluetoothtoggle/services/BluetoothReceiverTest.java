/*
 * Checks BluetoothReceiver through real broadcasts, with bluetooth_list holding Car and Wi-Fi on.
 * An ACL connect from a device named Car turns Wi-Fi off and sets WIFI_OFF. The matching
 * disconnect turns Wi-Fi back on and clears the flag. A device name missing from the list, or no
 * list at all, changes neither.
 */
package com.talveria.wifibluetoothtoggle.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    @Before
    public void setUp() {
        // This runs before each test, so every test starts with Car listed and Wi-Fi on.
        preferences.edit().putStringSet("bluetooth_list", Collections.singleton("Car")).apply();
        wifi.setWifiEnabled(true);
    }

    @Test
    public void listedDeviceConnectSwitchesWifiOffAndDisconnectSwitchesItOn() {
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Car");
        assertFalse(wifi.isWifiEnabled());
        // Each default here is the opposite of the expected value, so a missing key fails the
        // check instead of passing.
        assertTrue(preferences.getBoolean(BluetoothReceiver.WIFI_OFF, false));

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Car");
        assertTrue(wifi.isWifiEnabled());
        assertFalse(preferences.getBoolean(BluetoothReceiver.WIFI_OFF, true));
    }

    @Test
    public void unlistedDeviceOrNoListChangesNothing() {
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Phone");
        assertTrue(wifi.isWifiEnabled());

        // With the key removed, the Car connect below must do nothing at all.
        preferences.edit().remove("bluetooth_list").apply();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Car");
        assertTrue(wifi.isWifiEnabled());
        // Here the default of false lets a missing key pass, so the check only proves that nothing
        // set the flag to true.
        assertFalse(preferences.getBoolean(BluetoothReceiver.WIFI_OFF, false));
    }

    private void broadcast(String action, String deviceName) {
        // Every call uses the same address, so only the name decides which device the receiver
        // sees. Idling the main looper makes sure the receiver has run before the caller asserts.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(deviceName);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
