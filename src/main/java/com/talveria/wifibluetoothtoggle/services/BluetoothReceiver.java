/*
 * Turns Wi-Fi off when a Bluetooth device whose name is in the saved "bluetooth_list" connects,
 * and back on at the next Bluetooth disconnection. The "wifi_off" preference records that this
 * receiver turned Wi-Fi off, so a disconnect only restores Wi-Fi it disabled itself. With no saved
 * list it does nothing.
 */
package com.talveria.wifibluetoothtoggle.services;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talveria.wifibluetoothtoggle.helpers.WifiHelper;

import java.util.Set;

public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothReceiver.class.getSimpleName();
    public static final String WIFI_OFF = "wifi_off";
    public static boolean BluetoothConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Bluetooth Intent Recieved");

        String action = intent.getAction();
        Log.d(TAG, "Bluetooth Called: " + "Action: " + action);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> bluetoothSET = preferences.getStringSet("bluetooth_list", null);
        // Read before either branch, so a disconnect sees the flag exactly as the last matching
        // connect left it.
        Boolean wifiAlreadyDisabled = preferences.getBoolean(WIFI_OFF, false);

        if (bluetoothSET != null && !bluetoothSET.isEmpty()) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "BLUETOOTH CONNECTED RECIEVED " + device.getName());

                // Matching is by device name, not address, so any device reporting a listed name
                // triggers this.
                if (bluetoothSET.contains(device.getName())) {
                    WifiHelper.setWifiEnabled(context, false);
                    setWifiOff(preferences, true);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "BLUETOOTH DISCONNECTED RECIEVED");
                BluetoothConnected = false;
                // A disconnect of any device restores Wi-Fi here, not only a listed one; clearing
                // the flag afterwards keeps a second disconnect from acting again.
                if (wifiAlreadyDisabled) {
                    WifiHelper.setWifiEnabled(context, true);
                    setWifiOff(preferences, false);
                }
            }
        }
    }

    public static void setWifiOff(SharedPreferences preferences, boolean bool) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(WIFI_OFF, bool);
        editor.apply();
    }
}
