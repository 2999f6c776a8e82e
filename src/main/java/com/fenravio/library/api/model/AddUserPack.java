/*
 * Request body whose field names are the JSON keys, so it serializes to the nested object that
 * carries one pack id.
 */
package com.fenravio.library.api.model;

/**
 * Body of POST user_sticker_packs: {"user_sticker_pack": {"sticker_pack_id": 12}}.
 */
public class AddUserPack {

    public Body user_sticker_pack = new Body();

    public static class Body {
        public int sticker_pack_id;
    }
}
