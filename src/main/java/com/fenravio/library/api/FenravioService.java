/*
 * Maps each server call used by FenravioApi to a relative path under a domain, with per-user calls
 * also taking the user. The three reads feed FenravioApi's cache, whose keys repeat these paths.
 * The two POSTs send their model as a JSON body, and the DELETE hands back the raw Response.
 */
package com.fenravio.library.api;

import com.fenravio.library.api.model.AddUserPack;
import com.fenravio.library.api.model.AddUserRecent;
import com.fenravio.library.api.model.StickerPacks;
import com.fenravio.library.api.model.Stickers;
import com.fenravio.library.api.model.UserStickerPack;
import com.fenravio.library.api.model.UserStickerPacks;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Retrofit 1 interface. Each path is relative to the endpoint in FenravioApi, and a void return
 * with a trailing Callback makes every request asynchronous.
 */
interface FenravioService {
    @GET("/{domain}/sticker_packs")
    void getPacks(@Path("domain") String domain, retrofit.Callback<StickerPacks> callback);

    @GET("/{domain}/stickers/popular")
    void getPopular(@Path("domain") String domain, retrofit.Callback<Stickers> callback);

    @GET("/{domain}/users/{user}/stickers/recent")
    void getRecent(@Path("domain") String domain, @Path("user") String user, retrofit.Callback<Stickers> callback);

    @GET("/{domain}/users/{user}/user_sticker_packs")
    void getUserPacks(@Path("domain") String domain, @Path("user") String user, retrofit.Callback<UserStickerPacks> callback);

    /**
     * The body is serialized by the adapter's default converter, and this header declares it as
     * UTF-8 JSON.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/{domain}/users/{user}/user_sticker_packs")
    void addUserPack(@Path("domain") String domain, @Path("user") String user, @Body AddUserPack userPack, retrofit.Callback<UserStickerPack> callback);

    /**
     * packId is the user-pack id and is substituted into the path; the raw Response is passed
     * through unparsed.
     */
    @DELETE("/{domain}/users/{user}/user_sticker_packs/{pack_id}")
    void deleteUserPack(@Path("domain") String domain, @Path("user") String user, @Path("pack_id") int packId, retrofit.Callback<Response> callback);

    /**
     * The server's reply is read back into AddUserRecent, and FenravioApi takes its sticker field.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/{domain}/users/{user}/stickers/recent")
    void addStickerInRecent(@Path("domain") String domain, @Path("user") String user, @Body AddUserRecent recent, retrofit.Callback<AddUserRecent> callback);
}
