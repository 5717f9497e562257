// Stand-in for the phone around the app (host part), shared by the start and the tests: puts a
// simulated sonde in Bluetooth range on the socket the app will open, and runs the main looper
// while waiting for something to happen.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** The Serial Port Profile UUID. */
    public static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static Sonde last;

    private Host() {}

    /**
     * Turns Bluetooth on, puts a paired device with this name and address in range and joins a new
     * sonde to the socket the app will open. A sonde made by an earlier call is stopped.
     */
    public static Sonde sonde(String name, String mac, int secondMillis) {
        if (last != null) last.stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = inRange(mac, name, BluetoothDevice.BOND_BONDED);
        Sonde sonde = new Sonde(secondMillis);
        try {
            sonde.attach(device.createRfcommSocketToServiceRecord(SPP));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        last = sonde;
        return sonde;
    }

    /** Puts another device in range, with this name and bond state. */
    public static BluetoothDevice inRange(String mac, String name, int bondState) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        HostBluetoothAdapter radio = Shadow.extract(adapter);
        if (!radio.inRange.contains(device)) radio.inRange.add(device);
        return device;
    }

    /** Idles the main looper until cond holds or timeoutMs pass; returns cond's last value. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
        }
    }
}
