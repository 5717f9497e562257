// Stand-in for the phone around the app (host part), shared by the start and the tests: puts a
// simulated sonde in Bluetooth range, answering the sockets the app opens, and runs the main looper
// while waiting for something to happen.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static Sonde last;

    private Host() {}

    /**
     * Turns Bluetooth on, puts a paired device with this name and address in range and has a new
     * sonde answer each connection the app opens to it. A sonde made by an earlier call is stopped.
     */
    public static Sonde sonde(String name, String mac, int secondMillis) {
        if (last != null) last.stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        inRange(mac, name, BluetoothDevice.BOND_BONDED);
        Sonde sonde = new Sonde(secondMillis);
        HostBluetoothAdapter radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        radio.sondes.put(mac, sonde);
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
