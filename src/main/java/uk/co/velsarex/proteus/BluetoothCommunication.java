/*
 * Keeps one RFCOMM link to the device. run() connects on its first pass, then polls the input
 * stream and posts each chunk to the handler, while write() may come from another thread and is
 * honoured only in STATE_CONNECTED. The volatile state is the one shared flag, and setState is
 * synchronized. MantaDeviceAddr must be set before the thread running run() starts. close() must
 * be given that same thread so it can wait for the loop before closing the streams.
 */
package uk.co.velsarex.proteus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Owns one Bluetooth socket to MantaDeviceAddr and runs the read loop on its own thread. It
 * reports to the handler with MainIntf.MESSAGE_STATE_CHANGE, MESSAGE_READ and MESSAGE_WRITE.
 */
public class BluetoothCommunication implements Runnable {

	private final BluetoothAdapter adapter;
	private volatile int state;
	private static final String TAG = "MantaComm";
	private Handler handler;
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Checked with checkBluetoothAddress in connect(); a badly formed value ends the thread with
	 * STATE_ERROR.
	 */
	public String MantaDeviceAddr = "00:00:00:00:00:00";
	public int ConnectionMethod = MainIntf.METHOD_INSECURE;
	private BluetoothSocket sock = null;
	private BluetoothDevice device = null;
	private InputStream iStream = null;
	private OutputStream oStream = null;
	
	// Constants that indicate the current connection state
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_ERROR = 4;
	
	/** Constructor. Prepares a new Manta Bluetooth session. */
    public BluetoothCommunication(Context context, Handler handl)
    {
        handler = handl;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_IDLE;
    }
    
    /** Set the current state of the connection */
    private synchronized void setState(int s)
    {
        // Once close() has set CLOSED, a connect still running on the BT thread may not undo it.
        if (state == STATE_CLOSED && (s == STATE_CONNECTING || s == STATE_CONNECTED))
            return;
        Log.d(TAG, "setState() " + state + " -> " + s);
        state = s;

        // Give the new state to the Handler so the UI Activity can update
        handler.obtainMessage(MainIntf.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Return the current connection state. */
    public synchronized int getState()
    {
        return state;
    } 
	
    private boolean connect()
    {
        Log.i(TAG, "connect() to addr: " + MantaDeviceAddr);
        if (!BluetoothAdapter.checkBluetoothAddress(MantaDeviceAddr))
        {
            Log.e(TAG, "Incorrect MAC address format");
            setState(STATE_ERROR);
            return false;
        }
        try {
            device = adapter.getRemoteDevice(MantaDeviceAddr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot get remote device", e);
            setState(STATE_ERROR);
            return false;
        }
        // Only paired devices are used; an unbonded one sets CLOSED, so run() ends as if close()
        // had been called.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            setState(STATE_CLOSED);
            return false;
        }

        setState(STATE_CONNECTING);

        try {
            // On one specific Build.PRODUCT value the socket is made by reflection through
            // createRfcommSocket on channel 1. Any reflection failure falls back to the insecure
            // service-record socket that every other device uses.
            if (Build.PRODUCT.equals("PantechP4100")) {
                Log.d(TAG, "Running on Pantech, using reflection method of creating socket");
                boolean reflection_ok = true;
                Method m;
                try {
                    m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class } );
                    sock = (BluetoothSocket) m.invoke(device, 1);
                } catch (NoSuchMethodException e1) {
                    reflection_ok = false;
                } catch (IllegalAccessException e2) {
                    reflection_ok = false;
                } catch (InvocationTargetException e3) {
                    reflection_ok = false;
                }
                if (reflection_ok == false) {
                    Log.d(TAG, "connect with reflection method failed, falling back to standard method");
                    sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                }
            } else {
                Log.d(TAG, "Running on any other device, using createInsecure method of creating socket");
                sock = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
            }
            Log.i(TAG, "CONNECTING SOCKET");
            // connect() blocks until the link is up or fails, and the streams are fetched only
            // after it succeeds, so iStream and oStream are set before state can become CONNECTED.
            sock.connect();
            oStream = sock.getOutputStream();
            iStream = sock.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "Failed to connect", e);
            // The socket is closed on failure so no half-open socket is left, and the ERROR state
            // then ends run().
            try {
                if (sock != null)
                    sock.close();
            } catch (IOException e2) {
                Log.e(TAG, "Exception during close", e2);
            }
            setState(STATE_ERROR);
            return false;
        }
        // If close() has already set CLOSED, setState ignores this and the loop exits.
        setState(STATE_CONNECTED);
        return true;
    }
    
	@Override
	public void run()
	{
        // Loops until close() or a failed connect leaves CLOSED or ERROR; a read error also
        // leaves, through the break below, so the thread never reconnects after losing the link.
        while (state != STATE_CLOSED && state != STATE_ERROR)
        {
            // First make sure we're connected
            if (state == STATE_IDLE)
                connect();
            if (state != STATE_CONNECTED)
                connect();
            if (state != STATE_CONNECTED)
                continue;
            try {
                // available() is polled instead of a blocking read so the loop keeps returning to
                // the state test. With 5 bytes waiting, a 5-byte buffer is read, and len rather
                // than buffer.length tells the handler how many bytes are valid.
                int bytes = iStream.available();
                if (bytes > 0)
                {
                    byte[] buffer = new byte[bytes];
                    int len = iStream.read(buffer);
                    handler.obtainMessage(MainIntf.MESSAGE_READ, len, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "Connection Lost", e);
                setState(STATE_IDLE);
                break;
            }
        }
        Log.i(TAG, "BT thread finished");
	}
	
    public void write(byte[] buffer)
    {
        // Outside STATE_CONNECTED the buffer is dropped with no message; a write error is only
        // logged and leaves the state unchanged.
        if (state == STATE_CONNECTED)
        {
	        try {
	        	oStream.write(buffer);
	        	handler.obtainMessage(MainIntf.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
	      } catch (IOException e) {
	    	  Log.e(TAG, "Exception during write", e);
	      }
        }
    }
    
    public void close(Thread containing_thread)
    {
        // CLOSED comes first, so the loop in run() exits and setState stops any connect still in
        // progress from moving to CONNECTING or CONNECTED.
        setState(STATE_CLOSED);

        // Make sure the BT thread has completed
        try {
			// Waits for run() to return so the streams are not closed under a read in progress; an
			// interrupt is logged and closing goes ahead anyway.
			containing_thread.join();
		} catch (InterruptedException e) {
            Log.e(TAG, "Exception during join", e);
		}

        // Now we can safely close
        try {
            if (oStream != null)
                oStream.close();
            if (iStream != null)
                iStream.close();
            if (sock != null)
                sock.close();
            oStream = null;
            iStream = null;
            sock = null;
        	// CLOSED to CLOSED passes the guard in setState, so the UI gets a second state message
        	// once the socket is released; an IOException above skips both this and the clearing
        	// of the references.
        	setState(STATE_CLOSED);
        } catch (IOException e) {
            Log.e(TAG, "Exception during close", e);
        }
    }
	
}
