/*
 * Holds a user's sticker packs as parsed from the user_sticker_packs JSON field, parcels them with
 * a null-marker byte, and offers lookups by pack. FenravioApi caches this object and mutates its
 * list when packs are added or removed.
 */
package com.fenravio.library.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserStickerPacks implements Parcelable {

    @SerializedName("user_sticker_packs")
    public List<UserPack> userPacks = new ArrayList<>();

    protected UserStickerPacks(Parcel in) {
        // A leading 0x01 means a list follows; anything else restores userPacks as null, mirroring
        // writeToParcel.
        if (in.readByte() == 0x01) {
            userPacks = new ArrayList<UserPack>();
            in.readList(userPacks, UserPack.class.getClassLoader());
        } else
            userPacks = null;

    }

    public static final Creator<UserStickerPacks> CREATOR = new Creator<UserStickerPacks>() {
        @Override
        public UserStickerPacks createFromParcel(Parcel in) {
            return new UserStickerPacks(in);
        }

        @Override
        public UserStickerPacks[] newArray(int size) {
            return new UserStickerPacks[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (userPacks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(userPacks);
        }
    }

    /**
     * Matches on the nested pack's id, not the UserPack's own id, and stops at the first match.
     */
    public boolean contain(Pack pack) {
        boolean contain = false;
        for (UserPack userPack : userPacks) {
            if (userPack.pack.id == pack.id) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Uses the same nested pack id match as contain and returns null when no entry matches.
     */
    public UserPack getUserPack(Pack pack) {
        for (UserPack userPack : userPacks) {
            if (userPack.pack.id == pack.id)
                return userPack;
        }
        return null;
    }

    /**
     * Unlike the lookups, this compares UserPack ids and removes only the first match. It returns
     * false when nothing matched.
     */
    public boolean removeUserPack(UserPack pack) {
        boolean removed = false;
        for (int i = 0; i < userPacks.size(); i++) {
            UserPack userPack = userPacks.get(i);
            if (userPack.id == pack.id) {
                userPacks.remove(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

}
