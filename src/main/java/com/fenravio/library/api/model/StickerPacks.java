/*
 * Reply wrapper for the pack list: the JSON key sticker_packs maps to packs, which starts as an
 * empty list rather than null.
 */
package com.fenravio.library.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of GET sticker_packs.
 */
public class StickerPacks {

    @SerializedName("sticker_packs")
    public List<Pack> packs = new ArrayList<>();
}
