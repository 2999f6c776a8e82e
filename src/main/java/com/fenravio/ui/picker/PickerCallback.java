/*
 * Lets the picker's host act on a chosen sticker, together with the page it came from, or on
 * onGalleryClicked.
 */
package com.fenravio.ui.picker;

import com.fenravio.library.api.model.Sticker;

/**
 * What the host of a {@link PickerView} does with the user's choice.
 */
public interface PickerCallback {
    /**
     * @param origin the page the sticker was picked on: "recent", "popular" or "pack".
     */
    void onStickerSelected(Sticker sticker, String origin);

    void onGalleryClicked();
}
