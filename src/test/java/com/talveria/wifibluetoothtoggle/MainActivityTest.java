/*
 * Checks MainActivity in Robolectric. The test seeds one bonded device and one saved network, then
 * creates the activity. It expects ForegroundService to be started and both lists to hold the
 * seeded names, with the quotes stripped from the SSID. It then ticks the device in the list's
 * dialog and expects the choice to land in the default preferences under bluetooth_list, the key
 * the services read.
 */
package com.talveria.wifibluetoothtoggle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;

import com.talveria.wifibluetoothtoggle.services.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsServiceAndSavesChoicesWhereServicesReadThem() {
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // A fixed address gives a device whose name the shadow can set. The bonded set then holds
        // only that device, so the expected entries are exactly [Car].
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is stored with quotes, as the platform keeps it, so the expected entry Home
        // shows that onCreate removed them.
        home.SSID = "\"Home\"";
        app.getSystemService(WifiManager.class).addNetwork(home);

        // setup() runs onCreate, so both the list filling and the startService call happen here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MultiSelectListPreference devices = (MultiSelectListPreference) activity.findPreference("bluetooth_list");
        assertArrayEquals(new CharSequence[]{"Car"}, devices.getEntries());
        assertArrayEquals(new CharSequence[]{"Home"}, ((MultiSelectListPreference) activity.findPreference("wifi_list")).getEntries());

        // Item 0 is the first preference on the screen. The saved set ending up as Car shows it is
        // bluetooth_list. This click opens its dialog, and the next click ticks Car.
        shadowOf(activity.getListView()).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work that the positive button posted to the main looper finish before the
        // preferences are read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("Car"),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("bluetooth_list", null));
    }
}
