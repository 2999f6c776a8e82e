/*
 * Links one of the user's membership records to its pack; id belongs to the record and is separate
 * from the pack's own id. It parcels as the int id followed by the nested Pack, and the Parcel
 * constructor reads them back in that same order, so the two methods must change together.
 */
package com.fenravio.library.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A pack the user added: its own id (used to delete it) and the pack.
 */
public class UserPack implements Parcelable {

    public int id;

    @SerializedName("sticker_pack")
    public Pack pack;

    public UserPack() {
    }

    protected UserPack(Parcel in) {
        id = in.readInt();
        // The class loader must be able to see Pack so readParcelable can find Pack.CREATOR for
        // the nested object.
        pack = in.readParcelable(Pack.class.getClassLoader());
    }

    public static final Creator<UserPack> CREATOR = new Creator<UserPack>() {
        @Override
        public UserPack createFromParcel(Parcel in) {
            return new UserPack(in);
        }

        @Override
        public UserPack[] newArray(int size) {
            return new UserPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(pack, flags);
    }
}
