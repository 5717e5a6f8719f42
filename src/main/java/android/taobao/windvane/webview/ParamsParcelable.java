/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR returns a new instance
 * without reading, so the object that arrives is always empty.
 */
package android.taobao.windvane.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 宿主传给页面Activity的参数，作为"PARAMS" extra传递
 */
public class ParamsParcelable implements Parcelable {

    public static final Parcelable.Creator<ParamsParcelable> CREATOR = new Parcelable.Creator<ParamsParcelable>() {
        @Override
        public ParamsParcelable createFromParcel(Parcel source) {
            return new ParamsParcelable();
        }

        @Override
        public ParamsParcelable[] newArray(int size) {
            return new ParamsParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // Holds no file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
