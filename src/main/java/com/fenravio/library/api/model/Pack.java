/*
 * Describes one sticker pack as parsed from the API, and lets it travel between Android components
 * as a Parcelable. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them: id, name, author, icon_id, logo, stickers. The logo goes as a Serializable and the
 * stickers as a typed list rebuilt through Sticker.CREATOR, so changing either side alone corrupts
 * every field after it. Logo chooses one of its URLs by StickerSize.
 */
package com.fenravio.library.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenravio.library.StickerSize;

import java.util.List;

public class Pack implements Parcelable {

    public int id;

    public String name;

    public String author;

    /** Glyph of the pack in the pack font. */
    public int icon_id;

    public Logo logo;

    public List<Sticker> stickers;

    /**
     * The pack's logo, in the same sizes as a sticker image.
     */
    public static class Logo extends Image {
        /**
         * Any size other than SMALL or MEDIUM, LARGE included, falls through to the large URL;
         * with sizes unset this throws NullPointerException.
         */
        public String getLogo(StickerSize size) {
            switch (size) {
                case SMALL:
                    return sizes.small;
                case MEDIUM:
                    return sizes.medium;
                default:
                    return sizes.large;
            }
        }
    }

    public Pack() {
    }

    protected Pack(Parcel in) {
        id = in.readInt();
        name = in.readString();
        author = in.readString();
        icon_id = in.readInt();
        logo = (Logo) in.readSerializable();
        stickers = in.createTypedArrayList(Sticker.CREATOR);
    }

    public static final Creator<Pack> CREATOR = new Creator<Pack>() {
        @Override
        public Pack createFromParcel(Parcel in) {
            return new Pack(in);
        }

        @Override
        public Pack[] newArray(int size) {
            return new Pack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(author);
        dest.writeInt(icon_id);
        dest.writeSerializable(logo);
        dest.writeTypedList(stickers);
    }
}
