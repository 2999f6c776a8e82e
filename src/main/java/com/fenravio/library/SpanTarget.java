/*
 * A listener for the image loader: when a sticker bitmap is ready, it sets an ImageSpan over its
 * tag's range in the shared text builder and pushes the builder back into the TextView. Each tag
 * has its own listener, and all of them write into the same builder.
 */
package com.fenravio.library;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Puts a loaded sticker over its tag's range in the text and shows the text again.
 */
public class SpanTarget extends SimpleImageLoadingListener {
    private final TextView textView;
    private final SpannableStringBuilder container;
    private final StickerTag tag;

    public SpanTarget(TextView textView, SpannableStringBuilder container, StickerTag tag) {
        this.textView = textView;
        this.container = container;
        this.tag = tag;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap leaves the tag's text as it is.
        if (loadedImage == null) {
            return;
        }
        container.setSpan(new ImageSpan(textView.getContext(), loadedImage), tag.start, tag.end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The view is given the builder again so the new span shows. Spans set by earlier loads
        // stay, because every listener writes to the same builder.
        textView.setText(container);
    }
}
