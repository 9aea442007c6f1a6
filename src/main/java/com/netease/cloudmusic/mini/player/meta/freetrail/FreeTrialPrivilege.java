/*
 * Holds three nullable values: whether the resource and the user may play the full track, and a
 * reason code when they cannot. Instances travel through Java serialization or an Android Parcel.
 * For the Parcel, writeToParcel and the Parcel constructor must agree on order and encoding. That
 * order is a presence byte plus an optional int for cannotListenReason, then one byte each for
 * resConsumable and userConsumable. CREATOR rebuilds instances from a Parcel through that
 * constructor.
 */
package com.netease.cloudmusic.mini.player.meta.freetrail;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 免费试听特权信息实体
 */
public class FreeTrialPrivilege implements Serializable, Parcelable {

    /**
     * Changing this value breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = -6196124390471184287L;

    /**
     * 资源是否可以听完整版
     */
    private Boolean resConsumable;
    /**
     * 用户是否可以听完整版
     */
    private Boolean userConsumable;
    /**
     * 不能完整听取的原因
     */
    private Integer cannotListenReason;

    /**
     * 资源是否可以听完整版
     */
    public Boolean getResConsumable() {
        return resConsumable;
    }

    public void setResConsumable(Boolean resConsumable) {
        this.resConsumable = resConsumable;
    }

    /**
     * 用户是否可以听完整版
     * @return true为可以，false为不可以
     */
    public Boolean getUserConsumable() {
        return userConsumable;
    }

    public void setUserConsumable(Boolean userConsumable) {
        this.userConsumable = userConsumable;
    }

    /**
     * 不能听取完整版的原因
     */
    public Integer getCannotListenReason() {
        return cannotListenReason;
    }

    public void setCannotListenReason(Integer cannotListenReason) {
        this.cannotListenReason = cannotListenReason;
    }

    public FreeTrialPrivilege() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes byte 0 and no int for null, otherwise byte 1 followed by the value, so a null
        // reason survives the round trip.
        if (cannotListenReason == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(this.cannotListenReason);
        }

        // Tri-state byte: null becomes 0, true becomes 1 and false becomes 2. These writes must
        // stay in the order the Parcel constructor reads them.
        dest.writeByte((byte) (resConsumable == null ? 0 : resConsumable ? 1 : 2));
        dest.writeByte((byte) (userConsumable == null ? 0 : userConsumable ? 1 : 2));
    }

    public FreeTrialPrivilege(Parcel in) {
        // Reads in exactly the order writeToParcel wrote. Reordering either side shifts every
        // later field.
        if (in.readByte() == 0) {
            cannotListenReason = null;
        } else {
            cannotListenReason = in.readInt();
        }

        byte tmpResConsumable = in.readByte();
        // Byte 0 gives null, 1 gives true, and any other byte, such as 2, gives false.
        resConsumable = tmpResConsumable == 0 ? null : tmpResConsumable == 1;
        byte tmpUserConsumable = in.readByte();
        userConsumable = tmpUserConsumable == 0 ? null : tmpUserConsumable == 1;
    }

    /**
     * Android's Parcelable mechanism looks up this static field to create single instances and
     * typed arrays.
     */
    public static final Creator<FreeTrialPrivilege> CREATOR = new Creator<FreeTrialPrivilege>() {
        @Override
        public FreeTrialPrivilege createFromParcel(Parcel source) {
            return new FreeTrialPrivilege(source);
        }

        @Override
        public FreeTrialPrivilege[] newArray(int size) {
            return new FreeTrialPrivilege[size];
        }
    };
}
