package com.tortebex.easylink.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tortebex.easylink.protocol.DataFormat;
import com.tortebex.easylink.util.CommonUtils;
import com.tortebex.easylink.util.LogUtils;

/**
 * Exchanges EasyLink messages with the EasyLink service on the terminal itself, through its
 * binder: each request is a transact with the packed message as a byte array in the Parcel, and
 * the reply Parcel holds the answer the same way.
 */
public class IPCManager {
    public static final String ACTION = "com.tortebex.easylink.IPC_SERVICE";
    static final int TRANSACTION_DATA = IBinder.FIRST_CALL_TRANSACTION;

    private static IPCManager instance;
    private IBinder service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (IPCManager.this) {
                service = binder;
                IPCManager.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (IPCManager.this) {
                service = null;
            }
        }
    };

    private IPCManager(Context context) {
        Intent intent = CommonUtils.getExplicitIntent(context, ACTION);
        if (intent == null || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            LogUtils.e("EasyLink service not bound");
        }
    }

    public static synchronized IPCManager getInstance(Context context) {
        if (instance == null) {
            instance = new IPCManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Waits up to the timeout (milliseconds) for the service; null when none answers.
     */
    public DataFormat dataSendAndReceive(DataFormat dataSend, int timeout) {
        IBinder binder;
        synchronized (this) {
            if (service == null) {
                try {
                    wait(timeout);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            binder = service;
        }
        if (binder == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeByteArray(dataSend.pack());
            if (!binder.transact(TRANSACTION_DATA, data, reply, 0)) {
                return null;
            }
            return DataFormat.unpack(reply.createByteArray());
        } catch (RemoteException e) {
            LogUtils.e("EasyLink service call failed", e);
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
