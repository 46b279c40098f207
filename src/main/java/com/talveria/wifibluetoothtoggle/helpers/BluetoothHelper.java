/*
 * Each instance keeps the default adapter it got at construction. enableBluetooth and
 * disableBluetooth only ask for the change, which Android carries out asynchronously, so isEnabled
 * can report the old state for a short while afterwards.
 */
package com.talveria.wifibluetoothtoggle.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * Switches the default Bluetooth adapter and tells whether an audio device is connected to it.
 */
public class BluetoothHelper {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    // A device counts as connected while the A2DP or headset profile is connected.
    public boolean isConnected() {
        // Only A2DP and headset are checked, so a device connected only on another profile leaves
        // this false.
        return adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }
}
