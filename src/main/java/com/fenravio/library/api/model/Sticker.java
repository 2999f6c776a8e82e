/*
 * Represents one sticker as read by Gson from the API and carried between Android components as a
 * Parcelable. It exposes a sized image URL and a "[s:...]" tag built from the URL chosen for the
 * requested StickerSize.
 */
package com.fenravio.library.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenravio.library.StickerSize;
import com.google.gson.annotations.SerializedName;

public class Sticker implements Parcelable {

    public int id;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("image")
    public Image images;


    /**
     * Reads fields in the order writeToParcel writes them: id, imageUrl, then images. Changing one
     * order without the other corrupts unparcelled stickers.
     */
    protected Sticker(Parcel in) {
        id = in.readInt();
        imageUrl = in.readString();
        images = (Image) in.readValue(Image.class.getClassLoader());
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imageUrl);
        dest.writeValue(images);
    }

    /**
     * SMALL, MEDIUM and LARGE read the nested sized URLs; any other size falls back to imageUrl.
     */
    public String getImageUrl(StickerSize size) {
        String image = null;

        switch (size) {
            case SMALL:
                image = this.images.sizes.small;
                break;
            case MEDIUM:
                image = this.images.sizes.medium;
                break;
            case LARGE:
                image = this.images.sizes.large;
                break;
            default:
                image = imageUrl;
        }

        return image;
    }

    /**
     * Picks the URL as getImageUrl does and strips the fixed host prefix. For example, that prefix
     * followed by cats/1.png becomes "[s:cats/1.png]".
     */
    public String getTag(StickerSize size) {
        String image = null;

        switch (size) {
            case SMALL:
                image = this.images.sizes.small;
                break;
            case MEDIUM:
                image = this.images.sizes.medium;
                break;
            case LARGE:
                image = this.images.sizes.large;
                break;
            default:
                return String.format("[s:%s]", imageUrl.replace("http://stkr.example/", ""));
        }

        return String.format("[s:%s]", image.replace("http://stkr.example/", ""));
    }
}
