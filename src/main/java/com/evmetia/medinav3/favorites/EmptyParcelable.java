package com.evmetia.medinav3.favorites;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable without content, for containers that pass no data of their own.
 */
public class EmptyParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
