/*
 * Finds a Juno device over Bluetooth SPP, connects, runs a handshake on versioned devices and
 * passes the incoming byte stream to a Communicator chosen by telemetry type, relaying lifecycle
 * events and traffic to listeners. onCreate builds the link and the Communicator and wires their
 * callbacks. onStart or onActivityResult starts the service and calls connect, which tries bonded
 * Juno devices one by one and then falls back to discovery handled by mReceiver. The connection
 * callback sets the serial port and, after a 500 ms delay, opens the data path. Events reach
 * listeners through TelemetryEventQueuer, which holds them while no activity or listener is
 * present.
 */
package com.teltevex.juno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.teltevex.juno.bluetooth.BluetoothSPP;
import com.teltevex.juno.evadts.EvaCommunicator;
import com.teltevex.juno.serialprinter.SerialCommunicator;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements TelemetryManager so the Communicator built for the chosen type can send bytes, report
 * progress and finish or fail the read through this fragment.
 */
public class TelemetryFragment extends Fragment implements TelemetryManager {

    private final static String LOG_TAG = TelemetryFragment.class.getSimpleName();
    /**
     * createCommunicator maps SERIALPRINTER to SerialCommunicator and the other two to
     * EvaCommunicator; unknown values fall back to the serial printer.
     */
    public static final int TELEMETRYTYPE_SERIALPRINTER = 0;
    public static final int TELEMETRYTYPE_DEXUCS = 1;
    public static final int TELEMETRYTYPE_DDCMP = 2;

    /**
     * Each connection type decides which serial port is set right after connecting. NW sets RS232
     * on versioned devices. BIANCHI sets the direct port, and on version zero it ends the session
     * with an error.
     */
    public static final int CONNECTIONTYPE_NW = 0;
    public static final int CONNECTIONTYPE_BIANCHI = 1;

    /**
     * Each method reads the current listener and calls it at once when the fragment is attached
     * and a listener is set. Otherwise it wraps the call in a Runnable and queues it for
     * sendPendingEvents.
     */
    public class TelemetryEventQueuer {

        /**
         * Holds the last listener any method read; queued runnables call through these fields when
         * they run, not through the listener present when they were queued.
         */
        private TelemetryListener tl;
        private TelemetryDataListener dl;
        /**
         * A concurrent queue lets Bluetooth callbacks add events while the UI side drains it, and
         * events keep their arrival order.
         */
        private ConcurrentLinkedQueue<Runnable> pendingEvents = new ConcurrentLinkedQueue<>();

        /**
         * Replays queued events in order only once both an activity and a telemetry listener
         * exist. A data listener alone does not start the flush. Called from onAttach and from
         * both listener setters.
         */
        void sendPendingEvents() {
            // The listeners are refreshed first because the queued runnables call through tl and
            // dl.
            tl = telemetryListener;
            dl = dataListener;
            if (isAttached() && tl != null) {
                for (Runnable r : pendingEvents)
                    r.run();
                // Clearing after every event has run keeps the same events from replaying on the
                // next flush.
                pendingEvents.clear();
            }
        }

        /**
         * getActivity returns null while the fragment is detached, which is when events must be
         * held back.
         */
        private boolean isAttached() {
            return getActivity() != null;
        }

