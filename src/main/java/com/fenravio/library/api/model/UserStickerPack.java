/*
 * Reply wrapper holding the one membership record the server created, under user_sticker_pack.
 */
package com.fenravio.library.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST user_sticker_packs.
 */
public class UserStickerPack {

    @SerializedName("user_sticker_pack")
    public UserPack userPack;
}
