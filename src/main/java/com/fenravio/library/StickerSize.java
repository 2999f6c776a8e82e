/*
 * Three sticker sizes; StickerTag.getStickerUrl takes one but builds the same address for all of
 * them.
 */
package com.fenravio.library;

/**
 * Image sizes a sticker is served in.
 */
public enum StickerSize {
    SMALL,
    MEDIUM,
    LARGE
}
