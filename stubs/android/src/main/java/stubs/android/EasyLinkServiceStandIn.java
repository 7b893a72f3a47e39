/*
 * Stand-in for the terminal's EasyLink IPC service, which a terminal runs and the host can't
 * give: the binder a bound caller gets. Each request (a byte array in the Parcel) is answered by
 * the request sent back the same way.
 */
package stubs.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class EasyLinkServiceStandIn extends Binder {

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        reply.writeByteArray(data.createByteArray());
        return true;
    }
}
