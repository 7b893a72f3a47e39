/*
 * Drives BluetoothScan through Robolectric's Bluetooth shadows. Bonded devices come from the
 * adapter, and discovered ones are delivered as ACTION_FOUND broadcasts, while the listener
 * records each report and counts finish calls. The tests expect each address to be reported once
 * and LE-only or unnamed devices to be left out. They also expect onFinished exactly once, whether
 * the scan ends by stop, by its timeout, or because Bluetooth is off or absent.
 */
package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;

import com.pax.commonlib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    /**
     * Each entry is name@address, so the final assert checks the order of reports as well as their
     * content.
     */
    private final List<String> found = new ArrayList<>();
    /**
     * Counts onFinished calls; a count above one would show a double finish.
     */
    private int finished;
    private final BluetoothScan.BtScanListener listener = new BluetoothScan.BtScanListener() {
        @Override
        public void onDiscovered(BluetoothScan.BtDevice dev) {
            found.add(dev.getName() + "@" + dev.getAddress());
        }

        @Override
        public void onFinished() {
            finished++;
        }
    };
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Clears the cached BluetoothScan instance so that state from an earlier test is not
        // reused.
        TestSupport.resetSingleton(BluetoothScan.class);
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with an enabled adapter; the third test turns it off again.
        shadowOf(adapter).setEnabled(true);
    }

    private static BluetoothDevice device(String addr, String name, int type) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(addr);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        return d;
    }

    private void announce(BluetoothDevice d) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    @Test
    public void reportsBondedAndEachDiscoveredClassicDeviceOnceThenFinishesOnStop() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(
                device("00:11:22:33:44:01", "bonded", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
        // Integer.MAX_VALUE as the timeout keeps the scan from ending on its own, so only stop can
        // finish it.
        BluetoothScan scan = BluetoothScan.getInstance(app, listener, Integer.MAX_VALUE);
        long before = SystemClock.uptimeMillis();
        scan.start();
        // the scan loop has begun once its sleeps move the clock
        TestSupport.idleUntil(() -> found.size() == 1 && SystemClock.uptimeMillis() > before);

        // Robolectric runs no real discovery, so found devices are announced as the system does
        // it: an ACTION_FOUND broadcast carrying EXTRA_DEVICE.
        announce(device("00:11:22:33:44:02", "pos", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // The same address a second time is expected to be ignored.
        announce(device("00:11:22:33:44:02", "pos", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        announce(device("00:11:22:33:44:01", "bonded", BluetoothDevice.DEVICE_TYPE_DUAL));
        announce(device("00:11:22:33:44:03", "band", BluetoothDevice.DEVICE_TYPE_LE));
        announce(device("00:11:22:33:44:04", null, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // Two reports in all shows that the repeat, the already bonded address, the LE-only device
        // and the unnamed one were each skipped.
        TestSupport.idleUntil(() -> found.size() == 2);
        // There is no finish yet because the long timeout is still running.
        assertEquals(0, finished);

        scan.stop();
        // stop is expected to lead to exactly one onFinished.
        TestSupport.idleUntil(() -> finished == 1);
        assertEquals(List.of("bonded@00:11:22:33:44:01", "pos@00:11:22:33:44:02"), found);
    }

    @Test
    public void finishesAtTheTimeout() throws Exception {
        // A timeout of 1 lets the scan end on its own almost at once, with nothing to report.
        BluetoothScan.getInstance(app, listener, 1).start();
        TestSupport.idleUntil(() -> finished == 1);
        assertEquals(0, found.size());
    }

    @Test
    public void withBluetoothOffOrAbsentOnlyFinishes() throws Exception {
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Collections.singleton(
                device("00:11:22:33:44:01", "bonded", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
        BluetoothScan scan = BluetoothScan.getInstance(app, listener, 1);
        scan.start();
        TestSupport.idleUntil(() -> finished == 1);
        assertEquals(0, found.size());
        // With the adapter off, the bonded device is not reported and no discovery is left
        // running.
        assertEquals(false, adapter.isDiscovering());

        // hardware without Bluetooth has no adapter at all
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The same instance is started again with no adapter at all; it must still call
        // onFinished, raising the count to two.
        scan.start();
        TestSupport.idleUntil(() -> finished == 2);
    }
}
