// Stand-in for the phone's Bluetooth radio (host part): startDiscovery() reports each device put
// in range, as ACTION_FOUND broadcasts followed by ACTION_DISCOVERY_FINISHED.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * Devices the radio can hear. It lives on the adapter's shadow, and Robolectric makes a new
     * default adapter for every test, so the list starts empty in each test (Robolectric calls no
     * @Resetter of a shadow given through Config).
     */
    public final List<BluetoothDevice> inRange = new ArrayList<>();
    /** The simulated sonde at each address, answering every connection made to it. */
    public final Map<String, Sonde> sondes = new HashMap<>();

    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        for (BluetoothDevice d : new ArrayList<>(inRange)) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        super.cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
