/*
 * Fills the two multi-select lists on the settings screen. The Bluetooth list gets the names of
 * bonded devices and the Wi-Fi list gets the SSIDs of saved networks. It then starts
 * ForegroundService each time the activity is created. All the work happens in onCreate, and
 * setChoices writes each name list into its preference.
 */
package com.talveria.wifibluetoothtoggle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import com.talveria.wifibluetoothtoggle.services.ForegroundService;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the two lists that the services read from the default preferences, and
 * the app's start: opening it starts ForegroundService.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML has to be inflated first, because findPreference in setChoices finds nothing
        // until then.
        addPreferencesFromResource(R.xml.settings);

        List<String> deviceNames = new ArrayList<>();
        // Bonded means paired, whether the device is connected or not. The list holds names and
        // not addresses, which matches BluetoothReceiverTest putting the name Car into
        // bluetooth_list.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            deviceNames.add(device.getName());
        }
        setChoices("bluetooth_list", deviceNames);

        // Quotes are removed, as WifiService compares SSIDs without them.
        List<String> ssids = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
            // For example, the stored "\"Home\"" becomes Home.
            ssids.add(network.SSID.replaceAll("\"", ""));
        }
        setChoices("wifi_list", ssids);

        // This runs on every onCreate. If the service is already running, Android sends it another
        // start command and does not create a second instance.
        startService(new Intent(this, ForegroundService.class));
    }

    /**
     * Entries and entry values are the same array, so the name the user ticks is exactly the
     * string saved in the preference set. An empty list gives a dialog with no choices.
     */
    private void setChoices(String key, List<String> names) {
        MultiSelectListPreference preference = (MultiSelectListPreference) findPreference(key);
        CharSequence[] choices = names.toArray(new CharSequence[0]);
        preference.setEntries(choices);
        preference.setEntryValues(choices);
    }
}
