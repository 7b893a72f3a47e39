/*
 * Stand-in for a device: a Robolectric UsbDeviceConnection shadow. Robolectric's own connection
 * never fills an IN transfer, so here each OUT bulk transfer is handed to the device behind the
 * connection, and its reply is what the next IN transfer reads. A PAX terminal (its VID/PID)
 * speaks the link protocol through PaxTerminal; any other device sends back what it got.
 */
package stubs.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowEchoUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private PaxTerminal terminal;
    /* what the next IN transfers read */
    private byte[] pendingIn = new byte[0];
    private final ByteArrayOutputStream plainEcho = new ByteArrayOutputStream();

    private boolean isPax() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device != null && device.getVendorId() == PaxTerminal.VID
                && device.getProductId() == PaxTerminal.PID;
    }

    /**
     * The timeout argument is never used: an IN transfer with nothing queued fails at once,
     * whereas UsbDeviceConnection.bulkTransfer waits up to that many milliseconds for data before
     * returning a negative value.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset,
                                            int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] out = new byte[length];
            System.arraycopy(buffer, offset, out, 0, length);
            if (isPax()) {
                if (terminal == null) {
                    terminal = new PaxTerminal();
                }
                pendingIn = terminal.handle(out);
            } else {
                plainEcho.write(out, 0, length);
            }
            return length;
        }
        if (!isPax() && pendingIn.length == 0) {
            pendingIn = plainEcho.toByteArray();
            plainEcho.reset();
        }
        if (pendingIn.length == 0) {
            return -1; /* nothing to read: the transfer times out */
        }
        int n = Math.min(length, pendingIn.length);
        System.arraycopy(pendingIn, 0, buffer, offset, n);
        byte[] rest = new byte[pendingIn.length - n];
        System.arraycopy(pendingIn, n, rest, 0, rest.length);
        pendingIn = isPax() ? new byte[0] : rest;
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
