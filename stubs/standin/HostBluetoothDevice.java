// Stand-in for the phone's Bluetooth stack (host part): each insecure RFCOMM connection the app
// opens gets a new socket, and the simulated sonde in range at that address answers on it.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class HostBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        HostBluetoothAdapter radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Sonde sonde = radio.sondes.get(device.getAddress());
        if (sonde != null) sonde.attach(socket);
        return socket;
    }
}
