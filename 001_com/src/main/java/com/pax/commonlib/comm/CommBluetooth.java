/*
 * Carries a byte stream to one Bluetooth device over an RFCOMM socket behind IComm. connect()
 * first bonds the device if needed, waiting on btBondStateSynchronizer, which mReceiver updates
 * from bond-state broadcasts. It then tries a secure socket and falls back to repeated insecure
 * attempts until connectTimeout. Once connected, the same receiver watches ACL disconnects and
 * calls disconnect() for the current or pending address. send() writes straight to the socket
 * stream; recv() starts a BTReadThread that copies the input stream into btRingBuffer and polls
 * that buffer until enough bytes arrive, time runs out, a read fails or cancelRecv() is called.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CommBluetooth implements IComm {
    private static final String TAG = "CommBluetooth";
    private Context context;

    /**
     * Address of the live link; connect() returns early when asked for it again, and a disconnect
     * broadcast for it closes the link.
     */
    private String btLastConnectedAddr = null;
    /**
     * Set only during insecure socket attempts, so a disconnect broadcast for that address is also
     * acted on; it is cleared on both success and failure.
     */
    private String btConnectingAddr = null;

    /**
     * Milliseconds, passed to waitForResult for each bond attempt.
     */
    private static final int BOND_TIMEOUT_DEFAULT = 60000;

    private static final int CONN_TIMEOUT_DEFAULT = 20000;
    private static final int TRANS_TIMEOUT_DEFAULT = 20000;

    /**
     * Both are in milliseconds: connectTimeout bounds the insecure retry loop, and transTimeout
     * bounds each recv call.
     */
    private int connectTimeout;
    private int transTimeout;

    private String bluetoothIdentifier; // bluetooth mac

    private BluetoothDevice btDev = null;
    private UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket btsock = null;
    private BluetoothAdapter btAdapter = null;
    private String BT_PAIR_PIN = "0000";
    private BtBondStateSynchronizer btBondStateSynchronizer = new BtBondStateSynchronizer();
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean isConnected = false;

    public CommBluetooth(Context context, String bluetoothIdentifier) {
        // Receiver registrations are made on the application context rather than on the caller's
        // context.
        this.context = context.getApplicationContext();
        connectTimeout = CONN_TIMEOUT_DEFAULT;
        transTimeout = TRANS_TIMEOUT_DEFAULT;

        this.bluetoothIdentifier = bluetoothIdentifier;
    }

    /**
     * Starts bonding through BtAutoBond.createBond on btDev, which connect() sets before calling
     * it; false means the request was refused and connect fails.
     */
    private boolean BtPair(String mac, String pin) throws Exception {
        AppDebug.d(TAG, "try to bond to " + mac + " with pin " + pin);
        if (!BtAutoBond.createBond(btDev.getClass(), btDev)) {
            AppDebug.d(TAG, "createBond failed");
            return false;
        }

        return true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // BOND_NONE and BOND_BONDED both mark the result known so the wait in connect() ends;
            // connect() then reads the bond state itself to tell them apart. BOND_BONDING only
            // logs.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        AppDebug.d(TAG, "state bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        AppDebug.d(TAG, "state bond_none");
                        btBondStateSynchronizer.setResultKnown();
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        AppDebug.d(TAG, "state bonded");
                        btBondStateSynchronizer.setResultKnown();
                        break;
                }
            } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                AppDebug.i(TAG, "received paring request");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                AppDebug.i(TAG, "bluetootch disconnected broadcast received for " + device.getAddress());

                AppDebug.i(TAG, "btLastConnectedAddr is " + btLastConnectedAddr + ", btConnectingAddr is " + btConnectingAddr);
                // Only the current or pending link is closed; broadcasts about other devices are
                // ignored. Exceptions from disconnect() are printed, because a receiver has no
                // caller to pass them to.
                if (device.getAddress().equals(btLastConnectedAddr) || device.getAddress().equals(btConnectingAddr)) {
                    try {
                        CommBluetooth.this.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AppDebug.i(TAG, "ignored, i'm " + btLastConnectedAddr);
                }
            }
        }
    };

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public int getTransTimeout() {
        return transTimeout;
    }

    @Override
    public void setTransTimeout(int timeout) {
        transTimeout = timeout;
    }

    @Override
    public void connect() throws CommException {
        // Connecting again to the same address does nothing; a different address first closes the
        // old link and ignores any error from that.
        if (isConnected) {
            if (bluetoothIdentifier.equals(btLastConnectedAddr)) {
                // already connected, return directly
                return;
            } else {
                AppDebug.i(TAG, btLastConnectedAddr + "-->" + bluetoothIdentifier + ", close previous link with: " + btLastConnectedAddr);
                try {
                    disconnect();
                } catch (Exception e) {
                    AppDebug.i(TAG, "ignoring disconnect exception!");
                }
            }
        }

        try {
            IntentFilter filter = new IntentFilter();

            AppDebug.i(TAG, "connecting bt mac :" + bluetoothIdentifier);
            btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter == null) {
                // This IOException and every other failure below are caught at the end and
                // rethrown as CommException(-131073).
                throw new IOException("No bluetooth available!");
            }

            if (!btAdapter.isEnabled()) {
                throw new IOException("bluttooth is not enabled!");
            }

            btDev = btAdapter.getRemoteDevice(bluetoothIdentifier);
            // Discovery is cancelled before bonding and connecting, since an active scan slows
            // connection setup.
            btAdapter.cancelDiscovery();

            boolean bondResult = true;
            // Bonding runs only for an unbonded device; a bonded or bonding device goes straight
            // to the socket.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                int MAX_BOND_TRY_COUNTS = 5;
                int tryBondCounts = 0;
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                context.registerReceiver(mReceiver, filter);

                AppDebug.i(TAG, "try bond...");

                // Up to 5 attempts, but only a BOND_NONE outcome counts as one; if the state is
                // still BOND_BONDING after the wait, the loop runs again without counting.
                while (tryBondCounts < MAX_BOND_TRY_COUNTS) {

                    try {
                        btBondStateSynchronizer.setResultUnKnown();
                        bondResult = BtPair(bluetoothIdentifier, BT_PAIR_PIN);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bondResult = false;
                        throw new IOException("bluetooth bond exception");
                    } finally {
                        // In finally, so a false or throwing createBond unregisters the receiver
                        // and fails connect without further attempts.
                        if (!bondResult) {
                            context.unregisterReceiver(mReceiver);
                            throw new IOException("bluetooth bond failed");
                        }
                    }

                    try {
                        AppDebug.i(TAG, "waiting for bond result....");
                        // Blocks up to 60000 ms or until the receiver reports BOND_NONE or
                        // BOND_BONDED; an interrupt is printed and the state check below still
                        // runs.
                        btBondStateSynchronizer.waitForResult(BOND_TIMEOUT_DEFAULT, btDev);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // bond success, exit while
                        break;
                    }

                    if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                        tryBondCounts ++;
                        AppDebug.w(TAG, "bt bond none,try again : " + tryBondCounts);

                        // A fresh adapter and device object are fetched before the next attempt.
                        btAdapter = BluetoothAdapter.getDefaultAdapter();
                        btDev = btAdapter.getRemoteDevice(bluetoothIdentifier);
                    }
                }

                AppDebug.i(TAG, "waked up...");
                context.unregisterReceiver(mReceiver);

                if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
                    AppDebug.w(TAG, "bt not bonded");
                    throw new IOException("bluetooth not bonded");
                }

                SystemClock.sleep(5000);
            }

            boolean isRfcommConnectOk = true;

            try {
                AppDebug.i(TAG, "trying createRfcommSocketToServiceRecord...");
                // First try is a secure RFCOMM socket to BT_UUID; any failure, including one from
                // connect(), switches to the insecure retry loop.
                btsock = btDev.createRfcommSocketToServiceRecord(BT_UUID);
                btsock.connect();
            } catch (Exception e) {

                AppDebug.e(TAG, "createRfcommSocketToServiceRecord connect failed!");
                isRfcommConnectOk = false;
            }

            if (!isRfcommConnectOk) {

                //bt connect failed
                int count = 0;
                // Sleeps grow by one second per failure: with the 20000 ms default, the waits
                // after failures 1 to 5 already total 15 s, so only a few attempts fit. The
                // deadline is checked only before each attempt, so the last sleep can end after
                // it.
                long end = System.currentTimeMillis() + connectTimeout;  // current time + connect timeout
                while (System.currentTimeMillis() < end) {
                    try {
                        count++;

                        AppDebug.w(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + count);

                        btConnectingAddr = bluetoothIdentifier;

                        btsock = btDev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
                        btsock.connect();

                        isRfcommConnectOk = true;
                        AppDebug.d(TAG, "createInsecureRfcommSocketToServiceRecord success");
                        break;

                    } catch (Exception e) {

                        AppDebug.e(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
                        isRfcommConnectOk = false;
                        SystemClock.sleep(count * 1000);     // avoid busy loop, sleep some time then reconnect
                        continue;
                    }
                }

                // check weather connected or not
                if (!isRfcommConnectOk) {
                    // Caught by the outer catch and rethrown with the same code.
                    throw new CommException(-131073);
                }
            }

            btConnectingAddr = null;
            inputStream = btsock.getInputStream();
            outputStream = btsock.getOutputStream();

            // The flag and address are set only after both streams are obtained, so a failure
            // there leaves getConnectStatus reporting DISCONNECTED.
            isConnected = true;
            btLastConnectedAddr = bluetoothIdentifier;

            AppDebug.i(TAG, "BT connected.");

            // filter still holds the bond actions if bonding ran, so those broadcasts keep
            // reaching the receiver while connected.
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so a later disconnect broadcast for this address is not taken for a pending
            // link.
            btConnectingAddr = null;
            throw new CommException(-131073);
        }
    }

    @Override
    public ConnectStatus getConnectStatus() {
        // Reports only the local flag; a dropped link shows as DISCONNECTED only after the
        // disconnect broadcast has run disconnect().
        if (isConnected) {
            return ConnectStatus.CONNECTED;
        }
        else {
            return ConnectStatus.DISCONNECTED;
        }
    }

    /**
     * The streams, flag and last address are cleared and the receiver unregistered in finally,
     * even when close throws.
     */
    @Override
    public void disconnect() throws CommException {
        try {
            if (btsock != null) {
                btsock.close();
                btsock = null;
                AppDebug.i(TAG, "bt closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A close failure surfaces as CommException(-131076), after the finally block has
            // reset the state.
            throw new CommException(-131076);
        } finally {
            inputStream = null;
            outputStream = null;
            isConnected = false;
            btLastConnectedAddr = null;
            // connect registers the receiver again
            try {
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException notRegistered) {
            }
            AppDebug.i(TAG, "close finally");
        }
    }

    @Override
    public void send(byte[] data) throws CommException {
        try {
            // outputStream is null before connect and after disconnect; the resulting exception
            // becomes CommException(-131074), like any write error.
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131074);
        }
    }

    /**
     * Set by the reader thread when a read fails and checked by recv(), which rethrows it and
     * starts a new reader on its next call.
     */
    private IOException btIoException = null;
    private BTReadThread btReadThread = null;
    private RingBuffer btRingBuffer;

    /**
     * Copies socket input into btRingBuffer until a read fails; disconnect() does not stop it
     * directly.
     */
    class BTReadThread extends Thread {
        private  byte[] tmpBuffer = new byte[10 * 1024];

        public BTReadThread() {
            // Created in the constructor on the recv() caller's thread, so each new reader
            // replaces the ring buffer and any unread bytes are dropped.
            btRingBuffer = new RingBuffer(tmpBuffer.length);
        }

        @Override
        public void run() {
            Looper.prepare();
            for (;;) {
                try {
                    // After a disconnect there is no stream; this ends the reader as a read error.
                    InputStream in = inputStream;
                    if (in == null) {
                        throw new IOException("not connected");
                    }
                    int len = in.read(tmpBuffer);
                    // -1 means end of stream; it is turned into an error so the thread ends.
                    if (len < 0) {
                        throw new IOException("input stream read error: " + len);
                    }

                    btRingBuffer.write(tmpBuffer, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    btIoException = e;
                    return;
                }
            }
        }
    };

    @Override
    public byte[] recv(int expLen) throws CommException {
        // A length of zero or less returns an empty array without starting a reader.
        if (expLen <= 0) {
            return new byte[0];
        }

        // A reader that failed has already returned; forgetting it here lets the block below start
        // a new one, for example after a reconnect.
        if (btIoException != null) {
            btReadThread = null;
            btIoException = null;
        }

        if (btReadThread == null) {
            btReadThread = new BTReadThread();
            btReadThread.start();
        }

        byte[] buf = new byte[expLen];

        try {
            int totalLen = 0;
            long countDown = transTimeout;

            long end = System.currentTimeMillis() + countDown;  // current time + timeout

            // Cleared on entry, so cancelRecv() affects only a recv that is already looping; a
            // cancel issued before the call is lost.
            cancelRecvFlag = false; // reset recv cancel flag

            // Busy-polls the ring buffer with Thread.yield between reads. On timeout it returns
            // what arrived rather than failing: asking for 10 bytes when 4 arrive within
            // transTimeout gives a 4-byte array.
            while (totalLen < expLen  && System.currentTimeMillis() < end) {
                if (cancelRecvFlag) {
                    AppDebug.w(TAG, "recv cancelled! currently recved " + totalLen);

                    throw new CommException(-131079);
                }

                // read is asked for at most the bytes still missing and returns how many it copied
                // into buf at offset totalLen.
                int cLen = btRingBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                Thread.yield();

                // A reader error is checked after each read, so the call fails with -131075 even
                // if some bytes were already gathered.
                if (btIoException != null) {
                    throw btIoException;
                }
            }

            if (totalLen == 0) {
                AppDebug.w(TAG, "recv nothing");
            }

            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);
            return ret;
        } catch (CommException ce) {
            ce.printStackTrace();
            // Only the cancel code passes through unchanged; every other failure becomes -131075.
            if (ce.getExceptionCode() == -131079) {
                throw ce;
            }
            throw new CommException(-131075);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(-131075);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        if (btRingBuffer != null) {
            // Returns what btRingBuffer holds without waiting, or an empty array before any recv()
            // has created a reader.
            return btRingBuffer.read();
        } else { return new byte[0]; }
    }

    @Override
    public void reset() {
        // Clears buffered input; does nothing before the first recv().
        if (btRingBuffer != null) {
            btRingBuffer.reset();
        }
    }

    private volatile boolean cancelRecvFlag;

    @Override
    public void cancelRecv() {
        // Read by the recv loop on its next round, which then throws CommException(-131079).
        cancelRecvFlag = true;
    }
}
