package android.support.wearable.complications;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.wearable.internal.aidl.BaseProxy;
import android.support.wearable.internal.aidl.BaseStub;

public interface IComplicationProvider extends IInterface {
    public abstract static class Stub extends BaseStub implements IComplicationProvider {
        // Binder transaction codes shared with Proxy
        static final int TRANSACTION_activateComplication = 1;
        /**
         * These codes must stay equal on both ends. Renumbering one side sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_deactivateComplication = 2;
        static final int TRANSACTION_requestComplicationUpdate = 3;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers in
         * this process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process returns the implementation itself. A remote one gets a Proxy.
         * A null binder gives null.
         */
        public static IComplicationProvider asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface i = b.queryLocalInterface(DESCRIPTOR);
            return (i instanceof IComplicationProvider) ? (IComplicationProvider) i : new Proxy(b);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // A true result means the base class has already handled the transaction, so no
            // arguments are read here.
            if (routeToSuperOrEnforceInterface(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                case TRANSACTION_activateComplication: {
                    // Reads happen in argument order: id, data type, then binder, the same order
                    // the Proxy writes them. Reordering parameters on only one side would give
                    // values to the wrong parameters.
                    activateComplication(
                        data.readInt(),
                        data.readInt(),
                        data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_deactivateComplication: {
                    deactivateComplication(
                        data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_requestComplicationUpdate: {
                    // This has the same wire layout as activateComplication. Only the transaction
                    // code tells the two apart.
                    requestComplicationUpdate(
                        data.readInt(),
                        data.readInt(),
                        data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes return false, so Binder reports the transaction as not handled.
            return false;
        }

        private static final String DESCRIPTOR =
            "android.support.wearable.complications.IComplicationProvider";

        public static class Proxy extends BaseProxy implements IComplicationProvider {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void deactivateComplication(int complicationId) throws RemoteException {
                Parcel p = obtainAndWriteInterfaceToken();
                p.writeInt(complicationId);
                transactAndReadExceptionReturnVoid(TRANSACTION_deactivateComplication, p);
            }

            @Override
            public void activateComplication(
                    int complicationId, int dataType, IBinder binder) throws RemoteException {
                Parcel p = obtainAndWriteInterfaceToken();
                p.writeInt(complicationId);
                p.writeInt(dataType);
                p.writeStrongBinder(binder);
                transactAndReadExceptionReturnVoid(TRANSACTION_activateComplication, p);
            }

            @Override
            public void requestComplicationUpdate(
                    int complicationId, int dataType, IBinder binder) throws RemoteException {
                Parcel p = obtainAndWriteInterfaceToken();
                p.writeInt(complicationId);
                p.writeInt(dataType);
                p.writeStrongBinder(binder);
                transactAndReadExceptionReturnVoid(TRANSACTION_requestComplicationUpdate, p);
            }
        }
    }

    public void activateComplication(int complicationId, int dataType, IBinder binder)
            throws RemoteException;

    public void deactivateComplication(int complicationId) throws RemoteException;

    public void requestComplicationUpdate(int complicationId, int dataType, IBinder binder)
            throws RemoteException;
}
