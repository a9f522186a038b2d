/*
 * Connects to a device by address as an RFCOMM client and streams its bytes to the listeners.
 * connect resolves the device on the caller's thread, then a new thread cancels discovery, opens
 * the socket, stores it in the volatile field that disconnect and send also use, and loops on
 * single-byte reads. Each outcome (failed connect, connect, byte, end of link) is posted through
 * the main-looper handler, so listeners run on the UI thread in posting order. disconnect closes
 * the socket, which makes the blocked read throw and ends the loop with a disconnect callback.
 */
package com.teltevex.juno.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial port (SPP) client over an RFCOMM socket. Connecting and reading run on a
 * background thread; every listener callback is posted to the main looper, one byte per
 * onDataReceived call.
 */
public class BluetoothSPP {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord to choose the remote
     * service.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnDataReceivedListener {
        void onDataReceived(byte data);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Callbacks from the reading thread are posted here so they run on the UI thread; a single
     * queue keeps received bytes in arrival order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener dataReceivedListener;
    private BluetoothConnectionListener connectionListener;
    /**
     * Volatile because the connect thread writes it while disconnect and send read or clear it on
     * the caller's thread.
     */
    private volatile BluetoothSocket socket;
    private boolean serviceAvailable = false;

    public BluetoothSPP(Context context) {
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public void setupService() {
        serviceAvailable = true;
    }

    public void startService(boolean isAndroid) {
        // A client only: nothing listens for incoming connections.
    }

    public void stopService() {
        serviceAvailable = false;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void connect(final String address) {
        // getRemoteDevice runs before the thread starts, so a malformed address throws
        // IllegalArgumentException to the caller of connect.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BluetoothSocket s;
                try {
                    // An ongoing discovery scan slows or disrupts an RFCOMM connect, so it is
                    // cancelled first.
                    adapter.cancelDiscovery();
                    s = device.createRfcommSocketToServiceRecord(UUID_SPP);
                    // Blocks until the link is up or fails; on failure onDeviceConnectionFailed is
                    // posted and the thread returns without touching the socket field.
                    s.connect();
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onDeviceConnectionFailed();
                        }
                    });
                    return;
                }
                // Published only after connect succeeds, so send and disconnect never see a socket
                // that is still connecting.
                socket = s;
                final String name = device.getName();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onDeviceConnected(name, address);
                    }
                });
                try {
                    InputStream in = s.getInputStream();
                    int read;
                    // read returns 0 to 255, or -1 at end of stream, which leaves the loop without
                    // an exception.
                    while ((read = in.read()) != -1) {
                        // The cast makes values above 127 negative, e.g. 200 arrives as -56, so
                        // listeners mask with 0xFF to get the unsigned value back.
                        final byte data = (byte) read;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dataReceivedListener.onDataReceived(data);
                            }
                        });
                    }
                } catch (IOException e) {
                    // The link dropped or was closed.
                }
                // Reached on end of stream and on any read IOException, including the one
                // disconnect causes by closing the socket, so every successful connect ends with
                // one disconnect callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onDeviceDisconnected();
                    }
                });
            }
        }).start();
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
            // Cleared so a second disconnect does nothing.
            socket = null;
        }
    }

    public void send(byte[] data, boolean crlf) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            if (crlf) {
                // CR and LF are written after the payload only when crlf is set, e.g. "AT" becomes
                // the four bytes A, T, 0x0D, 0x0A.
                out.write(new byte[]{0x0D, 0x0A});
            }
            out.flush();
        } catch (IOException e) {
            // A dropped link is reported by the reading thread.
        }
    }
}
