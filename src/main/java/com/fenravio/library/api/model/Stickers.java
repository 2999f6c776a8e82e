/*
 * Reply wrapper for a sticker list under the key stickers, which is empty until filled.
 */
package com.fenravio.library.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of GET stickers/popular and stickers/recent.
 */
public class Stickers {

    public List<Sticker> stickers = new ArrayList<>();
}
