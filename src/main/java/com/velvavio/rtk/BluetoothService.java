/*
 * Runs one serial link to the receiver over a Bluetooth RFCOMM socket. connect() starts a reader
 * thread that opens the socket and, under the object lock, publishes the socket, its output stream
 * and a GATT client. The reader then passes each chunk it reads to the handevice parsers and to
 * DeviceOtaUpgrade until the link ends. nThread marks the current link: close() clears it, and a
 * reader whose thread no longer matches discards its own socket and leaves state alone. Each state
 * change is reported through handevice.callbackLoc.
 */
package com.velvavio.rtk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth Service: the SPP link to the receiver
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /**
     * Service record UUID for the RFCOMM socket; it is the standard Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile BluetoothService instance;
    /**
     * 最近的GGA语句
     */
    public static String GGA = "";
    /**
     * Identity of the reader thread of the current link, or null when there is none; it is read
     * and written only while holding the object lock.
     */
    private Thread nThread;
    private BluetoothSocket socket;
    /**
     * volatile so that write() can use the stream without taking the lock; close() sets it to
     * null.
     */
    private volatile OutputStream nos;
    private volatile BluetoothGatt gatt;
    /**
     * Holds BluetoothProfile constants (0 disconnected, 1 connecting, 2 connected); the tests
     * expect 1, 2, 0 over one link's life.
     */
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile int rssi = 0;

    public static BluetoothService getInstance() {
        if (instance == null) {
            synchronized (BluetoothService.class) {
                if (instance == null) {
                    instance = new BluetoothService();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the link off the caller's thread; a link still open is closed first.
     */
    public synchronized void connect(String address) {
        // Clearing nThread first makes an older reader see itself as stale, so it cannot publish
        // its socket or report a state over this link.
        close();
        nThread = new Thread(new btClient(address));
        // Reported before the thread starts, and the reader reports CONNECTED only under this same
        // lock, so CONNECTING always comes first.
        setState(BluetoothProfile.STATE_CONNECTING);
        nThread.start();
    }

    public synchronized void stop() {
        close();
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    public int getState() {
        return state;
    }

    public void write(byte[] buffer) {
        // A local copy, so a close() that nulls nos between the check and the write cannot cause a
        // NullPointerException.
        OutputStream out = nos;
        if (out == null) {
            Logger.d(TAG, "write: not connected");
            return;
        }
        try {
            out.write(buffer);
            out.flush();
        } catch (IOException e) {
            Logger.d(TAG, "write failed: " + e.getMessage());
        }
    }

    /**
     * Asks the GATT client for a new reading and returns the latest one it gave.
     */
    public int getRssi() {
        BluetoothGatt g = gatt;
        if (g != null) {
            // The read is asynchronous: the callback stores the value later, so this call usually
            // returns the previous reading, which is 0 until one succeeds.
            g.readRemoteRssi();
        }
        return rssi;
    }

    /**
     * Both callers hold the object lock. With no link thread this does nothing, so calling it
     * twice is harmless.
     */
    private void close() {
        if (nThread != null) {
            Thread moribund = nThread;
            // Nulled before the socket is closed, so a reader woken by the close already finds
            // itself stale.
            nThread = null;
            try {
                if (socket != null) {
                    // Closing the socket ends the reader's blocking read with an IOException.
                    socket.close();
                }
            } catch (IOException e) {
                Logger.d(TAG, "close failed: " + e.getMessage());
            }
            if (gatt != null) {
                gatt.close();
            }
            socket = null;
            nos = null;
            gatt = null;
            moribund.interrupt();
        }
    }

    private void setState(int newState) {
        state = newState;
        Logger.d(TAG, "state: " + newState);
        // The listener is called on the calling thread while the lock is held.
        handevice.callbackLoc.onBluetoothConnStatusChange(newState);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            // A failed read leaves the last good value in place.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                rssi = value;
            }
        }
    };

    /**
     * Connects, then hands every chunk it reads, as text, to the parsers until the link ends.
     */
    private class btClient implements Runnable {
        private final String address;

        btClient(String pAddress) {
            address = pAddress;
        }

        @Override
        public void run() {
            // This thread's identity, compared with nThread to tell whether the link is still
            // current.
            Thread self = Thread.currentThread();
            try {
                // Connecting happens outside the lock, so stop() and connect() are not blocked
                // while the connection is slow.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                InputStream in = s.getInputStream();
                synchronized (BluetoothService.this) {
                    // stop() or a newer connect() ran during the connection, so this socket is
                    // dropped without touching shared state.
                    if (nThread != self) {
                        s.close();
                        return;
                    }
                    socket = s;
                    nos = s.getOutputStream();
                    gatt = device.connectGatt(null, false, gattCallback);
                    setState(BluetoothProfile.STATE_CONNECTED);
                }
                // Chunks follow the socket's reads, not sentence boundaries. In one test a
                // 30-character start arrives alone, and the parsers must join it to the rest.
                byte[] buffer = new byte[1024];
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    // Decoded with the platform default charset.
                    String text = new String(buffer, 0, bytes);
                    handevice.callbackLoc.onRead(text);
                    handevice.ParseNMEAStream(text);
                    handevice.ParseGetCorsParm(text);
                    handevice.ParseSetCorsParmAck(text);
                    DeviceOtaUpgrade.readBtInputStream(text);
                }
            } catch (IOException | SecurityException e) {
                Logger.d(TAG, "link ended: " + e.getMessage());
            }
            synchronized (BluetoothService.this) {
                // A reader left behind by stop() or a newer connect() leaves the newer link alone.
                if (nThread == self) {
                    close();
                    setState(BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }
    }
}
