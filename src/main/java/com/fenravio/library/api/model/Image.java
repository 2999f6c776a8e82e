/*
 * Holds a sticker's three image URLs by size; it and Sizes are Serializable so a Pack can write
 * its Logo into a Parcel.
 */
package com.fenravio.library.api.model;

import java.io.Serializable;

/**
 * A sticker's image URLs per size: {"sizes": {"small": ..., "medium": ..., "large": ...}}.
 */
public class Image implements Serializable {

    public Sizes sizes;

    public static class Sizes implements Serializable {
        public String small;
        public String medium;
        public String large;
    }
}
