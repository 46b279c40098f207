/*
 * Switches Bluetooth by Wi-Fi state: after a 30-second pause each run compares the current
 * connection with the "wifi_connected" value from the previous run, turning Bluetooth off when
 * Wi-Fi newly connects and on when it drops. Each run enqueues its successor under the unique name
 * ForegroundService also uses, with REPLACE, so one pending run carries the chain.
 */
package com.talveria.wifibluetoothtoggle.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talveria.wifibluetoothtoggle.helpers.BluetoothHelper;
import com.talveria.wifibluetoothtoggle.helpers.WifiHelper;

import java.util.Set;

public class WifiService extends Worker {
    public static final String WIFI_CONNECTED = "wifi_connected";
    public static final String GCM_REPEAT_TAG = "repeat";
    public static final String GCM_ONEOFF_TAG = "oneoff";
    Context currentContext;

    public int onRunTask() {
        BluetoothHelper bluetoothHelper = new BluetoothHelper();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only a change from this stored state, not the current state alone, triggers a Bluetooth
        // switch.
        Boolean wifiToggled = preferences.getBoolean(WIFI_CONNECTED, false);
        Log.i(WifiService.class.getSimpleName(), "StartingRepeatTask");

        if (!WifiHelper.isWifiConnected(getApplicationContext())) {
            setSharedPref(preferences, false);
            if (wifiToggled) {
                bluetoothHelper.enableBluetooth();
            } //end if true
        } else {
            //wifi is connected
            setSharedPref(preferences, true);

            if (!wifiToggled && bluetoothHelper.isEnabled()) {
                if (!bluetoothHelper.isConnected()) {
                    Set<String> wifiSET = preferences.getStringSet("wifi_list", null);
                    // Double quote characters are stripped so the SSID can match the names stored
                    // in the list.
                    String SSID = WifiHelper.getSSID(getApplicationContext()).replaceAll("\"", "");
                    // A missing or empty list counts every network. Example: stored false, now on
                    // "Home", list {Home}, Bluetooth on with nothing connected: Bluetooth goes off
                    // and the flag turns true, so the next run skips this block.
                    if ((wifiSET == null || wifiSET.isEmpty()) || wifiSET.contains(SSID)) {
                        bluetoothHelper.disableBluetooth();
                    }
                }//end if device not connected
                else {
                    // Resetting the flag keeps the connection looking new, so later runs retry
                    // until the device disconnects.
                    setSharedPref(preferences, false);

                }//end else device is connected
            }//end if bluetooth enabled
        }//end else wifi connected

        OneTimeWorkRequest wifiWorker = new OneTimeWorkRequest.Builder(WifiService.class).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork(WIFI_WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        wifiWorker);

        return 0;
    }//end onRunTask

    private void setSharedPref(SharedPreferences preferences, boolean bool) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(WIFI_CONNECTED, bool);
        e.apply();
    }

    private static final String WIFI_WORK_NAME = "wifi_bluetooth_work";

    public WifiService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        currentContext = appContext;
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Log.d("WifiService", "Let me sleep a moment...");
            Thread.sleep(30 * 1000L);
            onRunTask();
        } catch (InterruptedException e) {
            Log.d("WifiService", "Thread sleep failed...");
            e.printStackTrace();
        }

        // Success is returned even after an interrupted sleep, when onRunTask did not run and
        // enqueued no next run.
        return ListenableWorker.Result.success();
    }
}
//end WifiService
