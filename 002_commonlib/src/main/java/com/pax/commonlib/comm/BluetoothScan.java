/*
 * Finds nearby classic Bluetooth devices for a fixed number of seconds and reports them to one
 * listener. start() reports bonded devices first, registers discoveryReceiver for found and
 * discovery-finished broadcasts, and starts a thread that runs runDiscovery(). The receiver
 * filters found devices and drops repeats by address using discoveredDevices. It restarts
 * discovery each time discovery ends while more than a second of scan time remains. The thread
 * polls until the deadline, a stop() request or Bluetooth being switched off, then unregisters the
 * receiver, calls stop() and posts onFinished.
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

/**
 * Scan surrounding Bluetooth devices.
 */
public class BluetoothScan {

    /**
     * Both callbacks are posted through handler, so they run on the looper of the thread that
     * created the scanner, not on the scan thread.
     */
    public static interface BtScanListener {
        public void onDiscovered(BtDevice dev);

        public void onFinished();

    }

    /**
     * Holds the name and address copied from a BluetoothDevice; the address is what repeats are
     * matched on.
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

    private static BluetoothScan sInstance;
    private BtScanListener listener;

    /* written by the receiver on the main thread and cleared by stop() on the scan thread */
    private CopyOnWriteArrayList<BtDevice> discoveredDevices;

    private Context context;

    /**
     * Non-null from start() until runDiscovery() ends; start() uses it to refuse a second scan,
     * and the receiver treats null as no scan running.
     */
    private volatile Thread scanThread;

    /**
     * Wall-clock end of the scan in milliseconds, read by both the polling loop and the receiver's
     * restart decision.
     */
    private long scanDeadline = 0;
    /**
     * Scan length in seconds; start() multiplies it by 1000.
     */
    private long scanTimeout;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by stop() so the polling loop in runDiscovery() ends early; stop() runs on threads other
     * than the scan thread.
     */
    private volatile boolean stopRequested = false;

    /**
     * Bound to the looper of the thread that constructs the instance, so the first getInstance
     * call must come from a thread with a looper.
     */
    private Handler handler = new Handler();

    /**
     * Only the first call's context, listener and timeout are used; later calls get the existing
     * scanner unchanged.
     */
    public static synchronized BluetoothScan getInstance(Context context,
                                                         BtScanListener listener, int timeout) {
        if (sInstance == null) {
            sInstance = new BluetoothScan(context, listener, timeout);
        }
        return sInstance;
    }

    private BluetoothScan(Context context, BtScanListener listener, long timeout) {
        this.context = context;
        this.listener = listener;
        this.scanTimeout = timeout;
    }


    /**
     * While a scan thread exists, a second call is logged and ignored.
     */
    public synchronized void start() {
        if (null != scanThread) {
            AppDebug.w("BluetoothScan", "Scanning is already in progress, ignore current operation!");
            return;
        }

        AppDebug.d("BluetoothScan", "start scanning...");
        discoveredDevices = new CopyOnWriteArrayList<BtDevice>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off or absent, onFinished is posted with no devices reported, and no
        // receiver or thread is created, so a later start() can try again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            AppDebug.e("BluetoothScan", "please enable bt firstly!");

            if (null != listener) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }

