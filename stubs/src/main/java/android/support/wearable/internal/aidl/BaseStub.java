// Stand-in for the wearable support library's AIDL base class (not served), as the given
// IComplicationProvider and IComplicationManager stubs use it.
package android.support.wearable.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseStub extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Hands Binder's own transactions (ping, dump, interface) to Binder and answers true; for an
     * interface call, checks the caller's interface token and answers false.
     */
    protected boolean routeToSuperOrEnforceInterface(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return false;
    }
}
