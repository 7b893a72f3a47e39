/*
 * Drives a USB peripheral from an Android host through the IComm interface. A caller first picks
 * the device with setPaxSpecialUsbDevice or setTobeConnectedUSBDevice. Then connect asks the user
 * for permission, claims the first interface whose class, subclass and protocol match, and picks
 * that interface's in and out endpoints of the chosen transfer type. For an ordinary device, send
 * and recv are raw bulk transfers. For the device with PAX_VID and PAX_PID, every transfer is
 * wrapped in small command packets carrying a 4-bit sequence number and a checksum, and a status
 * query first reports how many bytes the device holds and how many it can take.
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

/**
 * send, recv, reset and recvNonBlocking hold this object's monitor, so only one transfer runs at a
 * time. cancelRecv and disconnect clear the volatile receiving flag without the lock to end a
 * running recv or reset loop; disconnect then waits for the monitor before closing the connection.
 */
public class CommUsbHost implements IComm {
	/**
	 * Used to register and unregister the broadcast receivers and to build the permission
	 * PendingIntent.
	 */
	private Context context;

	private UsbManager usbManager;
	private UsbDevice usbDevice;

	/**
	 * These four values are filled in by either setter: findTargetInterface matches the three
	 * interface values, and findEndpoints matches targetEndpointType.
	 */
	private int targetInterfaceClass;
	private int targetInterfaceSubclass;
	private int targetInterfaceProtocol;
	private int targetEndpointType;
	/**
	 * connectTimeout bounds only the permission wait in connect, in milliseconds (default 20000).
	 * transTimeout bounds the whole recv loop and a single unframed send (default 10000).
	 */
	private int connectTimeout;
	private int transTimeout;

	/**
	 * Replaced on every permission request; the permission receiver signals it.
	 */
	private ResultWaiter permissionWaiter;
	/**
	 * usbInterface and deviceConnection are set together only after a successful claim, and are
	 * released together by openAndClaimInterface and disconnect.
	 */
	private UsbInterface usbInterface = null;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;
	private UsbDeviceConnection deviceConnection = null;
	/**
	 * Selects the framed protocol in every transfer method; only setPaxSpecialUsbDevice sets it to
	 * true.
	 */
	private boolean paxDevice = false;
	/* volatile: disconnect and cancelRecv end a receive running on another thread */
	private volatile boolean receiving = false;
	/**
	 * Read only by getConnectStatus; connect sets it at the very end and disconnect clears it.
	 */
	private boolean connected = false;

	/**
	 * A device gets the framed protocol only when both its vendor and product ids equal these
	 * values exactly.
	 */
	public static final int PAX_VID = 0x1234;
	public static final int PAX_PID = 0x0101;
	private final int paxInterfaceClass = 0xFF;
	private final int paxInterfaceSubclass = 0x00;
	private final int paxInterfaceProtocol = 0x00;
	private final int paxEndpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;

	/* number of bytes the device has pending to send */
	private int devicePendingLength;
	/* number of bytes the device can still receive */
	private int rxLeft;
	/**
	 * A 4-bit sequence shared by every framed command. Each command takes the next value and keeps
	 * it across its retries; 15 wraps to 0 because (15 + 1) & 0x0F = 0. A reply is accepted only
	 * when its low nibble echoes this value.
	 */
	private byte seqNum;

	/**
	 * Writes static AppDebug flags, so the setting applies to all logging in the process; errors
	 * and warnings stay on whatever isDebug is.
	 */
	private void setDebugLogEnabled(boolean isDebug) {
		AppDebug.DEBUG_D = isDebug;
		AppDebug.DEBUG_E = true;
		AppDebug.DEBUG_I = isDebug;
		AppDebug.DEBUG_V = isDebug;
		AppDebug.DEBUG_W = true;
	}

	/**
	 * One entry of getPeerDevice, pairing a device with the class, subclass and protocol of each
	 * of its interfaces, in index order.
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

		public void setDeviceInferfaces(
				ArrayList<UsbDeviceInterface> deviceInferfaces) {
			this.deviceInterfaces = deviceInferfaces;
		}

	}

	/**
	 * Plain holder filled by collectInterfaces.
	 */
	public class UsbDeviceInterface {
		public int interfaceClass;
		public int interfaceSubclass;
		public int interfaceProtocol;

	}

	/**
	 * Null means no receiver is registered. disconnect sets it to null after unregistering, and
	 * connect registers detachReceiver again only when it is null, so the receiver is never
	 * registered twice.
	 */
	BroadcastReceiver usbReceiver = null;
	/* the detach receiver and its filter, kept so connect can register them again after disconnect */
	private BroadcastReceiver detachReceiver;
	private IntentFilter detachFilter;

