package android.support.wearable.complications;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.wearable.internal.aidl.BaseProxy;
import android.support.wearable.internal.aidl.BaseStub;
import android.support.wearable.internal.aidl.Codecs;

public interface IComplicationManager extends IInterface {
    /**
     * Server side of the Binder interface. Both ends must use the same DESCRIPTOR and transaction
     * codes for calls to match up.
     */
    public abstract static class Stub extends BaseStub implements IComplicationManager {
        // Binder transaction codes shared with Proxy
        static final int TRANSACTION_updateComplicationData = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process returns the implementation itself, so calls skip parceling. A
         * remote one is wrapped in a Proxy. A null binder gives null.
         */
        public static IComplicationManager asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface i = b.queryLocalInterface(DESCRIPTOR);
            return (i instanceof IComplicationManager) ? (IComplicationManager) i : new Proxy(b);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (routeToSuperOrEnforceInterface(code, data, reply, flags)) {
                return true;
            }

            switch (code) {
                case TRANSACTION_updateComplicationData:
                    // Java evaluates arguments left to right, so the id is read before the data.
                    // This matches the order the Proxy writes them.
                    updateComplicationData(data.readInt(),
                        Codecs.createParcelable(data, ComplicationData.CREATOR));
                    reply.writeNoException();
                    return true;
            }
            return false;
        }

        private static final String DESCRIPTOR =
            "android.support.wearable.complications.IComplicationManager";

        public static class Proxy extends BaseProxy implements IComplicationManager {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void updateComplicationData(
                int complicationId, ComplicationData data) throws RemoteException {
                Parcel p = obtainAndWriteInterfaceToken();
                p.writeInt(complicationId);
                Codecs.writeParcelable(p, data);
                transactAndReadExceptionReturnVoid(TRANSACTION_updateComplicationData, p);
            }
        }
    }

    public void updateComplicationData(int complicationId, ComplicationData data)
            throws RemoteException;
}
