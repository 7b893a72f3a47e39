package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Starts pairing through reflection, as on platforms where createBond was hidden.
 */
public class BtAutoBond {

	/* calls btClass's createBond on the device and returns its result */
	public static boolean createBond(Class btClass, BluetoothDevice device) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean result = (Boolean) createBondMethod.invoke(device);
		return result.booleanValue();
	}
}
