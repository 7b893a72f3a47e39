/*
 * Finds classic Bluetooth devices for a set time and reports each one once to a listener. start()
 * reports bonded devices, registers mReceiver for found and discovery-finished broadcasts, and
 * launches a worker thread that starts discovery and waits for the deadline, a stop() or the
 * adapter being switched off. The receiver filters found devices and restarts discovery when a
 * round ends with more than a second left. The worker then unregisters the receiver, calls stop()
 * and posts onFinished. A non-null scanningThread marks a running scan, and start() refuses a
 * second one until the worker clears it.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothScan {

    /**
     * Callbacks are posted through handler, so they run on the thread whose Looper handler is
     * bound to, not on the worker thread.
     */
    public static interface BtScanListener {
        void onDiscovered(BtDevice btDevice);

        void onFinished();
    }

    /**
     * Plain name and address pair handed to the listener; duplicates are detected by address only.
     */
    public static class BtDevice {
        private String name;
        private String address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    private static final String TAG = "BluetoothScan";

    private Context context;
    private BtScanListener listener;
    /**
     * new Handler() binds to the Looper of the thread that builds the instance, which is the first
     * getInstance caller, so that thread needs a Looper.
     */
    private Handler handler = new Handler();
    private BluetoothAdapter mBtAdapter;
    /* written by the receiver on the main thread and cleared by stop() on the scan thread */
    private CopyOnWriteArrayList<BtDevice> btDevicesArrayList;

    private static BluetoothScan instance;

    private BluetoothScan(Context context, BtScanListener listener, long timeout) {
        this.context = context;
        this.listener = listener;
        this.timeout = timeout;
    }

    /**
     * Only the first call builds the instance; later calls return it and do not use their context,
     * listener or timeout. timeout is in seconds, see timeEnd.
     */
    public static synchronized BluetoothScan getInstance(Context context, BtScanListener listener, int timeout) {
        if (instance == null) {
            instance = new BluetoothScan(context, listener, timeout);
        }
        return instance;
    }

    /**
     * Non-null from start() until the worker's last step; start() rejects a new scan and the
     * receiver restarts discovery only while it is set.
     */
    private volatile Thread scanningThread;

    /**
     * Absolute deadline in epoch milliseconds, shared by the worker loop and the restart check in
     * the receiver.
     */
    private long timeEnd;

    private long timeout;

    public synchronized void start() {
        if (scanningThread != null) {
            AppDebug.w(TAG, "Scanning is already in progress, ignore current operation!");
            return;
        }

        AppDebug.d(TAG, "start scanning...");

        // A new list per scan, so duplicate checks start empty each time.
        btDevicesArrayList = new CopyOnWriteArrayList<>();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Even with Bluetooth off or absent the caller still gets onFinished, and no receiver is
        // registered in this case.
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            AppDebug.e(TAG, "please enable bt firstly!");
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }
            return;
        }

        // add already paired
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {

                AppDebug.d(TAG, "bonded device - name: " + device.getName() + " addr: " + device.getAddress());

                // Bonded devices are reported before discovery and kept in the list, so a later
                // ACTION_FOUND for the same address is dropped as already scanned.
                final BtDevice btDevice = new BtDevice();
                btDevice.setAddress(device.getAddress());
                btDevice.setName(device.getName());
                btDevicesArrayList.add(btDevice);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });
                }
            }
        }

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action, and the single unregisterReceiver in
        // doDiscovery removes both. onReceive runs on the main thread by default.
        context.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);

        // Set before the worker starts, so a stop() right after start() is kept, and a
        // discovery-finished broadcast from the worker's cancel sees this scan's deadline.
        scanFinished = false;

        // timeout is in seconds: with timeout 12 the deadline is now plus 12000 ms.
        timeEnd = System.currentTimeMillis() + timeout * 1000;

        scanningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doDiscovery();
            }
        });

        scanningThread.start();
    }

    /**
     * Called by the user, by the worker at the end and by the receiver. It clears the list and
     * cancels discovery; setting scanFinished makes the worker loop exit within about 10 ms, after
     * which the worker still unregisters and posts onFinished. With no scan running, only the
     * clear and cancel happen.
     */
    public synchronized void stop() {

        if (btDevicesArrayList != null) {
            btDevicesArrayList.clear();
        }

        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        if (scanningThread != null) {
            scanFinished = true;
        }
    }

    private volatile boolean scanFinished;

    /**
     * Runs on the worker thread. Any discovery already in progress is cancelled first, so
     * startDiscovery begins a new round.
     */
    private void doDiscovery() {

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();

        // Polls every 10 ms, so timeout 12 gives at most about 1200 rounds. Rounds that end early
        // are restarted by the receiver, not here.
        while (!scanFinished && (System.currentTimeMillis() < timeEnd)) {
            SystemClock.sleep(10);
            if (!mBtAdapter.isEnabled()) {
                AppDebug.w(TAG, "bt adapter disabled, quit scanning!");
                break;
            }
        }

        AppDebug.d(TAG, "unregisterReceiver...");

        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is only
            // printed, so onFinished is still posted.
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stop();

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }

        // Cleared last, so start() keeps refusing until onFinished has been queued.
        scanningThread = null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // get the bluetooth device we scanned in "found" stage.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // filter with device type
                int currentapiVersion = Build.VERSION.SDK_INT;
                AppDebug.d(TAG, "currentapiVersion=" + currentapiVersion);
                // Type filtering uses getType, which exists from API 18; on older versions every
                // device goes on to the name and duplicate checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int deviceType = device.getType();

                    // Devices that are low-energy only, or of unknown type, are dropped; classic
                    // and dual-mode devices continue.
                    if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                        AppDebug.w(TAG, "Is BLE, name: " + device.getName() + " mac: " + device.getAddress() + " ignore it");
                        return;
                    } else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        AppDebug.d(TAG, "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                    } else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        AppDebug.d(TAG, "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                    } else {
                        AppDebug.d(TAG, "Unknow type");
                        return;
                    }
                }

                // check if device name is empty,  known system send empty name device
                if (device.getName() == null || device.getName().isEmpty()) {
                    // Nothing is stored for such a device, so a later broadcast that carries its
                    // name can still add it.
                    AppDebug.w(TAG, "scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
                    return;
                }

                // check weather device already scanned
                boolean deviceScanned = false;
                // Iterates a snapshot of the copy-on-write list, so a concurrent clear from stop()
                // does not disturb the loop.
                for (BtDevice dev : btDevicesArrayList) {
                    if (dev.getAddress().equals(device.getAddress())) {
                        deviceScanned = true;
                        break;
                    }
                }

                if (deviceScanned) {
                    AppDebug.w(TAG, device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                    return;
                }

                final BtDevice btDevice = new BtDevice();
                btDevice.setAddress(device.getAddress());
                btDevice.setName(device.getName());
                btDevicesArrayList.add(btDevice);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });
                }
            }
            // When discovery is finished, restart it if enough time is left
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restarts only with more than 1000 ms left and a worker running. With 4000 ms
                // left discovery starts again; with 800 ms left stop() ends the worker before the
                // deadline.
                long timeLeft = timeEnd - System.currentTimeMillis();
                AppDebug.d(TAG, "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
                if (timeLeft > 1000 && scanningThread != null) {
                    if (mBtAdapter != null) {
                        AppDebug.d(TAG, "restart scanning");
                        mBtAdapter.cancelDiscovery();
                        mBtAdapter.startDiscovery();
                    } else {
                        AppDebug.e(TAG, "should NOT happen!");
                        stop();
                    }
                } else {
                    AppDebug.d(TAG, "stop scan");
                    stop();
                }
            }
        }
    };
}
