package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

/**
 * Lets connect wait for the bond state broadcast, the device's own state, or a timeout.
 */
public class BtBondStateSynchronizer {
	private boolean known = false;

	public synchronized void setResultUnKnown() {
		known = false;
	}

	public synchronized void setResultKnown() {
		known = true;
		notifyAll();
	}

	/* returns once the result is known, the device is bonded, or timeoutMs has passed */
	public synchronized void waitForResult(int timeoutMs, BluetoothDevice device)
			throws InterruptedException {
		long endTime = System.currentTimeMillis() + timeoutMs;
		while (!known && device.getBondState() != BluetoothDevice.BOND_BONDED) {
			wait(1000);
			if (endTime <= System.currentTimeMillis()) {
				known = true;
				break;
			}
		}
	}
}
