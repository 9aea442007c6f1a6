/*
 * Carries one Serializable object through a Parcel so PlayHelper.callWithObject can pass it over
 * the binder. writeToParcel writes it with writeSerializable, and the Parcel constructor used by
 * CREATOR reads it back, so the object's class must be loadable on the receiving side.
 */
package com.netease.cloudmusic.miniplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SerializableParcel implements Parcelable {
    public Serializable serializable;

    public SerializableParcel(Serializable serializable) {
        this.serializable = serializable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(serializable);
    }

    public static final Creator<SerializableParcel> CREATOR = new Creator<SerializableParcel>() {
        @Override
        public SerializableParcel createFromParcel(Parcel source) {
            return new SerializableParcel(source);
        }

        @Override
        public SerializableParcel[] newArray(int size) {
            return new SerializableParcel[size];
        }
    };

    public SerializableParcel(Parcel source) {
        serializable = source.readSerializable();
    }
}
