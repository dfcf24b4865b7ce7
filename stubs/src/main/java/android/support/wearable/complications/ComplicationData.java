// Stand-in for the wearable support library's ComplicationData (not served): what a provider
// sends for one complication, parcelled as the given IComplicationManager reads it.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ComplicationData implements Parcelable {
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;
    public static final int IMAGE_STYLE_PHOTO = 1;
    public static final int IMAGE_STYLE_ICON = 2;

    private static final String KEY_IMAGE_STYLE = "IMAGE_STYLE";
    private static final String KEY_SMALL_IMAGE = "SMALL_IMAGE";
    private static final String KEY_LARGE_IMAGE = "LARGE_IMAGE";
    private static final String KEY_TAP_ACTION = "TAP_ACTION";

    private final int type;
    private final Bundle fields;

    private ComplicationData(int type, Bundle fields) {
        this.type = type;
        this.fields = fields;
    }

    public int getType() {
        return type;
    }

    public int getImageStyle() {
        return fields.getInt(KEY_IMAGE_STYLE, IMAGE_STYLE_PHOTO);
    }

    public Icon getSmallImage() {
        return fields.getParcelable(KEY_SMALL_IMAGE);
    }

    public Icon getLargeImage() {
        return fields.getParcelable(KEY_LARGE_IMAGE);
    }

    public PendingIntent getTapAction() {
        return fields.getParcelable(KEY_TAP_ACTION);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeBundle(fields);
    }

    public static final Creator<ComplicationData> CREATOR = new Creator<ComplicationData>() {
        @Override
        public ComplicationData createFromParcel(Parcel source) {
            int type = source.readInt();
            return new ComplicationData(type, source.readBundle(ComplicationData.class.getClassLoader()));
        }

        @Override
        public ComplicationData[] newArray(int size) {
            return new ComplicationData[size];
        }
    };

    public static final class Builder {
        private final int type;
        private final Bundle fields = new Bundle();

        public Builder(int type) {
            this.type = type;
        }

        /** The small image. */
        public Builder setSmallImage(Icon smallImage) {
            fields.putParcelable(KEY_SMALL_IMAGE, smallImage);
            return this;
        }

        /** The large image. */
        public Builder setLargeImage(Icon largeImage) {
            fields.putParcelable(KEY_LARGE_IMAGE, largeImage);
            return this;
        }

        public Builder setImageStyle(int imageStyle) {
            fields.putInt(KEY_IMAGE_STYLE, imageStyle);
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            fields.putParcelable(KEY_TAP_ACTION, tapAction);
            return this;
        }

        public ComplicationData build() {
            // Builds from whatever fields were set, without checking them; the library's build
            // throws IllegalStateException when a field the type requires is missing, such as the
            // small image for TYPE_SMALL_IMAGE.
            return new ComplicationData(type, new Bundle(fields));
        }
    }
}
