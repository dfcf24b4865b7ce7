// Stand-in for the wearable support library's AIDL codecs (not served): a Parcelable that may be
// null, written as a presence flag and then its contents.
package android.support.wearable.internal.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class Codecs {

    public static <T extends Parcelable> T createParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
        }
    }
}
