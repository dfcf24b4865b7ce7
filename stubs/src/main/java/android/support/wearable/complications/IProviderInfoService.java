package android.support.wearable.complications;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.wearable.internal.aidl.BaseProxy;
import android.support.wearable.internal.aidl.BaseStub;
import android.support.wearable.internal.aidl.Codecs;

public interface IProviderInfoService extends IInterface {
    public abstract static class Stub extends BaseStub implements IProviderInfoService {
        // Binder transaction codes shared with Proxy
        static final int TRANSACTION_getProviderInfos = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProviderInfoService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface i = b.queryLocalInterface(DESCRIPTOR);
            return (i instanceof IProviderInfoService) ? (IProviderInfoService)i : new Proxy(b);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (routeToSuperOrEnforceInterface(code, data, reply, flags)) {
                return true;
            }
            switch (code) {
                case TRANSACTION_getProviderInfos: {
                    // The component is read before the id array, matching the Proxy's write order.
                    // A null int array is written as length -1 and read back as null.
                    ComplicationProviderInfo[] pi = getProviderInfos(
                        Codecs.createParcelable(data, ComponentName.CREATOR),
                        data.createIntArray());
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the array as
                    // a return value. The exception header goes first because the Proxy reads it
                    // before the array.
                    reply.writeTypedArray(pi, 1);
                    return true;
                }
            }
            return false;
        }

        private static final String DESCRIPTOR =
            "android.support.wearable.complications.IProviderInfoService";

        public static class Proxy extends BaseProxy implements IProviderInfoService {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public ComplicationProviderInfo[] getProviderInfos(
                ComponentName componentName,
                int[] complicationIds) throws RemoteException {
                Parcel p = obtainAndWriteInterfaceToken();
                Codecs.writeParcelable(p, componentName);
                p.writeIntArray(complicationIds);
                Parcel reply = transactAndReadException(TRANSACTION_getProviderInfos, p);
                ComplicationProviderInfo[] result =
                    reply.createTypedArray(ComplicationProviderInfo.CREATOR);
                // The array is fully built from the reply before it is recycled. The parcel must
                // not be read after this.
                reply.recycle();
                return result;
            }
        };
    }

    public ComplicationProviderInfo[] getProviderInfos(
        ComponentName componentName,
        int[] complicationIds)
    throws RemoteException;
}
