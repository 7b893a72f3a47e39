/*
 * Tests CommUsbHost against Robolectric's USB shadows. Each device is built by hand with one
 * interface holding a bulk IN and a bulk OUT endpoint. ShadowEchoUsbDeviceConnection plays the
 * device: it speaks PaxTerminal's packet protocol for vendor 0x1234 and product 0x0101, and echoes
 * for any other device. The tests cover listing devices and connecting with or without granted
 * permission. They also cover round trips longer than one packet, the terminal's buffer limit, a
 * detach during and after use, and connecting with no device chosen.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.pax.commonlib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import stubs.android.ShadowEchoUsbDeviceConnection;

/**
 * Puts the busy shadow in place of the plain echo one for every test here; it acts like the echo
 * shadow until a test sets busy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommUsbHostTest.ShadowBusyUsbDeviceConnection.class)
public class CommUsbHostTest {
    /** The device takes its time over the next OUT transfer, as a busy one does, once a test asks. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowBusyUsbDeviceConnection extends ShadowEchoUsbDeviceConnection {
        /**
         * Set by a test to ask for one slow OUT transfer, then read and cleared on the I/O thread;
         * it is volatile because the test thread writes it and another thread reads it.
         */
        static volatile CountDownLatch busy;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Reading the field once into a local means the check and the countdown use the same
            // latch, and clearing it makes the delay happen only once.
            CountDownLatch started = busy;
            if (started != null && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                busy = null;
                // Counting down before the 500 ms sleep tells the test the transfer has begun, so
                // its detach broadcast falls inside the pause.
                started.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // After the pause, the transfer proceeds as in the echo shadow.
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
    }

    /**
     * The test sends the user's permission answer as a broadcast with this action, and later
     * checks that no receiver for it is left registered.
     */
    private static final String ACTION_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
    private Application app;
    private UsbManager usbManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Declares the USB host feature present, so code that checks FEATURE_USB_HOST finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    /**
     * Builds a device with one interface of the given class and two 512-byte bulk endpoints:
     * address 0x81 has the 0x80 bit set and is IN, and 0x01 is OUT.
     */
    private static UsbDevice device(String name, int vid, int pid, int interfaceClass) {
        UsbInterface intf = new UsbInterface(0, 0, "link", interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    private static byte[] randomBytes(int n) {
        byte[] data = new byte[n];
        // Seeding with n gives the same bytes for a given length on every run, so a failure can be
        // repeated.
        new Random(n).nextBytes(data);
        return data;
    }

    private static void assertRoundTrip(CommUsbHost comm, int n) throws CommException {
        byte[] data = randomBytes(n);
        comm.send(data);
        // Reading exactly n bytes back checks that the data survives send and recv whole and in
        // order.
        assertArrayEquals(data, comm.recv(n));
    }

    @Test
    public void listsPeerDevicesWithTheirInterfaces() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1234, 0x0101, 0xFF), true);
        // getPeerDevice is expected to list the attached device together with its interfaces and
        // their class.
        ArrayList<CommUsbHost.UsbDeviceInfo> devices = new CommUsbHost(app).getPeerDevice();
        assertEquals(1, devices.size());
        assertEquals(0x1234, devices.get(0).getDevice().getVendorId());
        assertEquals(1, devices.get(0).getDeviceInterfaces().size());
        assertEquals(0xFF, devices.get(0).getDeviceInterfaces().get(0).interfaceClass);
    }

    @Test
    public void paxDeviceRoundTripBeyondOneFrame() throws Exception {
        UsbDevice pax = device("/dev/bus/usb/001/002", 0x1234, 0x0101, 0xFF);
        shadowOf(usbManager).addOrUpdateUsbDevice(pax, true);
        CommUsbHost comm = new CommUsbHost(app);
        // A device with another product id, 0x0102, is refused with -1; one matching PaxTerminal's
        // ids is accepted with 0.
        assertEquals(-1, comm.setPaxSpecialUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x0102, 0xFF)));
        assertEquals(0, comm.setPaxSpecialUsbDevice(pax));
        // Permission was granted when the device was added, so connect need not wait for an
        // answer.
        comm.connect();
        assertEquals(IComm.ConnectStatus.CONNECTED, comm.getConnectStatus());
        // 1200 bytes take several replies, because PaxTerminal returns at most 508 data bytes per
        // reply: 508, 508, then 184.
        assertRoundTrip(comm, 1200);
        // After the round trip nothing is pending, so a non-blocking read returns an empty array
        // at once.
        assertArrayEquals(new byte[0], comm.recvNonBlocking());
        comm.send(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, comm.recvNonBlocking());
        try {
            // 5000 bytes exceed PaxTerminal's 4096-byte buffer, so send is expected to fail with
            // -131074.
            comm.send(randomBytes(5000));
            fail("sent more than the terminal has room for");
        } catch (CommException e) {
            assertEquals(-131074, e.getExceptionCode());
        }
        comm.disconnect();
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void connectWaitsForThePermissionBroadcast() throws Exception {
        UsbDevice pax = device("/dev/bus/usb/001/002", 0x1234, 0x0101, 0xFF);
        // The false flag adds the device without permission, so connect has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(pax, false);
        CommUsbHost comm = new CommUsbHost(app);
        comm.setPaxSpecialUsbDevice(pax);
        Exception[] failure = new Exception[1];
        // connect blocks until the answer comes, so it runs on its own thread while this thread
        // plays the user.
        Thread connecting = new Thread(() -> {
            try {
                comm.connect();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        connecting.start();
        // the user answers once connect waits for the answer
        TestSupport.idleUntil(() -> connecting.getState() == Thread.State.TIMED_WAITING);
        // The broadcast carries the device and a granted flag, as the system's answer does.
        app.sendBroadcast(new Intent(ACTION_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, pax)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        TestSupport.idleUntil(() -> !connecting.isAlive());
        assertEquals(null, failure[0]);
        // No receiver for the permission action may be left registered once connect has returned.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(ACTION_PERMISSION)).size());
        assertRoundTrip(comm, 10);
    }

    @Test
    public void detachWhileReceivingEndsTheReceive() throws Exception {
        UsbDevice pax = device("/dev/bus/usb/001/002", 0x1234, 0x0101, 0xFF);
        shadowOf(usbManager).addOrUpdateUsbDevice(pax, true);
        CommUsbHost comm = new CommUsbHost(app);
        comm.setPaxSpecialUsbDevice(pax);
        comm.connect();
        CountDownLatch busy = new CountDownLatch(1);
        // Makes the next OUT transfer stall for 500 ms so the detach lands while recv is still
        // busy.
        ShadowBusyUsbDeviceConnection.busy = busy;
        Object[] result = new Object[1];
        Thread receiving = new Thread(() -> {
            try {
                // Throwable is caught so that any error on this thread is kept for the asserts
                // instead of being lost.
                result[0] = comm.recv(4);
            } catch (Throwable e) {
                result[0] = e;
            }
        });
        receiving.start();
        // Waits until the receive's first OUT transfer has begun, so the detach cannot arrive
        // before recv starts.
        busy.await();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pax));
        TestSupport.idleUntil(() -> !receiving.isAlive());
        // recv is expected to end with an empty array rather than an exception, and the link to be
        // marked disconnected.
        assertArrayEquals(new byte[0], (byte[]) result[0]);
        assertEquals(IComm.ConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void genericDeviceRoundTripAndDetach() throws Exception {
        // Ids other than PaxTerminal's make the shadow a plain echo, with no packet protocol.
        UsbDevice printer = device("/dev/bus/usb/001/004", 0x0525, 0xA4A7, 0x07);
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        CommUsbHost comm = new CommUsbHost(app);
        // Picks the interface by the same class the device was built with, 0x07, and asks for bulk
        // endpoints.
        comm.setTobeConnectedUSBDevice(printer, 0x07, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK);
        comm.connect();
        assertRoundTrip(comm, 100);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        // The detach broadcast is delivered through the main looper, so the looper is run until
        // the status changes.
        TestSupport.idleUntil(() -> comm.getConnectStatus() == IComm.ConnectStatus.DISCONNECTED);
        try {
            comm.send(new byte[]{1});
            fail("sent on a detached device");
        } catch (CommException e) {
            // A detached link fails send with the same code as the oversized send in the terminal
            // test.
            assertEquals(-131074, e.getExceptionCode());
        }
    }

    @Test
    public void connectWithoutDeviceFails() {
        try {
            // With no device set, connect is expected to fail with -131073, the code the asset
            // table words as a failed connect.
            new CommUsbHost(app).connect();
            fail("connected without a device");
        } catch (CommException e) {
            assertEquals(-131073, e.getExceptionCode());
        }
    }
}
