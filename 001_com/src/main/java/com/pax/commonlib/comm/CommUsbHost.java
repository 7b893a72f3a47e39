/*
 * Drives a USB peripheral through Android's USB host API: it lists the attached devices, lets a
 * caller pick one by vendor/product id or by interface class triple, then asks for permission,
 * claims a matching interface and finds its in/out endpoints. send, recv, reset and
 * recvNonBlocking either use plain bulk transfers or, when isPaxDev is set, a framed protocol in
 * which every transfer is a small packet with a sequence nibble, a packet id, a length and an XOR
 * checksum. cmdStatus, cmdBulkOut and cmdBulkIn build those packets and share the seq counter and
 * the rx_left/tx_left window fields. connect must follow one of the two device setters, and
 * disconnect undoes connect and clears the chosen device. The public transfer methods hold the
 * object's monitor, so only one runs at a time.
 */
package com.pax.commonlib.comm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.log.AppDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CommUsbHost implements IComm {
    private static final String TAG = "CommUsbHost";
    /**
     * Replaced by a fresh instance on every requestPermission call; the permission receiver
     * signals it and the connecting thread waits on it.
     */
    private UsbSynchronizer mUsbSynchronizer;
    private Context context;
    private static final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";

    private UsbManager mUsbManager;

    /**
     * The chosen device and the class/subclass/protocol triple that connect matches against its
     * interfaces; set only by setPaxSpecialUsbDevice or setTobeConnectedUSBDevice.
     */
    private UsbDevice mDevice;
    private int mInterfaceClass;
    private int mInterfaceSubclass;
    private int mInterfaceProtocol;
    /**
     * Compared with UsbEndpoint.getType() in findEndpoints, so it must be one of the
     * UsbConstants.USB_ENDPOINT_XFER_* values.
     */
    private int mEndPointXfet;
    private int connectTimeout;
    private int transTimeout;

    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;
    private UsbDeviceConnection mDeviceConnection = null;

    /**
     * Chooses the framed packet protocol over plain bulk transfers in send, recv, reset and
     * recvNonBlocking.
     */
    private boolean isPaxDev = false;
    /* volatile: disconnect and cancelRecv end a receive running on another thread */
    private volatile boolean isRecving = false;
    /**
     * Set only after connect has claimed the interface and found endpoints; cleared by disconnect,
     * which a matching detach broadcast also calls.
     */
    private boolean isConnected = false;

    public static final int PAX_VID = 0x1234;
    public static final int PAX_PID = 0x0101;
    private final int PAX_INTERFACECLASS = 0xff;
    private final int PAX_INTERFACESUBCLASS = 0x00;
    private final int PAX_INTERFACEPROTOCOL = 0x00;
    private final int PAX_ENDPOINT_XFER_BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;

    /**
     * Both in milliseconds: the connect timeout bounds the wait for the user's permission answer,
     * and the trans timeout bounds a whole send or recv.
     */
    private static final int CONN_TIMEOUT_DEFAULT = 20000;
    private static final int TRANS_TIMEOUT_DEFAULT = 10000;

    // pax link packet ids
    private static final byte UF_DEV_LINK_DATA = 1;
    /**
     * The id sits in the low nibble of header byte 1. DATA marks a read request and its payload
     * reply. STATUS marks a status query and a reply carrying the device's tx_left and rx_left.
     */
    private static final byte UF_DEV_LINK_STATUS = 2;

    /**
     * AppDebug's flags are static, so this changes logging for the whole process; errors and
     * warnings stay on whatever isDebug is.
     */
    private void setDebugLogEnabled(boolean isDebug) {
        AppDebug.DEBUG_D = isDebug;
        AppDebug.DEBUG_E = true;
        AppDebug.DEBUG_I = isDebug;
        AppDebug.DEBUG_V = isDebug;
        AppDebug.DEBUG_W = true;
    }

    /**
     * One interface's class, subclass and protocol as reported by the device; these are the values
     * setTobeConnectedUSBDevice expects.
     */
    public class UsbDeviceInterface {
        public int interfaceClass, interfaceSubclass, interfaceProtocol;
    }

    /**
     * Pairs a device with its interface triples, listed in interface index order, so a caller can
     * choose which device and interface to connect.
     */
    public class UsbDeviceInfo {
        private UsbDevice device;
        private ArrayList<UsbDeviceInterface> deviceInterfaces;

        public UsbDevice getDevice() {
            return device;
        }

        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        public ArrayList<UsbDeviceInterface> getDeviceInterfaces() {
            return deviceInterfaces;
        }

        public void setDeviceInferfaces(ArrayList<UsbDeviceInterface> deviceInferfaces) {
            this.deviceInterfaces = deviceInferfaces;
        }
    }

    /**
     * Keeps the application context, because the receivers registered in connect and
     * requestPermission must be unregistered later on the same Context object.
     */
    public CommUsbHost(Context context) {
        this.context = context.getApplicationContext();
        setDebugLogEnabled(true);
        mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        isPaxDev = false;

        connectTimeout = CONN_TIMEOUT_DEFAULT;
        transTimeout = TRANS_TIMEOUT_DEFAULT;
    }

    /**
     * 获取当前 支持usb host 的 所有usb设备
     *
     * @return
     */
    public ArrayList<UsbDeviceInfo> getPeerDevice() {
        // Returns an empty list, not null, when the platform lacks USB host support or no device
        // is attached.
        AppDebug.d(TAG, ">>>GetPeerDevice");
        ArrayList<UsbDeviceInfo> usbDevArry = new ArrayList<UsbDeviceInfo>();

        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST)) {
            AppDebug.d(TAG, "SUPPORT USB HOST!");

            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            AppDebug.d(TAG, "device count: " + deviceList.size());
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                AppDebug.d(TAG, "name: " + device.getDeviceName());
                AppDebug.d(TAG, "vid: " + device.getVendorId());
                AppDebug.d(TAG, "pid: " + device.getProductId());

                UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
                usbDeviceInfo.setDevice(device);
                // Only the interface triples are captured; endpoints are looked up later in
                // connect, after permission is granted.
                usbDeviceInfo.setDeviceInferfaces(findAllInterface(device));
                usbDevArry.add(usbDeviceInfo);
            }
        } else {
            AppDebug.e(TAG, "NOT SUPPORT USB HOST!");
        }

        return usbDevArry;
    }

    /**
     * 设置pax设备
     *
     * @param device
     * @return 0:成功 ;-1:失败
     */
    public int setPaxSpecialUsbDevice(UsbDevice device) {

        // A device with any other vendor/product pair is rejected and the previously chosen device
        // and settings stay as they were.
        if (PAX_VID != device.getVendorId() || PAX_PID != device.getProductId()) {//检查USB传过来的 VID:PID
            AppDebug.e(TAG, "device vid & pid not pax");
            return -1;
        } else {
            mDevice = device;
            isPaxDev = true;
            // Fixed interface triple and bulk transfer type used to claim the pax interface;
            // connect picks the first interface matching them.
            mInterfaceClass = PAX_INTERFACECLASS;
            mInterfaceSubclass = PAX_INTERFACESUBCLASS;
            mInterfaceProtocol = PAX_INTERFACEPROTOCOL;
            mEndPointXfet = PAX_ENDPOINT_XFER_BULK;
        }
        return 0;
    }

    /**
     * 设置USb设备
     *
     * @param device       当前选定的usb设备
     * @param endPointXfet 端点的传输类型(UsbConstants.USB_ENDPOINT_XFER_*)
     */
    public void setTobeConnectedUSBDevice(UsbDevice device, int interfaceClass, int interfaceSubclass, int interfaceProtocol, int endPointXfet) {
        // Clears isPaxDev, so later transfers use plain bulk calls even if the device was earlier
        // set with setPaxSpecialUsbDevice.
        mDevice = device;
        isPaxDev = false;
        mInterfaceClass = interfaceClass;
        mInterfaceSubclass = interfaceSubclass;
        mInterfaceProtocol = interfaceProtocol;
        mEndPointXfet = endPointXfet;
    }

    /**
     * <p>connect:以下操作 在连接之前使用有效<br>
     * {@link #setPaxSpecialUsbDevice(UsbDevice device) } 设置PAX USB设备<br>
     * {@link #setTobeConnectedUSBDevice(UsbDevice, int, int, int, int) } 设置USB设备
     *
     * @throws CommException
     */
    @Override
    public void connect() throws CommException {
        // Steps run in a fixed order: permission, interface match, open and claim, endpoint
        // lookup, then the detach listener. Each failure throws the same code, so the log line is
        // the only way to tell which step failed.
        AppDebug.d(TAG, ">>>connect");

        if (null == mDevice) {
            AppDebug.e(TAG, "not set device to be connected");
            throw new CommException(-131073);
        }

        // Blocks the calling thread for up to connectTimeout while the user answers the permission
        // dialog; a timeout leaves the result negative and connect fails.
        int retcode = requestPermission(mDevice, connectTimeout);
        if (retcode < 0) {
            AppDebug.e(TAG, "requestPermission error");
            throw new CommException(-131073);
        }

        // Matching needs the device's interface list, which is only read after permission is held.
        UsbInterface intf = findSpecilInterface(mDevice);
        if (intf == null) {
            AppDebug.e(TAG, "findInterface error");
            throw new CommException(-131073);
        }

        // setInterface first closes any connection left open by an earlier connect, so calling
        // connect twice doesn't leak the old one.
        if (!setInterface(mDevice, intf)) {
            AppDebug.e(TAG, "setInterface error");
            throw new CommException(-131073);
        }

        if (!findEndpoints()) {
            AppDebug.e(TAG, "findEndpoints error");
            // releases the claimed interface and closes the connection
            setInterface(null, null);
            throw new CommException(-131073);
        }

        // Set before the receiver is registered, so a detach that arrives right away sees a
        // connected state and tears it down.
        isConnected = true;

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The receiver is registered only once per connection; disconnect unregisters it and nulls
        // the field, so the next connect registers a new one.
        if (mUsbReceiver == null) {
            AppDebug.d(TAG, "registerReceiver mUsbReceiver\n");//注册USB插拔事件监听客户端
            mUsbReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    AppDebug.d(TAG, "vid=" + device.getVendorId());
                    AppDebug.d(TAG, "pid=" + device.getProductId());
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        AppDebug.d(TAG, "ACTION_USB_DEVICE_ATTACHED");
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        AppDebug.w(TAG, ">>>ACTION_USB_DEVICE_DETACHED");
                        // Matches by vendor and product id only, so detaching any device with the
                        // same pair ends this connection.
                        if ( mDevice != null && device.getVendorId() == mDevice.getVendorId() && device.getProductId() == mDevice.getProductId()) {
                            AppDebug.w(TAG, ">>>call disconnect");
                            disconnect();
                        }
                    }
                }
            };
            context.registerReceiver(mUsbReceiver, usbFilter);
        }

        AppDebug.d(TAG, ">>>connect success");
    }

    /**
     * Can be called from any thread, including the detach receiver. It closes the connection,
     * unregisters the detach receiver and clears the chosen device.
     */
    @Override
    public void disconnect() {
        AppDebug.d(TAG, ">>>disconnect");

        // Cleared before taking the monitor, so a recv or reset loop holding it exits at its next
        // check and then releases it.
        isRecving = false;

        // A transfer running on another thread ends first: its connection is not closed under it.
        synchronized (this) {
            // The device is cleared, so connect throws until a setter is called again.
            mDevice = null;

            // Releasing the interface before close lets the next openDevice claim it again.
            if (mDeviceConnection != null) {
                if (mInterface != null) {
                    mDeviceConnection.releaseInterface(mInterface);
                    mInterface = null;
                    AppDebug.d(TAG, "release inteface");
                }
                mDeviceConnection.close();
                mDeviceConnection = null;
                AppDebug.d(TAG, "device connection close\n");
            }
            //注销USB插拔事件监听客户端
            if (mUsbReceiver != null) {
                AppDebug.d(TAG, "unregisterReceiver mUsbReceiver\n");
                context.unregisterReceiver(mUsbReceiver);
                mUsbReceiver = null;
            }

            isConnected = false;
        }
    }

    /**
     * Needs a successful connect: without a connection or an out endpoint it throws. The whole
     * array must go out or the call fails.
     */
    @Override
    public synchronized void send(byte[] sendData) throws CommException {
        AppDebug.d(TAG, ">>>send");

        if (null == mDeviceConnection) {
            AppDebug.e(TAG, "send error - mDeviceConnection==null");
            throw new CommException(-131074);
        }

        if (null == mEndpointOut) {
            AppDebug.e(TAG, "send error -mEndpointOut==null");
            throw new CommException(-131074);
        }

        AppDebug.d(TAG, "--------send data:-------");
        AppDebug.d(TAG, Convert.bcd2Str(sendData));
        AppDebug.d(TAG, "-------------------------");

        int ret = 0;
        // Framed path: pax_send splits the data into packets of up to 508 bytes and may stop early
        // when the device reports no room.
        if (isPaxDev) {//pax 设备使用自定义分包协议传输
            AppDebug.d(TAG, ">>>pax usb send");
            ret = pax_send(sendData);
        } else {
            // Plain path: one bulk transfer of the whole array, bounded by transTimeout.
            ret = mDeviceConnection.bulkTransfer(mEndpointOut, sendData, sendData.length, transTimeout);
        }

        // a short count (the device had no room, or a packet failed) is a failure too
        if (ret < sendData.length) {
            AppDebug.e(TAG, "send error " + ret);
            throw new CommException(-131074);
        }

        AppDebug.d(TAG, "send success");
    }

    /**
     * Collects up to expLen bytes within transTimeout and returns what arrived: a full array, a
     * shorter copy, or an empty array. A timeout alone never throws.
     */
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        AppDebug.d(TAG, ">>>recv");

        if (null == mDeviceConnection) {
            AppDebug.e(TAG, "recv error - mDeviceConnection==null");
            throw new CommException(-131075);
        }

        if (null == mEndpointIn) {
            AppDebug.e(TAG, "recv error -mEndpointIn==null");
            throw new CommException(-131075);
        }

        // An expLen of zero skips the loop and returns an empty array.
        byte[] buffer = new byte[expLen];
        byte[] readBuffer;
        int readCount = 0;

        isRecving = true;
        // The deadline covers the whole call; each transfer inside waits at most 300 ms, so the
        // overrun past transTimeout is at most about one transfer.
        long end = System.currentTimeMillis() + transTimeout;
        while (isRecving && readCount < expLen && System.currentTimeMillis() < end) {
            if (isPaxDev) {
                // _pax_recv writes at buffer[readCount], so successive packets are appended in
                // order.
                ret = _pax_recv(buffer, readCount, expLen - readCount, 300);
            } else {
                ret = mDeviceConnection.bulkTransfer(mEndpointIn, buffer, readCount,
                        expLen - readCount, 300);
            }

            // Zero or negative results are ignored and the loop polls again until the data, the
            // deadline or a cancel ends it.
            if (ret > 0) {
                readCount += ret;
            }
        }

        isRecving = false;

        // Example: expLen 10 with 6 bytes received by the deadline returns a 6-byte copy; 0 bytes
        // returns an empty array.
        if (readCount > 0) {
            // 接收到的数据不完整
            if (readCount < expLen) {
                AppDebug.w(TAG, "recv not enough data");
                readBuffer = new byte[readCount];
                System.arraycopy(buffer, 0, readBuffer, 0, readCount);

                AppDebug.d(TAG, "--------recved data:-------");
                AppDebug.d(TAG, Convert.bcd2Str(readBuffer));
                AppDebug.d(TAG, "---------------------------");

                return readBuffer;
            }

            // 接收到的数据完整
            AppDebug.d(TAG, "recv success");

            AppDebug.d(TAG, "--------recved data:-------");
            AppDebug.d(TAG, Convert.bcd2Str(buffer));
            AppDebug.d(TAG, "---------------------------");

            return buffer;
        } else {
            AppDebug.e(TAG, "recv nothing ");
            return new byte[0];
        }
    }

    @Override
    public ConnectStatus getConnectStatus() {
        // Reflects only the state set by connect and disconnect; the device is not queried.
        return isConnected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getTransTimeout() {
        return transTimeout;
    }

    @Override
    public void cancelRecv() {
        // Not synchronized on purpose: it must run while recv or reset holds the monitor, and it
        // stops them at their next loop check.
        isRecving = false;
    }

    @Override
    public synchronized void reset() {
        AppDebug.d(TAG, ">>>reset");

        // Drains bytes already waiting on the in endpoint, one byte per transfer with a 100 ms
        // timeout, until a read returns nothing.
        isRecving = false;

        if (null == mDeviceConnection) {
            AppDebug.e(TAG, "reset - mDeviceConnection==null");
            return;
        }

        if (null == mEndpointIn) {
            AppDebug.e(TAG, "reset -mEndpointIn==null");
            return;
        }

        byte[] buffer = new byte[1];

        // Set to true after the checks so that the loop can be ended by cancelRecv or disconnect
        // from another thread.
        isRecving = true;
        while (isRecving) {
            if (isPaxDev) {
                ret = _pax_recv(buffer, 0, 1, 100);
            } else {
                ret = mDeviceConnection.bulkTransfer(mEndpointIn, buffer, 0, 1, 100);
            }
            // On the framed path _pax_recv returns 0 after a 100 ms sleep once the device reports
            // no pending bytes, which also ends the drain.
            if (ret <= 0) {
                isRecving = false;
                AppDebug.d(TAG, "clear cache buffer success");
            }
        }
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        // Read by connect when it waits for permission, so a change only affects later connects.
        this.connectTimeout = connectTimeout;
    }

    @Override
    public void setTransTimeout(int transTimeout) {
        // Read at the start of each send or recv, so a change applies from the next call.
        this.transTimeout = transTimeout;
    }

    /**
     * <p>recvNonBlocking:不阻塞接收</p>
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        // Unlike recv it returns an empty array rather than throwing when there is no connection,
        // and it collects only what is already available.
        AppDebug.d(TAG, ">>>recvNonBlocking");
        if (null == mDeviceConnection) {
            AppDebug.e(TAG, "reset - mDeviceConnection==null");
            return new byte[0];
        }

        if (null == mEndpointIn) {
            AppDebug.e(TAG, "reset -mEndpointIn==null");
            return new byte[0];
        }
        if (isPaxDev) {
            return _pax_recv_all();
        }
        return nomal_recv_all();
    }

    /**
     * Reads one byte per transfer with a 50 ms timeout and stops at the first transfer that
     * doesn't return exactly one byte.
     */
    private byte[] nomal_recv_all() {//bulk 传输方式
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1];
        try {
            while ((ret = mDeviceConnection.bulkTransfer(mEndpointIn, buffer, 0, 1, 50)) == 1) {
                outputStream.write(buffer);
            }
        } catch (IOException e) {
            return new byte[0];
        }
        return outputStream.toByteArray();
    }

    /*************************************************************
     * ********paxDev************************************
     *********************************************************************/

    private int pax_send(byte[] buffer) {
        // Sends in chunks of at most 508 bytes, the payload limit of one packet. The count
        // returned by cmdBulkOut advances the position, so a chunk the device accepted only in
        // part continues from the first unsent byte.
        int tlen = 0;
        int len = buffer.length;
        int ret = 0;
        int i;
        byte[] tbuf = new byte[508 + 4];
        // Example: 1000 bytes with enough device room go as 508 then 492, returning 1000.
        while (tlen < len) {
            if (len - tlen > 508)
                i = 508;
            else
                i = len - tlen;
            for (int j = 0; j < i; j++) {
                tbuf[j] = buffer[tlen + j];
            }
            ret = cmdBulkOut(tbuf, i);
            // Zero means the device had no room and negative means failure; either ends the send,
            // returning the bytes already sent if any, else that result.
            if (ret <= 0) {
                AppDebug.e(TAG, "cmdBulkOut ret:" + ret + "\n");
                if (tlen != 0)
                    return tlen;
                return ret;
            }
            tlen += ret;
        }
        return tlen;
    }

    private int _pax_recv(byte[] buffer, int offset, int expLen, int timeout) {
        // Asks the device how many bytes it has pending first, so a read request is only sent when
        // tx_left is non-zero.
        int ret = cmdStatus();
        if (ret < 0) {
            return ret;
        }
        // Sleeping here keeps recv's loop from flooding the device with status queries while it
        // waits for data.
        if (tx_left == 0) {
            AppDebug.d(TAG, "No data, waiting...");
            SystemClock.sleep(100);
            return 0;
        }
        // Reads into a scratch array and copies to the caller's offset, because pax_recv always
        // fills from index 0.
        byte[] tempBuffer = new byte[expLen];
        ret = pax_recv(tempBuffer, expLen, timeout);
        if (ret > 0) {
            System.arraycopy(tempBuffer, 0, buffer, offset, ret);
        }
        return ret;
    }

    private byte[] _pax_recv_all() {
        // Reads exactly the number of bytes the status reply says are pending, with 100 ms per
        // packet, and trims the array if fewer arrive.
        int ret = cmdStatus();
        if (ret < 0) {
            return new byte[0];
        }
        if (tx_left == 0) {
            AppDebug.w(TAG, "No data");
            return new byte[0];
        }
        // tx_left comes straight from the device; zero is handled above, so the array has at least
        // one byte.
        byte[] buffer = new byte[tx_left];
        ret = pax_recv(buffer, tx_left, 100);
        if (ret > 0) {
            if (ret >= tx_left) {
                return buffer;
            } else {
                byte[] tempBuffer = new byte[ret];
                System.arraycopy(buffer, 0, tempBuffer, 0, ret);
                return tempBuffer;
            }
        }
        return new byte[0];
    }

    /**
     * 分包接收，每包最多508字节；收到的包不满时提前返回
     *
     * @return 已接收的字节数，未收到数据时返回错误码
     */
    private int pax_recv(byte[] buffer, int len, int timeout_ms) {
        // Loops cmdBulkIn for 508-byte slices. A short slice means the device has nothing more for
        // now, so the method returns after it instead of asking again.
        int tlen = 0;
        byte[] tbuf = new byte[508 + 4];
        while (tlen < len) {
            int ret = 0;
            int i;
            if (len - tlen > 508)
                i = 508;
            else
                i = len - tlen;
            ret = cmdBulkIn(tbuf, i, timeout_ms);
            // cmdBulkIn returns 0 for a status reply and a negative code for failure; bytes
            // already copied are still reported.
            if (ret <= 0) {
                if (tlen != 0)
                    return tlen;
                return ret;
            }
            for (int j = 0; j < ret; j++)
                buffer[tlen + j] = tbuf[j];
            tlen += ret;
            // Example: asking for 600 gets a first slice of 508, then asks for 92; if the device
            // sends only 50, tlen is 558 and the loop ends.
            if (ret != i)
                break;
        }
        return tlen;
    }

    /**
     * Bytes the device can still accept; refreshed by status replies and by each data
     * acknowledgement, and used to cap what cmdBulkOut sends.
     */
    private int rx_left;
    /**
     * Bytes the device has ready to send, set by cmdStatus; _pax_recv and _pax_recv_all read it
     * right after calling cmdStatus.
     */
    private int tx_left;
    /**
     * Four-bit sequence number, advanced once per command and kept across its retries, so a reply
     * must echo it to be accepted; it wraps 15 to 0.
     */
    private byte seq = 0;

    /**
     * Sends one data packet and waits for the device's acknowledgement. Returns the payload bytes
     * sent, 0 when the device has no room, or a negative result.
     */
    private int cmdBulkOut(byte[] buffer, int len) {
        byte[] pkg = new byte[512];
        int err;
        int seq_retry = 3;
        int timeout = 300;

        if (len > 508)
            len = 508;

        err = 0;

        // A fresh status query refreshes rx_left before sending; its error code is returned
        // unchanged.
        ret = cmdStatus();
        if (ret != 0) {
            return ret;
        }
        // Example: len 508 with rx_left 300 sends only 300 bytes, and pax_send sends the remaining
        // 208 in the next chunk.
        if (len > rx_left)
            len = rx_left;

        // there is no enough space in device, need wait
        if (len == 0)
            return 0;

        // The data packet gets its own sequence number, one past the one cmdStatus used.
        seq++;
        seq &= 0x0f;
        for (int i = 0; i < seq_retry; i++) {
            // Header: byte 0 carries seq, byte 1 the id, bytes 2-3 the payload length
            // little-endian; the payload starts at byte 4. The header is rebuilt on each retry
            // because set_checksum and the acknowledgement overwrite pkg.
            pkg[0] = seq;
            pkg[1] = 0;
            pkg[2] = (byte) (len & 0xff);
            pkg[3] = (byte) ((len >> 8) & 0xff);
            for (int j = 0; j < len; j++)
                pkg[4 + j] = buffer[j];
            set_checksum(pkg);
            // send data
            ret = mDeviceConnection.bulkTransfer(mEndpointOut, pkg, len + 4, timeout);
            if (ret != len + 4) {
                AppDebug.e(TAG, "cmdBulkOut0 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -1;
                cmdClear();
                continue;
            }

            // The acknowledgement is read into the same pkg buffer, replacing the sent packet.
            ret = mDeviceConnection.bulkTransfer(mEndpointIn, pkg, 20, timeout);

            if (ret < 0) {
                AppDebug.e(TAG, "cmdBulkOut1 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -2;
                cmdClear();
                continue;
            }
            // verify_checksum also strips the checksum nibbles, so the id and seq tests below see
            // plain values.
            ret = verify_checksum(pkg);
            if (ret < 0) {
                AppDebug.e(TAG, "cmdBulkOut verify err! seq:" + seq + "\n");
                if (err == 0)
                    err = -3;
                continue;
            }
            if (pkg[1] != UF_DEV_LINK_STATUS) {
                AppDebug.e(TAG, "cmdBulkOut id err:" + pkg[1] + " seq:" + seq + "\n");
                if (err == 0)
                    err = -4;
                continue;
            }

            if (pkg[0] != seq) {
                AppDebug.e(TAG, "cmdBulkOut id err:" + pkg[1] + "\n");
                if (err == 0)
                    err = -5;
                cmdClear();
                continue;
            }

            // Update the rx_left from device
            rx_left = 0;
            // Bytes 16-19 of the acknowledgement hold rx_left little-endian; for example 0xFC,
            // 0x01, 0, 0 gives 508.
            rx_left |= pkg[16] & 0xff;
            rx_left |= (pkg[17] << 8) & 0xff00;
            rx_left |= (pkg[18] << 16) & 0xff0000;
            rx_left |= (pkg[19] << 24) & 0xff000000;
            AppDebug.d(TAG, "###rx_left=" + rx_left);

            return len;
        }
        // Reached only after three failed attempts.
        return -1;
    }

    /**
     * Sends a four-byte STATUS packet with no payload and expects a 20-byte reply. On success it
     * returns 0 with tx_left and rx_left updated; otherwise it returns the code of the first
     * failure.
     */
    private int cmdStatus() {
        // 65 bytes gives room for the 20-byte reply, and verify_checksum rejects a header length
        // that doesn't fit.
        byte[] pkg = new byte[65];
        int err, seq_retry, i, timeout;
        seq_retry = 3;
        timeout = 300;
        err = 0;
        seq++;
        seq &= 0x0f;
        for (i = 0; i < seq_retry; i++) {
            pkg[0] = seq;
            pkg[1] = UF_DEV_LINK_STATUS;
            pkg[2] = 0x0;
            pkg[3] = 0x0;
            set_checksum(pkg);
            // send data
            ret = mDeviceConnection.bulkTransfer(mEndpointOut, pkg, 4, timeout);
            // Any short write or read counts as a failed attempt, and the next try reuses the same
            // seq.
            if (ret != 4) {
                AppDebug.e(TAG, "get status0 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -1;
                cmdClear();
                continue;
            }

            ret = mDeviceConnection.bulkTransfer(mEndpointIn, pkg, 20, timeout);
            if (ret != 20) {
                AppDebug.e(TAG, "get status1 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -2;
                cmdClear();
                continue;
            }

            ret = verify_checksum(pkg);
            if (ret != 0) {
                AppDebug.e(TAG, "status verfiy err seq:" + seq + "\n");
                if (err == 0)
                    err = -3;
                continue;
            }
            if (pkg[0] != seq) {
                AppDebug.e(TAG, "status seq err:" + seq + " " + pkg[0] + "\n");
                if (err == 0)
                    err = -4;
                continue;
            }
            if (pkg[1] != UF_DEV_LINK_STATUS) {
                AppDebug.e(TAG, "status id err:" + pkg[1] + "\n");
                if (err == 0)
                    err = -5;
                continue;
            }

            // Bytes 12-15 of the reply hold tx_left and bytes 16-19 hold rx_left.
            rx_left = 0;
            tx_left = 0;

            // little endian
            tx_left = Convert.byteArray2IntLittleEndian(pkg, 12);
            rx_left = Convert.byteArray2IntLittleEndian(pkg, 16);


            AppDebug.d(TAG, "设备有多少字节将要发送:" + tx_left);
            AppDebug.d(TAG, "设备还可以接收多少字节:" + rx_left);

            return 0;
        }
        return err;
    }

    /**
     * Builds the 8-bit XOR of the length bytes, the payload and the low nibbles of bytes 0 and 1,
     * then stores its high nibble in byte 0's high nibble and its low nibble in byte 1's high
     * nibble.
     */
    private void set_checksum(byte[] buf) {
        int len = 0;
        byte cs = 0;

        // The covered length is the header's payload length plus the four header bytes.
        len |= buf[3] << 8 & 0xff00;
        len |= buf[2] & 0xff;
        len += 4;

        // Example: seq 3, id 2, length 0: bytes 2-3 give 0, then XOR with 3 and 2 gives 0x01, so
        // byte 0 stays 0x03 and byte 1 becomes 0x12.
        for (int i = 2; i < len; i++)
            cs ^= buf[i];
        cs ^= buf[0] & 0x0f;
        cs ^= buf[1] & 0x0f;

        // The high nibble of byte 0 is cleared first so that a leftover value there doesn't merge
        // with the checksum; byte 1 is only ORed, so callers must leave its high nibble zero.
        buf[0] &= 0x0f;

        buf[0] |= (byte) (cs & 0xf0);
        buf[1] |= (byte) ((cs << 4) & 0xf0);
    }

    private int cmdClear() {
        return 0;
    }

    /**
     * Recomputes the checksum the way set_checksum does, compares it with the nibbles stored in
     * bytes 0 and 1, and on success clears those nibbles so bytes 0 and 1 hold only seq and id.
     */
    private int verify_checksum(byte[] buf) {
        int len = 0;
        byte cs = 0;
        byte pkg_cs = 0;

        len |= buf[3] << 8 & 0xff00;
        len |= buf[2] & 0xff;
        len += 4;

        // A length field pointing past the buffer fails the packet instead of reading out of
        // range.
        if (len > buf.length) {
            return -1;
        }

        for (int i = 2; i < len; i++)
            cs ^= buf[i];
        cs ^= buf[0] & 0x0f;
        cs ^= buf[1] & 0x0f;

        // Example: bytes 0x03, 0x12 give a stored checksum of 0x01, matching the recomputed 0x01
        // from the set_checksum example.
        pkg_cs |= (byte) ((buf[1] >> 4) & 0x0f);
        pkg_cs |= buf[0] & 0xf0;

        if (cs != pkg_cs) {
            return -1;
        }

        buf[0] &= 0x0f;
        buf[1] &= 0x0f;

        return 0;
    }

    /**
     * Sends a DATA read request for up to 508 bytes and parses the reply. Returns the payload
     * length copied into buffer, 0 when the device answers with a status packet, or a negative
     * code.
     */
    private int cmdBulkIn(byte[] buffer, int expLen, int timeout_ms) {
        int err, seq_retry, i;
        int len;
        byte[] pkg = new byte[512];

        seq_retry = 3;
        err = 0;

        len = expLen;
        if (len > 508)
            len = 508;
        seq++;
        seq &= 0x0f;
        for (i = 0; i < seq_retry; i++) {
            pkg[0] = seq;
            pkg[1] = UF_DEV_LINK_DATA;
            // The request carries a two-byte payload, bytes 4-5, holding the wanted length
            // little-endian.
            pkg[2] = 2;
            pkg[3] = 0;
            pkg[4] = (byte) (len & 0xff);
            pkg[5] = (byte) ((len >> 8) & 0xff);

            set_checksum(pkg);
            // send data
            ret = mDeviceConnection.bulkTransfer(mEndpointOut, pkg, 6, timeout_ms);

            if (ret != 6) {
                AppDebug.e(TAG, "cmdBulkIn0 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -1;
                cmdClear();
                continue;
            }

            // The reply can be shorter than len+4; its actual size is kept in inLen to check the
            // header length against.
            ret = mDeviceConnection.bulkTransfer(mEndpointIn, pkg, len + 4, timeout_ms);
            if (ret < 0) {
                AppDebug.e(TAG, ">>>cmdBulkIn1 err:" + ret + " seq:" + seq + "\n");
                if (err == 0)
                    err = -2;
                cmdClear();
                continue;
            }
            int inLen = ret;

            ret = verify_checksum(pkg);
            if (ret < 0) {
                AppDebug.e(TAG, "cmdBulkIn verify err! seq:" + seq + "\n");
                if (err == 0)
                    err = -3;
                continue;
            }

            if (pkg[0] != seq) {
                AppDebug.e(TAG, "cmdBulkIn id err:" + pkg[0] + " seq:" + seq + "\n");
                if (err == 0)
                    err = -4;
                cmdClear();
                continue;
            }

            // A status reply here means the device has no data for this request; rx_left is
            // refreshed and 0 is returned.
            if (pkg[1] == UF_DEV_LINK_STATUS) {
                rx_left = 0;
                rx_left |= pkg[16] & 0xff;
                rx_left |= (pkg[17] << 8) & 0xff00;
                rx_left |= (pkg[18] << 16) & 0xff0000;
                rx_left |= (pkg[19] << 24) & 0xff000000;
                AppDebug.d(TAG, "cmdBulkIn rx_left:" + rx_left + "\n");

                return 0;
            }

            if (pkg[1] == UF_DEV_LINK_DATA) {
                len = 0;
                len |= pkg[2] & 0xff;
                len |= (pkg[3] << 8) & 0xff00;
                // The payload length must fit both in what was actually received and in the
                // caller's buffer, or the attempt is retried.
                if (len > inLen - 4 || len > buffer.length) {
                    AppDebug.e(TAG, "cmdBulkIn len err:" + len + " seq:" + seq + "\n");
                    if (err == 0)
                        err = -6;
                    cmdClear();
                    continue;
                }
                for (int j = 0; j < len; j++) {
                    buffer[j] = pkg[4 + j];
                }
                AppDebug.d(TAG, "cmdBulkIn tmp:" + len + " " + pkg[2] + " " + pkg[3] + "\n");
                return len;
            }


            AppDebug.e(TAG, "cmdBulkIn seq err:" + pkg[1] + "\n");
            if (err == 0)
                err = -5;
            cmdClear();
        }
        return err;
    }

    /**
     * Shared scratch result used by the transfer helpers and by requestPermission's receiver,
     * which sets it from the broadcast thread.
     */
    int ret = -1;

    /**
     * <p>requestPermission:请求获取usb数据传输的权限<br>
     * 会阻塞，直到用户选择或超时 </p>
     *
     * @param device
     * @param timeout 等待超时(毫秒)
     */
    private int requestPermission(UsbDevice device, int timeout) {

        // Returns 0 when permission is held or granted, and -1 when it is denied or the wait times
        // out.
        AppDebug.d(TAG, ">>>try request permission");

        ret = -1;
        // A new synchronizer per call, so a late answer from an earlier request can't wake this
        // wait.
        mUsbSynchronizer = new UsbSynchronizer();

        if (!mUsbManager.hasPermission(device)) {
            AppDebug.w(TAG, "No permission, request permission");

            IntentFilter usbPerFilter = new IntentFilter(ACTION_USB_PERMISSION);

            // unknown before the request, so an answer that comes at once is kept
            mUsbSynchronizer.setResultUnKnown();
            // Registered just for this request and unregistered after the wait, whatever the
            // outcome.
            BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
                // 授权管理
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    AppDebug.d(TAG, "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            UsbDevice device = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                // A grant without a device in the intent leaves ret at -1.
                                if (device != null) {
                                    AppDebug.d(TAG, "USB EXTRA_PERMISSION_GRANTED");
                                    ret = 0;
                                }
                            } else {
                                // 授权失败
                                AppDebug.d(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
                                ret = -1;
                            }
                        }
                        // Signals outside the branches, so a denial also ends the wait at once
                        // instead of at the timeout.
                        mUsbSynchronizer.setResultKnown();
                    }
                }
            };
            // Registered before requestPermission is called, so an answer that arrives immediately
            // is not missed.
            context.registerReceiver(permissionReceiver, usbPerFilter);

            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            mUsbManager.requestPermission(device, permissionIntent);

            AppDebug.d(TAG, "wait permation start....");

            try {
                // Broadcasts registered without a handler are delivered on the main thread, so
                // this wait must not run on that thread or the answer can only arrive after the
                // timeout.
                mUsbSynchronizer.waitForResult(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            context.unregisterReceiver(permissionReceiver);

            AppDebug.d(TAG, "request permission end");
        } else {
            // With permission already held, no dialog or receiver is involved.
            ret = 0;
            AppDebug.d(TAG, "Has permission");
        }
        return ret;
    }

    /**
     * Builds the class/subclass/protocol triple of every interface, in index order, for
     * getPeerDevice.
     */
    private ArrayList<UsbDeviceInterface> findAllInterface(UsbDevice device) {
        ArrayList<UsbDeviceInterface> deviceInferfaces = new ArrayList<UsbDeviceInterface>();
        deviceInferfaces.clear();

        int intfCount = device.getInterfaceCount();
        AppDebug.d(TAG, "findInterface-count : " + intfCount);

        for (int i = 0; i < intfCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            AppDebug.d(TAG, "------------" + i + "------------");
            AppDebug.d(TAG, "usbInterface-getId : " + usbInterface.getId());

            UsbDeviceInterface deviceInferface = new UsbDeviceInterface();
            deviceInferface.interfaceClass = usbInterface.getInterfaceClass();
            deviceInferface.interfaceSubclass = usbInterface.getInterfaceSubclass();
            deviceInferface.interfaceProtocol = usbInterface.getInterfaceProtocol();
            deviceInferfaces.add(deviceInferface);

            AppDebug.d(TAG, "usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
            AppDebug.d(TAG, "usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
            AppDebug.d(TAG, "usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
        }

        return deviceInferfaces;
    }

    /**
     * Returns the first interface whose class, subclass and protocol all equal the configured
     * values, or null if none does.
     */
    private UsbInterface findSpecilInterface(UsbDevice device) {

        AppDebug.d(TAG, "try find specilInterface");
        UsbInterface usbInterface = null;
        int intfCount = device.getInterfaceCount();
        AppDebug.d(TAG, "findInterface-count : " + intfCount);

        for (int i = 0; i < intfCount; i++) {
            usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == mInterfaceClass
                    && usbInterface.getInterfaceSubclass() == mInterfaceSubclass
                    && usbInterface.getInterfaceProtocol() == mInterfaceProtocol) {//找到所需的接口
                AppDebug.d(TAG, "found sepcial interface <interfaceClass=" + mInterfaceClass
                        + " interfaceSubclass=" + mInterfaceSubclass
                        + " interfaceProtocol=" + mInterfaceProtocol);
                return usbInterface;
            }
        }

        AppDebug.e(TAG, "Not found sepcial interface <interfaceClass=" + mInterfaceClass
                + " interfaceSubclass=" + mInterfaceSubclass
                + " interfaceProtocol=" + mInterfaceProtocol);

        return null;
    }

    /**
     * Always closes the current connection and releases its interface first. With null arguments
     * it only does that and returns false, which connect uses to undo a claim.
     */
    private boolean setInterface(UsbDevice device, UsbInterface intf) {
        if (mDeviceConnection != null) {
            if (mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
                AppDebug.d(TAG, "release intf\n");
            }
            mDeviceConnection.close();
            mDeviceConnection = null;
            AppDebug.d(TAG, "DeviceCon close");
        }

        if (device != null && intf != null) {
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            // openDevice yields null when the device can't be opened; a connection whose claim
            // fails is closed here so it isn't leaked.
            if (connection != null) {
                //claimInterface 方法是用来在该接口上声明要执行的一些请求。
                if (connection.claimInterface(intf, false)) {
                    AppDebug.d(TAG, "claim interface succeeded");
                    mDeviceConnection = connection;
                    mInterface = intf;

                    return true;
                } else {
                    AppDebug.e(TAG, "claim interface failed");
                    connection.close();
                    return false;
                }
            } else {
                AppDebug.e(TAG, "open usb device failed");
                return false;
            }
        }

        return false;
    }

    /**
     * Scans the claimed interface for endpoints of the configured transfer type, one per
     * direction, and stores them for the transfer methods.
     */
    private boolean findEndpoints() {
        UsbEndpoint ep;
        AppDebug.d(TAG, "findEndpoints");
        // looks for and stores the appropriate USB endpoints
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        AppDebug.d(TAG, "endpoint count = " + mInterface.getEndpointCount());
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            ep = mInterface.getEndpoint(i);

            // Once both directions are found and at least two endpoints have been checked, the
            // scan stops; before that a later endpoint of the same direction replaces an earlier
            // one.
            if (epOut != null && epIn != null && i >= 2)
                break;

            AppDebug.d(TAG, "############" + i + "###########");
            AppDebug.d(TAG, "ep type = " + ep.getType());
            AppDebug.d(TAG, "ep direction = " + ep.getDirection());
            AppDebug.d(TAG, "ep endpoint number = " + ep.getEndpointNumber());
            AppDebug.d(TAG, "ep endpoint addr = " + ep.getAddress());

            // Endpoints of other transfer types are skipped, such as an interrupt endpoint beside
            // a bulk pair.
            if (ep.getType() == mEndPointXfet) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    AppDebug.d(TAG, "find epOut endpoints success : " + ep.getAddress());
                } else {
                    epIn = ep;
                    AppDebug.d(TAG, "find epIn endpoints success : " + ep.getAddress());
                }
            }
        }

        // if neither is found, return false
        if (epOut == null && epIn == null) {
            // Success needs only one direction; a missing one is stored as null, and send or recv
            // then throws when it needs that endpoint.
            AppDebug.e(TAG, "epOut & epIn Not found");
            return false;
        }

        mEndpointOut = epOut;
        mEndpointIn = epIn;

        return true;
    }

    /**
     * Detach listener owned by the connection: created in connect, unregistered and nulled in
     * disconnect.
     */
    BroadcastReceiver mUsbReceiver = null;

    /**
     * A one-shot flag with a monitor that lets the permission receiver wake the thread blocked in
     * requestPermission.
     */
    class UsbSynchronizer {
        private boolean usbResultKnown = false;

        /**
         * Called before the request is issued so that the wait below blocks until the receiver
         * answers.
         */
        public synchronized void setResultUnKnown() {
            usbResultKnown = false;
        }

        public synchronized void setResultKnown() {
            usbResultKnown = true;
            this.notifyAll();
        }

        /**
         * @param timeoutMS
         * @throws java.lang.InterruptedException
         */
        public synchronized void waitForResult(int timeoutMS) throws InterruptedException {
            // Waits until the result is known or the deadline passes; on timeout it marks the
            // result known itself, and the caller keeps ret's previous value of -1.
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeoutMS;
            while (usbResultKnown == false) {
                // The deadline is only checked after each wait of up to one second, so a timeout
                // of 500 ms can still block for about a second.
                wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    usbResultKnown = true;
                    break;
                }
            }
        }
    }
}