        void onDeviceConnected(final String name, final String address) {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onDeviceConnected(name, address);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onDeviceConnected(name, address);
                    }
                });
            }
        }

        void onConnectionFailed(final String error) {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onConnectionFailed(error);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onConnectionFailed(error);
                    }
                });
            }
        }

        void onDeviceDisconnected() {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onDeviceDisconnected();
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onDeviceDisconnected();
                    }
                });
            }
        }

        void onLowBattery() {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onLowBattery();
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onLowBattery();
                    }
                });
            }
        }

        void onReadyToRead() {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onReadyToRead();
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onReadyToRead();
                    }
                });
            }
        }

        void onTransmissionBegin() {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onTransmissionBegin();
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onTransmissionBegin();
                    }
                });
            }
        }

        /**
         * Data events depend on the data listener, not the telemetry listener. The queued form
         * checks dl again because sendPendingEvents only requires the telemetry listener.
         */
        void onDataSent(final String data) {
            dl = dataListener;
            if (isAttached() && dl != null) {
                dl.onDataSent(data);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        if (dl != null)
                            dl.onDataSent(data);
                    }
                });
            }
        }

        void onDataReceived(final String data) {
            dl = dataListener;
            if (isAttached() && dl != null) {
                dl.onDataReceived(data);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        if (dl != null)
                            dl.onDataReceived(data);
                    }
                });
            }
        }

        void onProgressUpdate(final int progress) {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onProgressUpdate(progress);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onProgressUpdate(progress);
                    }
                });
            }
        }

        /**
         * The runnable captures the report and device, so a queued completion still carries them
         * when the fragment reattaches.
         */
        void onReadComplete(final Report report, final JunoDevice junoDevice) {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onReadComplete(report, junoDevice);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onReadComplete(report, junoDevice);
                    }
                });
            }
        }

        /**
         * Passes the accumulated received and sent text with the error code, so the listener sees
         * the exchange that led to the failure.
         */
        void onError(final int error, final String receivedData, final String sentData, final JunoDevice junoDevice) {
            tl = telemetryListener;
            if (isAttached() && tl != null) {
                tl.onError(error, receivedData, sentData, junoDevice);
            } else {
                pendingEvents.add(new Runnable() {
                    @Override
                    public void run() {
                        tl.onError(error, receivedData, sentData, junoDevice);
                    }
                });
            }
        }
    }

    /**
     * Serial-port-profile link owned by this fragment, created in onCreate and shut down in stop.
     */
    private BluetoothSPP bt;
    /**
     * Started with the device name once the link is ready; after that it receives every data byte.
     */
    private Communicator communicator;
    private BluetoothAdapter mBtAdapter;
    /**
     * Full session text in each direction, decoded with ENCODING. It is only ever appended to and
     * is handed to onError.
     */
    private String receivedData = "";
    private String sentData = "";
    /**
     * Created only for versioned devices when they connect, and fed bytes until it reports
     * completion.
     */
    private JunoProtocol.Handshake handshake;
    /**
     * Rebuilt from the Bluetooth name on each connection. Most methods read its version, so they
     * need a connection first.
     */
    private JunoDevice junoDevice;

    private TelemetryListener telemetryListener = null;
    private TelemetryDataListener dataListener = null;
    public TelemetryEventQueuer teq = new TelemetryEventQueuer();
    /**
     * Becomes true once connect falls back to discovery; after that a connection failure is
     * reported instead of retried.
     */
    private boolean isDiscovering = false;
    /**
     * While false, received bytes go to the handshake instead of the Communicator.
     */
    private boolean handshakeComplete = false;
    /**
     * Stays false for 500 ms after connecting, and every byte that arrives before then is dropped.
     */
    private boolean bufferCleared = false;
    /**
     * Juno devices found by discovery that are not bonded; when discovery ends, only the first one
     * is tried.
     */
    private ArrayList<BluetoothDevice> unpairedDevices = new ArrayList<>();
    /**
     * Bonded Juno devices collected in onCreate; connect takes one per call, so each failed
     * attempt moves on to the next.
     */
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
    /**
     * Set by stop; it drops incoming bytes and blocks any new discovery.
     */
    private boolean stopped = false;
    private int connectionType = CONNECTIONTYPE_NW;

    public interface TelemetryListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onConnectionFailed(String message);

        void onLowBattery();

        void onReadyToRead();

        void onTransmissionBegin();

        void onProgressUpdate(int progress);

        void onReadComplete(Report report, JunoDevice junoDevice);

        void onError(int errorCode, String receivedData, String sentData, JunoDevice junoDevice);
    }

    /**
     * start receives the device name when the link is ready, dataReceived then gets each incoming
     * byte, and stop is called from this fragment's stop.
     */
    public interface Communicator {

        void start(String deviceName);

        void stop();

        void dataReceived(byte data);
    }

    /**
     * Sent data arrives as whole messages, received data as one character per byte.
     */
    public interface TelemetryDataListener {
        void onDataSent(String data);

        void onDataReceived(String data);
    }

    /**
     * Both types go into the arguments bundle, where onCreate reads them back.
     */
    public static TelemetryFragment newInstance(int telemetryType, int connectionType) {
        Bundle args = new Bundle();
        args.putInt("telemetryType", telemetryType);
        args.putInt("connectionType", connectionType);
        TelemetryFragment fragment = new TelemetryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callers should use newInstance, because onCreate reads the arguments bundle without checking
     * it for null.
     */
    @Deprecated
    public TelemetryFragment() {

    }

    /**
     * Versioned devices get the payload wrapped by JunoProtocol.createMessage; version zero gets
     * it raw. The log and the data listener see the unwrapped payload. A device must already be
     * connected.
     */
    public void sendMessage(byte[] data) {
        byte[] sendData = data;
        if (junoDevice.getVersionFromName() > 0) {
            sendData = JunoProtocol.createMessage(data);
        }
        bt.send(sendData, false);
        String str = new String(data, Charset.forName(ENCODING));
        sentData = sentData.concat(str);
        teq.onDataSent(str);
    }

    /**
     * Only versioned devices accept the baud command; on version zero a warning is logged and
     * nothing is sent.
     */
    public void setBaudRate(int baudRate) {
        if (junoDevice.getVersionFromName() == 0) {
            Log.w(LOG_TAG, "Changing baud rate is not supported by old Junos");
            return;
        }
        byte[] data = JunoProtocol.createSetBaudCommand(baudRate);
        bt.send(data, false);
    }

    /**
     * The port command is sent unwrapped, unlike sendMessage, and version zero again gets only a
     * warning.
     */
    public void setSerialPort(int port) {
        if (junoDevice.getVersionFromName() == 0) {
            Log.w(LOG_TAG, "Changing serial port is not supported by old Junos");
            return;
        }
        byte[] data = JunoProtocol.createSetPortCommand(port);
        bt.send(data, false);
    }

    /**
     * These methods, called by the Communicator, only forward to the event queue.
     */
    public void setReady() {
        teq.onReadyToRead();
    }

    public void onTransmissionBegin() {
        teq.onTransmissionBegin();
    }

    public void setProgress(int progress) {
        teq.onProgressUpdate(progress);
    }

    /**
     * Passes the current device so the listener knows which Juno produced the report.
     */
    public void finishCommunication(Report report) {
        teq.onReadComplete(report, junoDevice);
    }

    public void endWithError(int error) {
        teq.onError(error, receivedData, sentData, junoDevice);
    }

    /**
     * Setting a listener flushes the events buffered while none was present.
     */
    public void setTelemetryListener(TelemetryListener telemetryListener) {
        this.telemetryListener = telemetryListener;
        teq.sendPendingEvents();
    }

    /**
     * Events raised after removal wait in the queue until a listener is set again.
     */
    public void removeTelemetryListener() {
        telemetryListener = null;
    }

    public void setDataListener(TelemetryDataListener dataListener) {
        this.dataListener = dataListener;
        teq.sendPendingEvents();
    }

    public void removeDataListener() {
        this.dataListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the Bluetooth link and the session survive configuration changes.
        setRetainInstance(true);
        Bundle args = getArguments();
        // Final because the connection listener below captures it to reject unsupported types.
        final int type = args.getInt("telemetryType", TELEMETRYTYPE_SERIALPRINTER);
        connectionType = args.getInt("connectionType", CONNECTIONTYPE_NW);
        // Built with the application context, so the link does not hold a reference to the
        // activity.
        bt = new BluetoothSPP(getActivity().getApplicationContext());
        communicator = createCommunicator(type);

        // Only warns; setup goes on even without Bluetooth.
        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
        }

        // A byte is dropped after stop or before the post-connect delay ends. Otherwise it goes to
        // the Communicator, or to the handshake while that is pending.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte data) {
                if (stopped) {
                    return;
                }
                if (!bufferCleared) {
                    return;
                }

                // Version zero devices have no handshake, so their bytes go straight to the
                // Communicator.
                if (handshakeComplete || junoDevice.getVersionFromName() == 0) {
                    // ISO-8859-1 maps every byte to exactly one char, so the session text keeps
                    // one char per byte.
                    String str = new String(new byte[]{data}, Charset.forName(ENCODING));
                    receivedData = receivedData.concat(str);
                    teq.onDataReceived(str);
                    communicator.dataReceived(data);
                } else {

                    // The byte that completes the handshake is consumed here and not passed on.
                    // The Communicator starts only after the handshake data is stored on the
                    // device.
                    if (handshake.onDataReceived(data)) {
                        handshakeComplete = true;
                        junoDevice.setHandshakeData(handshake.obtainInformation());
                        if (junoDevice.isLowBattery()) {
                            teq.onLowBattery();
                        }
                        communicator.start(junoDevice.getDeviceName());
                    }
                }
            }
        });

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceDisconnected() {
                teq.onDeviceDisconnected();
            }

            // Before discovery, a failure moves on to the next bonded device through connect, and
            // starts discovery when none are left. During discovery the failure is reported.
            public void onDeviceConnectionFailed() {
                if (!isDiscovering) {
                    connect();
                } else {
                    teq.onConnectionFailed("Erro ao conectar com o dispositivo");
                }
            }

            // The device must exist before any send. The start command and handshake object come
            // before the port command, and the port is set before the delayed handshake request.
            public void onDeviceConnected(String name, String address) {
                junoDevice = new JunoDevice(name);
                teq.onDeviceConnected(name, address);
                if (junoDevice.getVersionFromName() > 0) {
                    bt.send(JunoProtocol.createStartCommand(), false);
                    handshake = new JunoProtocol.Handshake();
                }
                if (connectionType == CONNECTIONTYPE_BIANCHI) {
                    if (junoDevice.getVersionFromName() > 0) {
                        setSerialPort(TelemetryManager.PORT_DIRECT);
                    } else {
                        // Listeners have already received onDeviceConnected, so they see a
                        // connection followed by this error.
                        endWithError(ErrorCodes.CONNECTION_NOT_SUPPORTED);
                        return;
                    }
                } else {
                    if (connectionType == CONNECTIONTYPE_NW) {
                        if (junoDevice.getVersionFromName() > 0) {
                            setSerialPort(TelemetryManager.PORT_RS232);
                        }
                    }
                }
                // Version zero supports only the serial-printer type.
                if (junoDevice.getVersionFromName() == 0 && type != TELEMETRYTYPE_SERIALPRINTER) {
                    endWithError(ErrorCodes.TELEMETRY_NOT_SUPPORTED);
                    return;
                }

                // After 500 ms the handshake request is sent, or on version zero the Communicator
                // starts directly. Only then does bufferCleared let received bytes through.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (junoDevice.getVersionFromName() > 0) {
                            bt.send(JunoProtocol.createHandshake(), false);
                        } else {
                            communicator.start(junoDevice.getDeviceName());
                        }
                        bufferCleared = true;
                    }
                }, 500);
            }
        });

        // One receiver handles all three actions, and the single unregister call in stop removes
        // every registration.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        getActivity().getApplicationContext().registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only bonded devices that JunoDevice.isJuno accepts are kept, in the adapter's order, and
        // connect tries them first.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (JunoDevice.isJuno(device))
                this.pairedDevices.add(device);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!bt.isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 385);
        } else if (!bt.isServiceAvailable()) {
            bt.setupService();
            bt.startService(false);
            connect();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        teq.sendPendingEvents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        telemetryListener = null;
        dataListener = null;
        if (getActivity().isFinishing()) {
            stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match the request code used in onStart.
        if (requestCode == 385) {
            if (resultCode == Activity.RESULT_OK) {
                bt.setupService();
                bt.startService(false);
                connect();
            } else {
                teq.onConnectionFailed("Bluetooth não está ativo");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Connects to the next bonded Juno and removes it from the list, so repeated failures walk
     * through all of them. When none remain it starts discovery once, unless stopped.
     */
    public void connect() {
        if (pairedDevices.size() > 0) {
            bt.connect(pairedDevices.get(0).getAddress());
            pairedDevices.remove(0);
        } else if (!isDiscovering && !stopped) {
            isDiscovering = true;
            doDiscovery();
        }
    }

    /**
     * Marks the fragment stopped, drops the listeners, cancels discovery, disconnects and stops
     * the service, stops the Communicator, then unregisters the receiver.
     */
    public void stop() {
        stopped = true;
        telemetryListener = null;
        dataListener = null;
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        bt.disconnect();
        if (bt.isServiceAvailable()) {
            bt.stopService();
        }
        communicator.stop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // ignoring it lets stop run more than once.
            getActivity().getApplicationContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * A scan that is already running is cancelled, so results come from a fresh scan.
     */
    private void doDiscovery() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // A Juno's PIN is derived from its name and set through setPin by reflection. Any
                // exception from the reflection is reported as a pairing failure.
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (JunoDevice.isJuno(btDevice)) {
                        byte[] pinBytes;
                        String password = getDevicePassword(btDevice.getName());
                        pinBytes = password.getBytes();
                        try {
                            Method setPin = btDevice.getClass().getMethod("setPin", byte[].class);
                            setPin.invoke(btDevice, pinBytes);
                        } catch (Exception e) {
                            teq.onConnectionFailed("Pareamento não permitido");
                        }
                    }
                    break;
                // Connects to the first unbonded Juno found, or reports that none was found. A
                // failure after this reaches the connection listener, which reports it because
                // isDiscovering is true.
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (unpairedDevices.size() == 0) {
                        teq.onConnectionFailed("Dispositivo não encontrado");
                    } else {
                        bt.connect(unpairedDevices.get(0).getAddress());
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices are skipped because connect already tried them from the
                    // bonded list.
                    if (JunoDevice.isJuno(device) && device.getBondState() != BluetoothDevice.BOND_BONDED)
                        unpairedDevices.add(device);
                    break;
            }
        }
    };

    /**
     * The first two MD5 digest bytes of the name form an unsigned value from 0 to 65535, which is
     * reduced modulo 10000 and zero-padded. Bytes 0x01 and 0x2C give 300, returned as "0300".
     */
    public String getDevicePassword(String deviceName) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        md.update(deviceName.getBytes());
        byte[] byteData = md.digest();
        // Masking with 0xFF turns each signed byte into 0 to 255 before the shift.
        int first = (byteData[0] & 0xFF) << 8;
        int value = (first | (byteData[1] & 0xFF)) % 10000;
        return String.format("%04d", value);
    }

    /**
     * DEX/UCS and DDCMP share EvaCommunicator, which receives the type; every other value gets
     * SerialCommunicator.
     */
    private Communicator createCommunicator(int type) {
        Communicator c;
        switch (type) {
            case TELEMETRYTYPE_DEXUCS:
            case TELEMETRYTYPE_DDCMP:
                c = new EvaCommunicator(this, type);
                break;
            case TELEMETRYTYPE_SERIALPRINTER:
            default:
                c = new SerialCommunicator(this);
                break;
        }
        return c;
    }
}