            return;
        }
        // Bonded devices are put in the list before discovery, so the receiver skips them if
        // discovery finds them again.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices, add each one to the device list
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice eachDevice : pairedDevices) {
                AppDebug.d("BluetoothScan", "bonded device - " + "name: " + eachDevice.getName() + " addr: " + eachDevice.getAddress());
                final BtDevice btDevice = new BtDevice();
                btDevice.setAddress(eachDevice.getAddress());
                btDevice.setName(eachDevice.getName());
                discoveredDevices.add(btDevice);
                if (null != listener) {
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
        context.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);

        // Set before the scan thread starts, so a stop() right after start() is kept, and a
        // discovery-finished broadcast from the thread's cancel sees this scan's deadline.
        stopRequested = false;
        scanDeadline = System.currentTimeMillis() + scanTimeout * 1000;

        // The thread blocks in a polling loop until the scan ends, so start() returns at once.
        scanThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runDiscovery();
            }
        });

        scanThread.start();


    }

    /**
     * Empties the device list, cancels discovery and, if a scan thread exists, tells its loop to
     * end; that thread then unregisters the receiver and posts onFinished.
     */
    public synchronized void stop() {

        if (discoveredDevices != null) {
            discoveredDevices.clear();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (null != scanThread) {
            stopRequested = true;
        }


    }

    /**
     * Runs on the scan thread. Any discovery already running is cancelled before discovery
     * starts.
     */
    private void runDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();

        // Checks every 10 ms; with a timeout of 10 the loop ends about 10,000 ms after start()
        // unless stop() or a disabled adapter ends it sooner.
        while (!stopRequested && System.currentTimeMillis() < scanDeadline) {
            SystemClock.sleep(10);

            if (!bluetoothAdapter.isEnabled()) {
                AppDebug.w("BluetoothScan", "bt adapter disabled, quit scanning!");
                break;
            }
        }

        AppDebug.d("BluetoothScan", "unregisterReceiver...");

        // unregisterReceiver throws if the receiver is not registered; the error is only printed
        // so onFinished is still posted.
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancels any discovery still running and empties the list before listeners hear the scan
        // is over.
        stop();

        if (null != listener) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }

        // Clearing it lets a later start() begin a new scan.
        scanThread = null;

    }

    /**
     * The BroadcastReceiver that listens for discovered devices and restarts or stops discovery when it finishes
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // Registered without a handler, so this runs on the main thread.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice foundDevice = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                int currentapiVersion = Build.VERSION.SDK_INT;
                AppDebug.d("BluetoothScan", "currentapiVersion=" + currentapiVersion);
                // On API 18 and above, LE-only and unknown device types are dropped and classic or
                // dual-mode ones go on; on older releases every found device goes on.
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int deviceType = foundDevice.getType();
                    if (BluetoothDevice.DEVICE_TYPE_LE == deviceType) {
                        AppDebug.w("BluetoothScan", "Is BLE" + ", name: " + foundDevice.getName() + " mac: " + foundDevice.getAddress() + " ignore it");
                        return;
                    } else if (BluetoothDevice.DEVICE_TYPE_CLASSIC == deviceType) {
                        AppDebug.d("BluetoothScan", "Is Classic" + ", name: " + foundDevice.getName() + " mac: " + foundDevice.getAddress());
                    } else if (BluetoothDevice.DEVICE_TYPE_DUAL == deviceType) {
                        AppDebug.d("BluetoothScan", "Is Dual" + ", name: " + foundDevice.getName() + " mac: " + foundDevice.getAddress());
                    } else {
                        AppDebug.d("BluetoothScan", "Unknow type");
                        return;
                    }
                }

                // Nameless devices are not added to the list, so a later report of the same
                // address with a name is still accepted.
                if (null == foundDevice.getName() || foundDevice.getName().isEmpty()) {
                    AppDebug.w("BluetoothScan", "scanned device " + foundDevice.getAddress() + " with empty name (" + foundDevice.getName() + "), ignore it, may report later!");
                    return;
                }
                // Matches by address against everything already in this scan's list, bonded
                // devices included.
                boolean found = false;
                for (BtDevice dev : discoveredDevices) {
                    if (dev.getAddress().equals(foundDevice.getAddress())) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    AppDebug.w("BluetoothScan", foundDevice.getName() + "  " + foundDevice.getAddress() + " already scanned! ignore it");
                    return;
                }
                final BtDevice btDevice = new BtDevice();
                btDevice.setAddress(foundDevice.getAddress());
                btDevice.setName(foundDevice.getName());
                discoveredDevices.add(btDevice);
                if (null != listener) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });

                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery is finished
                long remained = (scanDeadline - System.currentTimeMillis());
                // With a timeout of 10 and discovery ending 4,000 ms in, remained is 6,000 and
                // discovery restarts; ending at 9,500 ms leaves 500 and the scan stops.
                AppDebug.d("BluetoothScan", "ACTION_DISCOVERY_FINISHED, time left " + remained);

                //must do rescan to discover devices if scanning timeout not reached.
                if (remained <= 1000 || null == scanThread) {
                    // stop() sets stopRequested, so the scan thread leaves its loop before the
                    // deadline and does the cleanup.
                    AppDebug.d("BluetoothScan", "stop scan");
                    stop();
                } else {
                    if (null != bluetoothAdapter) {
                        AppDebug.d("BluetoothScan", "restart scanning");
                        // Each restart can report devices that were skipped earlier for having no
                        // name.
                        bluetoothAdapter.cancelDiscovery();
                        bluetoothAdapter.startDiscovery();
                    } else {
                        AppDebug.e("BluetoothScan", "should NOT happen!");
                        stop();
                    }
                }

            }
        }
    };

}
