/*
 * Wraps one sticker under a "sticker" key, used both when sending and when reading back.
 */
package com.fenravio.library.api.model;

/**
 * Body and reply of POST stickers/recent: {"sticker": {...}}.
 */
public class AddUserRecent {

    public Sticker sticker;
}