	/**
	 * Registers the attach/detach receiver at once, so it stays registered from construction until
	 * the first disconnect, even while nothing is connected; debug-level logging starts off.
	 */
	public CommUsbHost(Context context) {

		this.context = context;
		setDebugLogEnabled(false);
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		paxDevice = false;

		connectTimeout = 20000;
		transTimeout = 10000;

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		// One object is kept in both fields: usbReceiver tracks whether it is registered, and
		// detachReceiver keeps it for registering again.
		usbReceiver = detachReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				UsbDevice usbDevice = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (usbDevice != null) {
					AppDebug.d("CommUsbHost", "vid="
							+ usbDevice.getVendorId());
					AppDebug.d("CommUsbHost", "pid="
							+ usbDevice.getProductId());
					// Attachment is only logged; nothing connects automatically.
					if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

						AppDebug.d("CommUsbHost",
								"ACTION_USB_DEVICE_ATTACHED");
					} else if (UsbManager.ACTION_USB_DEVICE_DETACHED
							.equals(action)) {
						AppDebug.w("CommUsbHost",
								">>>ACTION_USB_DEVICE_DETACHED");

						// The match uses vendor and product ids only, so unplugging another unit
						// with the same ids also disconnects. Nothing happens when no device is
						// selected. disconnect waits for the monitor, so this blocks until a
						// transfer in progress returns.
						if (CommUsbHost.this.usbDevice != null
								&& usbDevice.getVendorId() == CommUsbHost.this.usbDevice
								.getVendorId()
								&& usbDevice.getProductId() == CommUsbHost.this.usbDevice
								.getProductId()
								) {
							AppDebug.w("CommUsbHost",
									">>>call disconnect");
							disconnect();
						}
					}
				}
			}
		};

		context.registerReceiver(usbReceiver, filter);
		detachFilter = filter;

	}

	/**
	 * Lists every attached device without opening any. The result is empty when the host feature
	 * is missing, and follows the HashMap's iteration order otherwise.
	 */
	public ArrayList<UsbDeviceInfo> getPeerDevice() {
		AppDebug.d("CommUsbHost", ">>>GetPeerDevice");
		ArrayList<UsbDeviceInfo> usbDevArry = new ArrayList<UsbDeviceInfo>();

		Context appContext = context.getApplicationContext();
		if (appContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_USB_HOST)) {
			AppDebug.d("CommUsbHost", "SUPPORT USB HOST!");

			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			AppDebug.d("CommUsbHost", "device count: " + deviceList.size());

			String name;
			int vid;
			int pid;

			for (UsbDevice device : deviceList.values()) {
				name = device.getDeviceName();
				AppDebug.d("CommUsbHost", "name: " + name);
				vid = device.getVendorId();
				AppDebug.d("CommUsbHost", "vid: " + vid);
				pid = device.getProductId();
				AppDebug.d("CommUsbHost", "pid: " + pid);

				UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();

				usbDeviceInfo.setDevice(device);
				usbDeviceInfo.setDeviceInferfaces(collectInterfaces(device));

				usbDevArry.add(usbDeviceInfo);
			}

		} else {
			AppDebug.e("CommUsbHost", "NOT SUPPORT USB HOST!");

		}
		return usbDevArry;
	}

	/**
	 * Returns 0 and selects the framed protocol with the fixed interface targets. A mismatch
	 * returns -1 and leaves any earlier selection untouched. It only selects the device; connect
	 * does the opening.
	 */
	public int setPaxSpecialUsbDevice(UsbDevice usbDevice) {
		if (usbDevice.getVendorId() == PAX_VID
				&& usbDevice.getProductId() == PAX_PID) {
			this.usbDevice = usbDevice;
			paxDevice = true;
			targetInterfaceClass = paxInterfaceClass;
			targetInterfaceSubclass = paxInterfaceSubclass;
			targetInterfaceProtocol = paxInterfaceProtocol;
			targetEndpointType = paxEndpointType;
			return 0;
		} else {
			AppDebug.e("CommUsbHost", "device vid & pid not pax");
			return -1;
		}
	}

	/**
	 * endPointXfet is compared with UsbEndpoint.getType, so it takes a
	 * UsbConstants.USB_ENDPOINT_XFER_* value. If the three interface values match no interface of
	 * the device, connect fails.
	 */
	public void setTobeConnectedUSBDevice(UsbDevice usbDevice,
	                                      int interfaceClass, int interfaceSubclass, int interfaceProtocol,
	                                      int endPointXfet) {
		this.usbDevice = usbDevice;
		paxDevice = false;
		targetInterfaceClass = interfaceClass;
		targetInterfaceSubclass = interfaceSubclass;
		targetInterfaceProtocol = interfaceProtocol;
		targetEndpointType = endPointXfet;

	}

	/**
	 * The order matters: permission must be held before openDevice, and findEndpoints reads the
	 * usbInterface set by the claim. Every failure throws the same code, and a connection left
	 * open from before is closed by openAndClaimInterface.
	 */
	@Override
	public void connect() throws CommException {
		AppDebug.d("CommUsbHost", ">>>connect");
		if (usbDevice == null) {
			AppDebug.e("CommUsbHost", "not set device to be connected");
			throw new CommException(-131073);
		}
		int ret = requestUsbPermission(usbDevice, connectTimeout);
		if (ret < 0) {
			AppDebug.e("CommUsbHost", "requestPermission error");
			throw new CommException(-131073);
		}
		UsbInterface targetInterface = findTargetInterface(usbDevice);

		if (targetInterface == null) {
			AppDebug.e("CommUsbHost", "findInterface error");
			throw new CommException(-131073);
		}
		if (!openAndClaimInterface(usbDevice, targetInterface)) {
			AppDebug.e("CommUsbHost", "setInterface error");
			throw new CommException(-131073);
		}
		if (!findEndpoints()) {
			AppDebug.e("CommUsbHost", "findEndpoints error");
			// releases the claimed interface and closes the connection
			openAndClaimInterface(null, null);
			throw new CommException(-131073);
		}

		// Set only once the interface is claimed and at least one endpoint is found.
		connected = true;
		// Registers again only after a disconnect; otherwise the constructor's registration still
		// stands.
		if (usbReceiver == null) {
			usbReceiver = detachReceiver;
			context.registerReceiver(usbReceiver, detachFilter);
		}
		AppDebug.d("CommUsbHost", ">>>connect success");
	}

	/**
	 * Also forgets the selected device, so reconnecting needs a setter call first. It can be
	 * called repeatedly because every step checks for null. The endpoint fields are kept, but
	 * transfers check deviceConnection first and fail.
	 */
	@Override
	public void disconnect() {
		AppDebug.d("CommUsbHost", ">>>disconnect");
		receiving = false;
		// A transfer running on another thread ends first: its connection is not closed under it.
		synchronized (this) {
			usbDevice = null;
			if (deviceConnection != null) {
				if (usbInterface != null) {
					deviceConnection.releaseInterface(usbInterface);
					usbInterface = null;
					AppDebug.d("CommUsbHost", "release inteface");
				}

				deviceConnection.close();
				deviceConnection = null;
				AppDebug.d("CommUsbHost", "device connection close\n");
			}

			// Detach watching stops here until the next successful connect.
			if (usbReceiver != null) {
				context.unregisterReceiver(usbReceiver);
				usbReceiver = null;
			}
			connected = false;
		}
	}

	/**
	 * Logs the payload before sending. The framed device goes through sendPaxData, which may split
	 * the data into several packets.
	 */
	@Override
	public synchronized void send(byte[] data) throws CommException {
		AppDebug.d("CommUsbHost", ">>>send");
		if (deviceConnection == null) {
			AppDebug.e("CommUsbHost",
					"send error - mDeviceConnection==null");
			throw new CommException(-131074);
		}
		if (endpointOut == null) {
			AppDebug.e("CommUsbHost", "send error -mEndpointOut==null");
			throw new CommException(-131074);
		}
		AppDebug.d("CommUsbHost", "--------send data:-------");
		AppDebug.d("CommUsbHost",Convert.bcd2Str(data));
		AppDebug.d("CommUsbHost", "-------------------------");
		int ret = 0;
		if (paxDevice) {
			// send(byte[] data) handle all data
			AppDebug.d("CommUsbHost", ">>>pax usb send");
			ret = sendPaxData(data);
		} else {
			// A single transfer with transTimeout; bulkTransfer returns the byte count, or a
			// negative value on error.
			ret = deviceConnection.bulkTransfer(endpointOut, data,
					data.length, transTimeout);
		}

		// a short count (the device had no room, or a packet failed) is a failure too
		if (ret < data.length) {
			AppDebug.e("CommUsbHost", "send error " + ret);
			throw new CommException(-131074);
		}
		AppDebug.d("CommUsbHost", "send success");
	}

	/**
	 * Reads in steps of 300 ms until expLen bytes arrive, receiving is cleared or transTimeout
	 * passes. The deadline is checked only before each step, so it can be overrun by about one
	 * step. Example: expLen 100, 60 bytes arrive and then nothing, so after about 10 s a 60-byte
	 * copy is returned.
	 */
	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		AppDebug.d("CommUsbHost", ">>>recv");
		if (deviceConnection == null) {
			AppDebug.e("CommUsbHost",
					"recv error - mDeviceConnection==null");
			throw new CommException(-131075);
		}
		if (endpointIn == null) {
			AppDebug.e("CommUsbHost", "recv error -mEndpointIn==null");
			throw new CommException(-131075);
		}
		// A negative expLen throws NegativeArraySizeException here; zero skips the loop and
		// returns an empty array.
		byte[] tempBuffer = new byte[expLen];
		receiving = true;

		long endTime = System.currentTimeMillis() + transTimeout;
		int totalCount = 0;
		while (receiving && totalCount < expLen
				&& System.currentTimeMillis() < endTime) {
			// recv(byte[] data) handle all data
			if (paxDevice) {
				// When the device holds nothing, recvPaxData sleeps 100 ms and returns 0, so this
				// loop polls the device.
				lastTransferResult = recvPaxData(tempBuffer, totalCount,
						expLen - totalCount, 300);
			} else {
				lastTransferResult = deviceConnection.bulkTransfer(
						endpointIn, tempBuffer, totalCount, expLen
								- totalCount, 300);
			}
			// Zero and negative results are ignored and the loop keeps trying until the deadline;
			// a transfer error does not end recv early.
			if (lastTransferResult > 0) {
				totalCount = totalCount + lastTransferResult;
			}

		}
		receiving = false;
		// A short read is returned as a trimmed copy, so the array length always equals the bytes
		// received.
		if (totalCount > 0) {
			if (totalCount < expLen) {
				AppDebug.w("CommUsbHost", "recv not enough data");
				byte[] rtnBt = new byte[totalCount];
				System.arraycopy(tempBuffer, 0, rtnBt, 0, totalCount);
				AppDebug.d("CommUsbHost", "--------recved data:-------");
				AppDebug.d("CommUsbHost",Convert.bcd2Str(rtnBt));
				AppDebug.d("CommUsbHost", "---------------------------");
				return rtnBt;
			}
			AppDebug.d("CommUsbHost", "recv success");
			AppDebug.d("CommUsbHost", "--------recved data:-------");

			AppDebug.d("CommUsbHost",Convert.bcd2Str(tempBuffer));

			AppDebug.d("CommUsbHost", "---------------------------");
			return tempBuffer;

		}
		AppDebug.e("CommUsbHost", "recv nothing ");
		return new byte[0];
	}

	@Override
	public ConnectStatus getConnectStatus() {
		if (connected) {
			return ConnectStatus.CONNECTED;
		}
		return ConnectStatus.DISCONNECTED;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	/**
	 * Only clears the flag. recv and reset notice it between steps, up to one step later.
	 */
	@Override
	public void cancelRecv() {
		receiving = false;
	}

	/**
	 * Drains and discards whatever the device already holds, one byte per read with 100 ms
	 * timeouts, until a read returns nothing or fails. For the framed device, it stops as soon as
	 * the status shows no pending byte.
	 */
	@Override
	public synchronized void reset() {
		AppDebug.d("CommUsbHost", ">>>reset");
		receiving = false;
		if (deviceConnection == null) {
			AppDebug.e("CommUsbHost", "reset - mDeviceConnection==null");
			return;
		}
		if (endpointIn == null) {
			AppDebug.e("CommUsbHost", "reset -mEndpointIn==null");
			return;
		}

		byte[] buffer = new byte[1];
		// Set after the null checks so that a cancelRecv during the drain can stop it.
		receiving = true;
		do {
			if (!receiving) {
				return;
			}
			if (paxDevice) {
				lastTransferResult = recvPaxData(buffer, 0, 1, 100);
			} else {
				lastTransferResult = deviceConnection.bulkTransfer(
						endpointIn, buffer, 0, 1, 100);
			}

		} while (lastTransferResult > 0);
		receiving = false;
		AppDebug.d("CommUsbHost", "clear cache buffer success");
	}

	/**
	 * Takes effect on the next connect; the value is in milliseconds.
	 */
	@Override
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;

	}

	/**
	 * Affects later recv loops and unframed sends; framed packets use their own fixed per-transfer
	 * timeouts.
	 */
	@Override
	public void setTransTimeout(int timeout) {
		transTimeout = timeout;

	}

	/**
	 * Returns an empty array instead of throwing when not connected. The framed device gets one
	 * status query and reads exactly what it reports; other devices are read until idle.
	 */
	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		AppDebug.d("CommUsbHost", ">>>recvNonBlocking");
		if (deviceConnection == null) {
			AppDebug.e("CommUsbHost", "reset - mDeviceConnection==null");
			return new byte[0];
		}
		if (endpointIn == null) {
			AppDebug.e("CommUsbHost", "reset -mEndpointIn==null");
			return new byte[0];
		}
		if (paxDevice) {
			return recvPaxAvailable();
		}
		return recvUntilIdle();

	}

	/* try to receive until there is no data received for 50ms */
	private byte[] recvUntilIdle() {
		// Reads one byte per transfer, so it stops as soon as 50 ms pass without a byte; it
		// returns only once a read times out or fails.
		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
		byte buffer[] = new byte[1];

		try {
			do {
				lastTransferResult = deviceConnection.bulkTransfer(
						endpointIn, buffer, 0, 1, 50);
				if (lastTransferResult == 1) {
					dataBuffer.write(buffer);
				} else {
					return dataBuffer.toByteArray();
				}
			} while (true);
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/* pax device private codes started... */
	private int sendPaxData(byte[] data) {
		byte[] pkg = new byte[512];
		int totalSent = 0;
		int len = data.length;
		int sendingLen = 0;
		while (totalSent < len) {
			if ((len - totalSent) > (pkg.length - 4)) {
				sendingLen = pkg.length - 4;
			} else {
				sendingLen = len - totalSent;
			}

			for (int i = 0; i < sendingLen; i++) {
				pkg[i] = data[totalSent + i];
			}

			int ret = sendPaxPacket(pkg, sendingLen);
			if (ret <= 0) {
				AppDebug.e("CommUsbHost", "cmdBulkOut ret:" + ret + "\n");
				if (totalSent != 0)
					return totalSent;
				else
					return ret;
			}
			totalSent = totalSent + ret;
		}
		return totalSent;
	}

	/**
	 * Queries status first. If the device holds nothing, it sleeps 100 ms and returns 0 rather
	 * than blocking. Otherwise it reads into a temporary buffer and copies the result to offset,
	 * because recvPaxPacket always writes from index 0.
	 */
	private int recvPaxData(byte[] data, int offset, int expLen, int timeout) {
		int ret = queryPaxStatus();
		if (ret < 0) {
			return ret;
		}
		if (devicePendingLength == 0) {
			AppDebug.d("CommUsbHost", "No data, waiting...");
			SystemClock.sleep(100);
			return 0;
		}

		byte[] tempBuffer = new byte[expLen];
		ret = recvPaxPacket(tempBuffer, expLen, timeout);
		if (ret > 0) {
			System.arraycopy(tempBuffer, 0, data, offset, ret);
		}
		return ret;
	}

	/**
	 * Sizes the buffer to the pending count the status reported, reads with 100 ms per frame, and
	 * trims the result if fewer bytes arrive.
	 */
	private byte[] recvPaxAvailable() {
		int ret = queryPaxStatus();
		if (ret < 0) {
			return new byte[0];
		}

		if (devicePendingLength == 0) {
			AppDebug.w("CommUsbHost", "No data");
			return new byte[0];
		}

		byte[] temp = new byte[devicePendingLength];

		ret = recvPaxPacket(temp, devicePendingLength, 100);
		if (ret > 0) {
			if (ret < devicePendingLength) {
				byte[] pktBuffer = new byte[ret];
				System.arraycopy(temp, 0, pktBuffer, 0, ret);
				return pktBuffer;
			} else {
				return temp;
			}
		} else {
			return new byte[0];
		}
	}

	/*
	 * receives data in frames of up to 508 bytes each, stopping early when a
	 * frame is shorter than requested
	 */
	private int recvPaxPacket(byte[] data, int expLen, int timeout) {
		byte[] pkg = new byte[512];
		int receivedLen = 0; // total length received
		int recvExpLen = 0; // length expected to be received
		int recvingLen = 0; // length been received

		while (receivedLen < expLen) {
			if ((expLen - receivedLen) > (pkg.length - 4)) {
				recvExpLen = pkg.length - 4;
			} else {
				recvExpLen = expLen - receivedLen;
			}

			int ret = recvPaxFrame(pkg, recvExpLen, timeout);
			if (ret <= 0) {
				if (receivedLen != 0) {
					return receivedLen;
				} else {
					return ret;
				}
			}
			recvingLen = ret;

			for (int i = 0; i < recvingLen; i++) {
				data[receivedLen + i] = pkg[i];
			}
			receivedLen = receivedLen + recvingLen;

			if (recvingLen != recvExpLen) {
				// Last data packet
				return receivedLen;
			}
		}
		return receivedLen;
	}

	/**
	 * Sends one data packet: byte 0 holds the sequence, byte 1 holds command 0x00, bytes 2-3 hold
	 * the little-endian length, and the payload follows. The device must answer with a status
	 * reply (id 0x02) echoing the sequence, whose bytes 16-19 give its new free room. Returns the
	 * bytes sent, 0 when the device has no room, a status-query error, or -1 after three failed
	 * attempts.
	 */
	private int sendPaxPacket(byte[] data, int len) {
		byte[] pkg = new byte[512];
		int txLen = len > (pkg.length - 4) ? (pkg.length - 4) : len;
		// The status query refreshes rxLeft, so txLen never exceeds what the device last said it
		// can take. Example: len 508 with rxLeft 200 sends 200 bytes and returns 200.
		lastTransferResult = queryPaxStatus();
		if (lastTransferResult != 0) {
			return lastTransferResult;
		}

		if (txLen > rxLeft) {
			txLen = rxLeft;
		}
		if (txLen == 0) {
			return 0;
		}

		// A new sequence value, separate from the one the status query just used.
		seqNum = (byte) ((seqNum + 1) & 0x0F);

		int errcnt = 0;

		// Each attempt rebuilds the whole packet because the reply is read into the same pkg
		// array.
		for (int i = 0; i < 3; i++) {

			pkg[0] = seqNum; /* low 4 bit */
			pkg[1] = 0x00;

			// Example: txLen 300 = 0x012C is written as 0x2C, 0x01.
			pkg[2] = (byte) ((txLen) & 0xFF); /* low */
			pkg[3] = (byte) ((txLen >> 8) & 0xFF); /* high */

			for (int j = 0; j < txLen; j++) {
				pkg[4 + j] = data[j];
			}

			setPacketChecksum(pkg);
			lastTransferResult = this.deviceConnection.bulkTransfer(
					endpointOut, pkg, 4 + txLen, 300);
			if (lastTransferResult != (4 + txLen)) {
				AppDebug.e("CommUsbHost", "cmdBulkOut0 err:"+ lastTransferResult + " seq:" + seqNum
						+"\n");
				if (errcnt == 0) {
					errcnt = -1;
				}
				clearTransferError();
				continue;
			}

			lastTransferResult = this.deviceConnection.bulkTransfer(
					endpointIn, pkg, 20, 300);
			if (lastTransferResult < 0) {
				AppDebug.e("CommUsbHost", "cmdBulkOut1 err:"+ lastTransferResult + " seq:" + seqNum
						+"\n");
				if (errcnt == 0) {
					errcnt = -2;
				}
				clearTransferError();
				continue;
			}
			lastTransferResult = verifyPacketChecksum(pkg);
			if (lastTransferResult < 0) {
				AppDebug.e("CommUsbHost", "cmdBulkOut verify err! seq:" + seqNum
						+ "\n");
				if (errcnt == 0) {
					errcnt = -3;
				}
				continue;
			}

			if (pkg[1] != 0x02) {
				AppDebug.e("CommUsbHost", "cmdBulkOut id err:" + pkg[1] + " seq:"
						+ seqNum + "\n");
				if (errcnt == 0) {
					errcnt = -4;
				}
				continue;
			}

			if (pkg[0] != seqNum) {
				AppDebug.e("CommUsbHost", "cmdBulkOut id err:"
						+ pkg[1] + "\n");
				if (errcnt == 0) {
					errcnt = -5;
				}
				clearTransferError();
				continue;
			}

			// Little-endian over bytes 16-19; example: 00 02 00 00 gives 512.
			rxLeft = 0;
			rxLeft |= pkg[16] & 0xFF; /* byte 0 */
			rxLeft |= (pkg[17] << 8) & 0xFF00;
			rxLeft |= (pkg[18] << 16) & 0xFF0000;
			rxLeft |= (pkg[19] << 24) & 0xFF000000;
			AppDebug.d("CommUsbHost", "###rx_left=" + rxLeft);
			return txLen;
		}
		return -1;
	}

	/**
	 * Sends request id 0x02 with zero length and expects exactly 20 reply bytes. On success it
	 * sets devicePendingLength from bytes 12-15 and rxLeft from bytes 16-19, and returns 0. After
	 * three failed attempts it returns the code of the first failure (-1 write, -2 read, -3
	 * checksum, -4 sequence, -5 id). Example: a short write, then a bad checksum, then a wrong
	 * sequence returns -1.
	 */
	private int queryPaxStatus() {
		byte[] pkg = new byte[65];

		int errcnt = 0;

		/* build request packet */
		seqNum = (byte) ((seqNum + 1) & 0x0F);
		for (int i = 0; i < 3; i++) {

			pkg[0] = seqNum; /* low 4 bit */
			pkg[1] = 0x02;

			pkg[2] = 0x00;
			pkg[3] = 0x00;

			setPacketChecksum(pkg);
			lastTransferResult = this.deviceConnection.bulkTransfer(
					endpointOut, pkg, 4, 300);
			if (lastTransferResult != 4) {
				AppDebug.e("CommUsbHost", "get status0 err:"+ lastTransferResult + " seq:" + seqNum
						+"\n");
				if (errcnt == 0) {
					errcnt = -1;
				}
				clearTransferError();
				continue;
			}
			lastTransferResult = this.deviceConnection.bulkTransfer(
					endpointIn, pkg, 20, 300);
			if (lastTransferResult != 20) {
				AppDebug.e("CommUsbHost", "get status1 err:"+ lastTransferResult + " seq:" + seqNum
						+"\n");
				if (errcnt == 0) {
					errcnt = -2;
				}
				clearTransferError();
				continue;
			}
			lastTransferResult = verifyPacketChecksum(pkg);
			if (lastTransferResult != 0) {
				AppDebug.e("CommUsbHost", "status verfiy err seq:" + seqNum + "\n");
				if (errcnt == 0) {
					errcnt = -3;
				}
				continue;
			}

			if (pkg[0] != seqNum) {
				AppDebug.e("CommUsbHost", "status seq err:" + seqNum + " "
						+ pkg[0] + "\n");
				if (errcnt == 0) {
					errcnt = -4;
				}
				continue;
			}

			if (pkg[1] != 0x02) {
				AppDebug.e("CommUsbHost", "status id err:" + pkg[1] + "\n");
				if (errcnt == 0) {
					errcnt = -5;
				}
				continue;
			}

			devicePendingLength = 0;
			rxLeft = 0;
			devicePendingLength = Convert.byteArray2IntLittleEndian(pkg,
					0x0c);
			rxLeft = Convert.byteArray2IntLittleEndian(pkg, 0x10);
			AppDebug.d("CommUsbHost", "设备有多少字节将要发送:" + devicePendingLength);
			AppDebug.d("CommUsbHost", "设备还可以接收多少字节:" + rxLeft);

			return 0;
		}

		return errcnt;
	}

	/**
	 * XORs bytes 2 through 3 + length, that is the length field and the payload, then the low
	 * nibbles of bytes 0 and 1. The result's high nibble goes into byte 0's high nibble and its
	 * low nibble into byte 1's high nibble. The length field must already be written, and byte 1's
	 * high nibble must be zero because it is ORed in. Example: sequence 3, id 2, length 0 gives
	 * crc 0 ^ 3 ^ 2 = 1, so the bytes become 0x03 and 0x12.
	 */
	private void setPacketChecksum(byte[] data) {
		int dataLen = 0;
		dataLen |= (data[3] << 8) & 0x0000FF00;
		dataLen |= data[2] & 0x000000FF;
		dataLen = dataLen + 4;

		byte crc = 0;

		for (int i = 2; i < dataLen; i++) {
			crc ^= data[i];
		}

		crc ^= data[0] & 0x0f;
		crc ^= data[1] & 0x0f;

		data[0] = (byte) ((data[0] & 0x0f) | (crc & 0xf0));
		data[1] |= (crc << 4) & 0xf0;
	}

	/* no-op, always succeeds */
	private int clearTransferError() {
		return 0;
	}

	/**
	 * Recomputes the sum the same way from the low nibbles and compares it with the nibbles stored
	 * in the high halves; the length used is the one in the received header. On a match it strips
	 * the high nibbles, so callers can compare byte 0 with seqNum and byte 1 with a command id; on
	 * a mismatch it returns -1 and changes nothing. Example: 0x03, 0x12 gives crc 1 and stored
	 * value 1.
	 */
	private int verifyPacketChecksum(byte[] data) {
		int dataLen = 0;
		dataLen |= (data[3] << 8) & 0x0000FF00;
		dataLen |= data[2] & 0x000000FF;
		dataLen = dataLen + 4;

		byte crc = 0;
		for (int i = 2; i < dataLen; i++) {
			crc ^= data[i];
		}

		crc ^= data[0] & 0x0f;
		crc ^= data[1] & 0x0f;

		byte pa = (byte) ((data[1] >> 4) & 0x0F);
		pa |= (data[0] & 0xF0);

		if (crc != pa) {
			return -1;
		}

		data[0] = (byte) (data[0] & 0x0f);
		data[1] = (byte) (data[1] & 0x0f);
		return 0;
	}

	/**
	 * Sends request id 0x01 with a 2-byte payload giving the wanted count (at most 508), then
	 * reads up to that count plus 4. A reply with id 0x01 carries data: its length is in bytes
	 * 2-3, and its payload from byte 4 is copied to data from index 0. A reply with id 0x02 means
	 * nothing to send: rxLeft is updated and 0 is returned. After three failed attempts it returns
	 * the first failure code.
	 */
	private int recvPaxFrame(byte[] data, int expLen, int timeout) {
		byte[] pkg = new byte[512];
		int txLen = expLen > (pkg.length - 4) ? (pkg.length - 4) : expLen;
		int errcnt = 0;

		seqNum = (byte) ((seqNum + 1) & 0x0F);

		for (int i = 0; i < 3; i++) {
			pkg[0] = seqNum; /* low byte */
			pkg[1] = 0x01;

			pkg[2] = 0x02;
			pkg[3] = 0x00;

			pkg[4] = (byte) ((txLen) & 0xFF); /* low */
			pkg[5] = (byte) ((txLen >> 8) & 0xFF); /* high */

			setPacketChecksum(pkg);
			lastTransferResult = this.deviceConnection.bulkTransfer(
					endpointOut, pkg, 6, timeout);
			if (lastTransferResult != 6) {
				AppDebug.e("CommUsbHost", "cmdBulkIn0 err:" + lastTransferResult + " seq:" + seqNum
						+"\n");
				if (errcnt == 0) {
					errcnt = -1;
				}
				clearTransferError();
				continue;
			}
			lastTransferResult = this.deviceConnection.bulkTransfer(
					this.endpointIn, pkg, txLen + 4, timeout);
			if (lastTransferResult < 0) {
				AppDebug.e("CommUsbHost", ">>>cmdBulkIn1 err:" + lastTransferResult
						+ " seq:" + seqNum + "\n");
				if (errcnt == 0) {
					errcnt = -2;
				}
				clearTransferError();
				continue;
			}

			lastTransferResult = verifyPacketChecksum(pkg);
			if (lastTransferResult < 0) {
				AppDebug.e("CommUsbHost", "cmdBulkIn verify err! seq:"
						+ seqNum + "\n");
				if (errcnt == 0) {
					errcnt = -3;
				}
				continue;
			}

			if (pkg[0] != seqNum) {
				AppDebug.e("CommUsbHost", "cmdBulkIn id err:" + pkg[0]
						+ " seq:" + seqNum + "\n");
				if (errcnt == 0) {
					errcnt = -4;
				}
				clearTransferError();
				continue;
			}

			if (pkg[1] == 0x02) {
				rxLeft = 0;
				rxLeft |= pkg[16] & 0xFF;
				rxLeft |= (pkg[17] << 8) & 0xFF00;
				rxLeft |= (pkg[18] << 16) & 0xFF0000;
				rxLeft |= (pkg[19] << 24) & 0xFF000000;
				AppDebug.d("CommUsbHost", "cmdBulkIn rx_left:" + rxLeft
						+ "\n");
				return 0;
			} else if (pkg[1] == 0x01) {
				int dataLen = 0;
				dataLen |= pkg[2] & 0xFF;
				dataLen |= (pkg[3] << 8) & 0xFF00;

				for (int j = 0; j < dataLen; j++) {
					data[j] = pkg[4 + j];
				}
				AppDebug.d("CommUsbHost", "cmdBulkIn tmp:" + dataLen + " "
						+ pkg[2] + " " + pkg[3] + "\n");

				return dataLen;
			} else {
				AppDebug.e("CommUsbHost", "cmdBulkIn seq err:" + pkg[1] + "\n");
				if (errcnt == 0) {
					errcnt = -5;
				}
				clearTransferError();
				continue;
			}

		}
		return errcnt;

	}

	/**
	 * Shared scratch value holding the last transfer or helper result. requestUsbPermission also
	 * uses it for the permission answer, which the receiver writes.
	 */
	int lastTransferResult = -1;

	/**
	 * A latch signalled by the permission receiver and awaited by requestUsbPermission.
	 */
	class ResultWaiter {
		private boolean known = false;

		public synchronized void setResultUnKnown() {
			known = false;
		}

		public synchronized void setResultKnown() {
			known = true;
			notifyAll();
		}

		/**
		 * Wakes every second, or on notify, to check the deadline, so a timeout can overrun by up
		 * to a second. Example: a 20000 ms timeout returns after about 20 to 21 s. On timeout it
		 * marks the result known, so later waits return at once.
		 */
		public synchronized void waitForResult(int timeout)
				throws InterruptedException {
			long startTime = System.currentTimeMillis();
			long endTime = startTime + timeout;
			while (known == false) {
				wait(1000);
				if (endTime <= System.currentTimeMillis()) {
					known = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns 0 when permission is already held, or granted with the device extra present. Returns
	 * -1 when permission is denied, the wait times out or the wait is interrupted. The receiver is
	 * registered without a handler, so it runs on the main thread: calling this on the main thread
	 * blocks the answer until the wait times out.
	 */
	private int requestUsbPermission(UsbDevice device, int timeout) {
		AppDebug.d("CommUsbHost", ">>>try request permission");
		// Preset to -1 so that a timeout with no broadcast reports failure.
		lastTransferResult = -1;
		permissionWaiter = new ResultWaiter();
		if (!this.usbManager.hasPermission(device)) {
			AppDebug.w("CommUsbHost", "No permission, request permission");
			IntentFilter usbPerFilter = new IntentFilter(
					"com.android.usbcontroller.USB_PERMISSION");

			// unknown before the request, so an answer that comes at once is kept
			permissionWaiter.setResultUnKnown();
			BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
				@SuppressLint("InlinedApi")
				public void onReceive(Context context, Intent intent) {
					AppDebug.d("CommUsbHost", "mUsbPermissionActionReceiver\n");
					String action = intent.getAction();
					if ("com.android.usbcontroller.USB_PERMISSION"
							.equals(action)) {
						synchronized (this) {
							UsbDevice usbDevice = intent
									.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (intent
									.getBooleanExtra(
											UsbManager.EXTRA_PERMISSION_GRANTED,
											false)) {
								if (usbDevice != null) {
									AppDebug.d("CommUsbHost",
											"USB EXTRA_PERMISSION_GRANTED");
									lastTransferResult = 0;
								}
							} else {
								AppDebug.d("CommUsbHost",
										"USB EXTRA_PERMISSION_GRANTED NULL");
								lastTransferResult = -1;
							}

						}
						permissionWaiter.setResultKnown();
					}

				}

			};
			context.registerReceiver(permissionReceiver,
					usbPerFilter);
			// The intent carries the same action the local receiver filters on, so the system's
			// answer reaches it.
			PendingIntent permissionIntent = PendingIntent
					.getBroadcast(
							context,
							0,
							new Intent("com.android.usbcontroller.USB_PERMISSION"),
							0);
			usbManager.requestPermission(device,
					permissionIntent);
			AppDebug.d("CommUsbHost", "wait permation start....");
			try {
				permissionWaiter.waitForResult(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Unregistered after the wait, so an answer arriving later is ignored.
			context.unregisterReceiver(permissionReceiver);
			AppDebug.d("CommUsbHost", "request permission end");
		} else {
			lastTransferResult = 0;
			AppDebug.d("CommUsbHost", "Has permission");
		}
		return lastTransferResult;

	}

	/**
	 * Returns one entry per interface in index order, without opening a connection.
	 */
	private ArrayList<UsbDeviceInterface> collectInterfaces(
			UsbDevice device) {
		ArrayList<UsbDeviceInterface> deviceInferfaces = new ArrayList<CommUsbHost.UsbDeviceInterface>();
		deviceInferfaces.clear();

		int intfCount = device.getInterfaceCount();
		AppDebug.d("CommUsbHost", "findInterface-count : " + intfCount);

		int intfcIndex = -1;
		UsbInterface usbInterface;
		for (intfcIndex = 0; intfcIndex < intfCount; intfcIndex++) {
			usbInterface = device.getInterface(intfcIndex);
			AppDebug.d("CommUsbHost", "------------" + intfcIndex
					+ "------------");
			AppDebug.d("CommUsbHost", "usbInterface-getId : "
					+ usbInterface.getId());
			UsbDeviceInterface deviceInferface = new UsbDeviceInterface();

			deviceInferface.interfaceClass = usbInterface.getInterfaceClass();

			deviceInferface.interfaceSubclass = usbInterface
					.getInterfaceSubclass();

			deviceInferface.interfaceProtocol = usbInterface
					.getInterfaceProtocol();

			deviceInferfaces.add(deviceInferface);

			AppDebug.d("CommUsbHost", "usbInterface-getInterfaceClass : "
					+ usbInterface.getInterfaceClass());
			AppDebug.d("CommUsbHost", "usbInterface-getInterfaceSubclass : "
					+ usbInterface.getInterfaceSubclass());
			AppDebug.d("CommUsbHost",
					"usbInterface-getInterfaceProtocol : "
							+ usbInterface.getInterfaceProtocol());

		}

		return deviceInferfaces;

	}

	/**
	 * The first interface matching all three values wins; null when none match.
	 */
	private UsbInterface findTargetInterface(UsbDevice device) {
		AppDebug.d("CommUsbHost", "try find specilInterface");
		int intfCount = device.getInterfaceCount();
		AppDebug.d("CommUsbHost", "findInterface-count : " + intfCount);

		int intfcIndex = -1;
		UsbInterface usbInterface;
		for (intfcIndex = 0; intfcIndex < intfCount; intfcIndex++) {
			usbInterface = device.getInterface(intfcIndex);
			if ((usbInterface.getInterfaceClass() == targetInterfaceClass)
					&& (usbInterface.getInterfaceSubclass() == targetInterfaceSubclass)
					&& (usbInterface.getInterfaceProtocol() == targetInterfaceProtocol)) {
				AppDebug.d("CommUsbHost", "found sepcial interface <"
						+ "interfaceClass=" + targetInterfaceClass
						+ " interfaceSubclass="
						+ targetInterfaceSubclass + " interfaceProtocol="
						+ targetInterfaceProtocol);
				return usbInterface;
			}
		}

		AppDebug.e("CommUsbHost", "Not found sepcial interface <"
				+ "interfaceClass=" + targetInterfaceClass
				+ " interfaceSubclass=" + targetInterfaceSubclass
				+ " interfaceProtocol=" + targetInterfaceProtocol);
		return null;

	}

	/**
	 * Always closes any existing connection first, so passing null just closes it, which connect
	 * relies on for cleanup. The new connection is stored only after the claim succeeds; otherwise
	 * it is closed and both fields stay null. The claim does not force a kernel driver off.
	 */
	private boolean openAndClaimInterface(UsbDevice device,
	                                      UsbInterface intf) {

		if (deviceConnection != null) {
			if (usbInterface != null) {
				deviceConnection.releaseInterface(usbInterface);
				usbInterface = null;
				AppDebug.d("CommUsbHost", "release intf\n");
			}
			deviceConnection.close();
			deviceConnection = null;
			AppDebug.d("CommUsbHost", "DeviceCon close");
		}

		if (device == null || intf == null) {
			return false;
		}

		/* open device connection accociated with given USB device */
		UsbDeviceConnection tempDeviceConnection = usbManager
				.openDevice(device);
		if (tempDeviceConnection == null) {
			AppDebug.e("CommUsbHost", "open usb device failed");
			return false;
		}

		/* claim to use the interface */
		if (tempDeviceConnection.claimInterface(intf, false)) {
			AppDebug.d("CommUsbHost", "claim interface succeeded");
			deviceConnection = tempDeviceConnection;
			usbInterface = intf;
			return true;
		} else {
			AppDebug.e("CommUsbHost", "claim interface failed");
			tempDeviceConnection.close();
			return false;
		}

	}

	/**
	 * Scans the claimed interface for endpoints of targetEndpointType, counting any direction
	 * other than OUT as IN. A later match replaces an earlier one, unless both directions are
	 * already found by index 2. Example: OUT, IN, OUT stops at index 2 and keeps the first two. It
	 * succeeds when at least one endpoint is found, so one field may be null, and the send or recv
	 * that needs it then throws.
	 */
	private boolean findEndpoints() {
		AppDebug.d("CommUsbHost", "findEndpoints");

		UsbEndpoint tmpEndpointOut = null;
		UsbEndpoint tmpEndpointIn = null;

		AppDebug.d("CommUsbHost", "endpoint count = "
				+ usbInterface.getEndpointCount());
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if ((tmpEndpointIn != null) && (tmpEndpointOut != null)
					&& i >= 2){
				break;
			}
			AppDebug.d("CommUsbHost", "############" + i + "###########");
			AppDebug.d("CommUsbHost", "ep type = " + endpoint.getType());
			AppDebug.d("CommUsbHost", "ep direction = "
					+ endpoint.getDirection());
			AppDebug.d("CommUsbHost", "ep endpoint number = "
					+ endpoint.getEndpointNumber());
			AppDebug.d("CommUsbHost", "ep endpoint addr = "
					+ endpoint.getAddress());

			if (endpoint.getType() == targetEndpointType) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					tmpEndpointOut = endpoint;
					AppDebug.d("CommUsbHost",
							"find epOut endpoints success : "
									+ endpoint.getAddress());
				} else {
					tmpEndpointIn = endpoint;
					AppDebug.d("CommUsbHost",
							"find epIn endpoints success : "
									+ endpoint.getAddress());
				}

			}
		}

		if (tmpEndpointOut == null && tmpEndpointIn == null) {
			AppDebug.e("CommUsbHost", "epOut & epIn Not found");
			return false;
		}

		// Both fields are overwritten, a missing direction with null.
		endpointOut = tmpEndpointOut;
		endpointIn = tmpEndpointIn;

		return true;
	}

}
