/*
 * Carries an artist's mutable id and name through an Android Parcel. CREATOR is the static entry
 * Parcelable needs to rebuild single instances and arrays, and it goes through the Parcel
 * constructor.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An artist's id and name, as SimpleMusicInfo carries them across processes.
 */
public class SimpleArtist implements Parcelable {

    private String id;

    private String name;

    public SimpleArtist() {
    }

    /**
     * The reads must keep writeToParcel's order, id then name; swapping either side would silently
     * swap the two fields.
     */
    protected SimpleArtist(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<SimpleArtist> CREATOR = new Creator<SimpleArtist>() {
        @Override
        public SimpleArtist createFromParcel(Parcel source) {
            return new SimpleArtist(source);
        }

        @Override
        public SimpleArtist[] newArray(int size) {
            return new SimpleArtist[size];
        }
    };
}
