/*
 * Captures one matched sticker tag: the range of the whole match and its second group as the image
 * path. getStickerUrl turns that path into an image address. A path that is already a full URL is
 * returned unchanged; otherwise the fixed host prefix is put in front.
 */
package com.fenravio.library;

import java.util.regex.Matcher;

/**
 * One "[s:path]" tag found by Fenravio's pattern: its range in the text and the image it names.
 */
public class StickerTag {
    /** Host prefix that Sticker.getTag strips from the image URL. */
    private static final String IMAGE_HOST = "http://stkr.example/";

    public final int start;
    public final int end;
    public final String path;

    public StickerTag(Matcher matcher) {
        // The range of the whole match, so a span placed over it covers the entire tag, brackets
        // included.
        start = matcher.start();
        end = matcher.end();
        path = matcher.group(2);
    }

    /**
     * The tag names the image of the size it was made with, so every size gets that image. A path
     * that is a whole URL (Sticker.getTag keeps URLs of other hosts whole) is used as it is.
     */
    public String getStickerUrl(StickerSize size) {
        // Any "://" counts as a full URL, and the size is never used.
        if (path.contains("://")) {
            return path;
        }
        return IMAGE_HOST + path;
    }
}
