/*
 * Wraps the sticker REST service in a process-wide singleton that serves list requests
 * cache-first. Each read method builds a key from the endpoint, domain and user, and hands any
 * JSON stored under that key in the default shared preferences to the callback at once. It then
 * makes the asynchronous Retrofit call, saves the fresh body under the same key, and reports that
 * body only when nothing was cached. Write methods post or delete on the server and, on success,
 * patch the matching cached list so later reads see the change. init must run before get.
 */
package com.fenravio.library.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenravio.library.Fenravio;
import com.fenravio.library.api.model.AddUserPack;
import com.fenravio.library.api.model.AddUserRecent;
import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.Sticker;
import com.fenravio.library.api.model.StickerPacks;
import com.fenravio.library.api.model.Stickers;
import com.fenravio.library.api.model.UserPack;
import com.fenravio.library.api.model.UserStickerPack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

public class FenravioApi {
    /**
     * Base URL for the RestAdapter and also the prefix of every cache key, so keys mirror the
     * request URLs built from FenravioService paths.
     */
    private static final String endpoint = "https://stickersapi.example/api";

    /**
     * Set by init; each init call replaces the previous instance, and get fails until the first
     * one.
     */
    private static FenravioApi sInstance;

    private final FenravioService service;
    private final Gson gson = new Gson();
    private final SharedPreferences prefs;
    /**
     * Used only to read cached JSON back through the same Gson instance that save uses to write
     * it, so both directions share one mapping.
     */
    private GsonConverter gsonConverter = new GsonConverter(gson);

    /**
     * Reads the default shared preferences once; every Cache helper writes into this same store.
     */
    private FenravioApi(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        OkHttpClient client = new OkHttpClient();

        // If creating the disk cache throws, the exception is swallowed and the client runs
        // without an HTTP response cache.
        try {
            // We set up the cache of okhttp with 10MB cache
            com.squareup.okhttp.Cache cache = new com.squareup.okhttp.Cache(context.getCacheDir(), 10 * 1024 * 1024);
            client.setCache(cache);
        } catch (IOException e) {
            //cant set cache
        }

        RestAdapter restAdapter = new RestAdapter
                .Builder()
                .setEndpoint(endpoint)
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        service = restAdapter.create(FenravioService.class);
    }


    /**
     * Must be called before get or any request method, with a Context that has a cache directory.
     */
    public static void init(Context context) {
        sInstance = new FenravioApi(context);
    }

    /**
     * Throws NullPointerException rather than creating an instance lazily, because construction
     * needs a Context.
     */
    public static FenravioApi get() {
        if (sInstance == null)
            throw new NullPointerException("Did you call Fenravio.init before ?");
        return sInstance;
    }


    public void getPacks(final Callback<List<Pack>> callback) {
        final Cache<StickerPacks> cache = new Cache<>();
        // With a domain of demo this gives "<endpoint>/demo/sticker_packs", matching the GET path
        // that FenravioService builds for the same request.
        final String key = endpoint + "/" + Fenravio.get().getDomain() + "/sticker_packs";
        final StickerPacks cached = cache.getFromCache(key, StickerPacks.class);
        // Runs synchronously on the caller's thread before any network work starts. A caller may
        // therefore see this success and later a failure if the refresh fails.
        if (cached != null && callback != null)
            callback.success(cached.packs);

        service.getPacks(Fenravio.get().getDomain(), new retrofit.Callback<StickerPacks>() {
            @Override
            public void success(StickerPacks stickerPacks, Response response) {
                // Saving before the check means a cached caller gets no second callback, but the
                // next call reads the fresh list.
                cache.save(key, stickerPacks);
                // cached is the value read before the request, so this fires only on a cold cache.
                if (cached == null && callback != null)
                    callback.success(stickerPacks.packs);
            }

            @Override
            public void failure(RetrofitError error) {
                // Wraps the RetrofitError in a RuntimeException that keeps it as the cause and
                // copies its message.
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });
    }


    /**
     * Same cache-then-network flow as getPacks, keyed on the domain's popular path.
     */
    public void getPopular(final Callback<List<Sticker>> callback) {
        final Cache<Stickers> cache = new Cache<>();
        final String key = endpoint + "/" + Fenravio.get().getDomain() + "/stickers/popular";
        final Stickers cached = cache.getFromCache(key, Stickers.class);
        if (cached != null && callback != null)
            callback.success(cached.stickers);

        service.getPopular(Fenravio.get().getDomain(), new retrofit.Callback<Stickers>() {
            @Override
            public void success(Stickers stickers, Response response) {
                cache.save(key, stickers);
                if (cached == null && callback != null)
                    callback.success(stickers.stickers);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });
    }

    public void getRecent(final Callback<List<Sticker>> callback) {
        final Cache<Stickers> cache = new Cache<>();
        // The user is part of the key, so each user's recent list is cached separately.
        final String key = endpoint + "/" + Fenravio.get().getDomain() + "/users/" + Fenravio.get().getUser() + "/stickers/recent";
        final Stickers cached = cache.getFromCache(key, Stickers.class);
        if (cached != null && callback != null)
            callback.success(cached.stickers);

        service.getRecent(Fenravio.get().getDomain(), Fenravio.get().getUser(), new retrofit.Callback<Stickers>() {
            @Override
            public void success(Stickers stickers, Response response) {
                cache.save(key, stickers);
                if (cached == null && callback != null)
                    callback.success(stickers.stickers);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });

    }

    /**
     * Unlike getPacks, the callback receives the whole UserStickerPacks wrapper rather than just
     * its list.
     */
    public void getUserPacks(final Callback<UserStickerPacks> callback) {
        final Cache<UserStickerPacks> cache = new Cache<>();
        final String key = endpoint + "/" + Fenravio.get().getDomain() + "/users/" + Fenravio.get().getUser() + "/user_sticker_packs";
        final UserStickerPacks cached = cache.getFromCache(key, UserStickerPacks.class);
        if (cached != null && callback != null)
            callback.success(cached);

        service.getUserPacks(Fenravio.get().getDomain(), Fenravio.get().getUser(), new retrofit.Callback<UserStickerPacks>() {
            @Override
            public void success(UserStickerPacks stickerPacks, Response response) {
                cache.save(key, stickerPacks);
                if (cached == null && callback != null)
                    callback.success(stickerPacks);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });
    }

    /**
     * Only the pack's id goes into the request body.
     */
    public void addPackForUser(Pack pack, final Callback<UserStickerPacks> callback) {
        AddUserPack body = new AddUserPack();
        body.user_sticker_pack.sticker_pack_id = pack.id;
        service.addUserPack(Fenravio.get().getDomain(), Fenravio.get().getUser(), body, new retrofit.Callback<UserStickerPack>() {
            @Override
            public void success(UserStickerPack stickerPack, Response response) {
                Cache<UserStickerPacks> cache = new Cache<>();
                String key = endpoint + "/" + Fenravio.get().getDomain() + "/users/" + Fenravio.get().getUser() + "/user_sticker_packs";
                // The cache is read after the server confirms, so a failed request leaves the
                // cached list untouched.
                UserStickerPacks cached = cache.getFromCache(key, UserStickerPacks.class);
                if (cached != null) {
                    // Appends the server-returned userPack to the end of the cached list.
                    cached.userPacks.add(stickerPack.userPack);
                    cache.save(key, cached);
                }
                // The callback gets the updated cached list, or null when no list was cached for
                // this user.
                if (callback != null)
                    callback.success(cached);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });
    }

    /**
     * On success, the server-echoed sticker, not the argument, is what lands in the cached recent
     * list.
     */
    public void addStickerToRecent(Sticker sticker, final Callback<List<Sticker>> callback) {
        AddUserRecent body = new AddUserRecent();
        body.sticker = sticker;
        service.addStickerInRecent(Fenravio.get().getDomain(), Fenravio.get().getUser(), body, new retrofit.Callback<AddUserRecent>() {
            @Override
            public void success(AddUserRecent addUserRecent, Response response) {
                Cache<Stickers> cache = new Cache<>();
                String key = endpoint + "/" + Fenravio.get().getDomain() + "/users/" + Fenravio.get().getUser() + "/stickers/recent";
                Stickers cached = cache.getFromCache(key, Stickers.class);
                if (cached != null) {
                    // Inserting at index 0 keeps the cached list newest-first.
                    cached.stickers.add(0, addUserRecent.sticker);
                    cache.save(key, cached);
                }
                // The callback gets null when no recent list was cached.
                if (callback != null)
                    callback.success(cached != null ? cached.stickers : null);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });

    }

    /**
     * The path uses pack.id, the user-pack id, and the cached entry is removed with the same id
     * through removeUserPack.
     */
    public void deleteUserPack(final UserPack pack, final Callback<UserStickerPacks> callback) {
        service.deleteUserPack(Fenravio.get().getDomain(), Fenravio.get().getUser(), pack.id, new retrofit.Callback<Response>() {
            @Override
            public void success(Response deleteResponse, Response response) {
                Cache<UserStickerPacks> cache = new Cache<>();
                String key = endpoint + "/" + Fenravio.get().getDomain() + "/users/" + Fenravio.get().getUser() + "/user_sticker_packs";
                UserStickerPacks cached = cache.getFromCache(key, UserStickerPacks.class);
                if (cached != null) {
                    cached.removeUserPack(pack);
                    cache.save(key, cached);
                }
                if (callback != null)
                    callback.success(cached);
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null)
                    callback.failure(new RuntimeException(error.getMessage(), error));
            }
        });
    }


    // Stores API responses as JSON in the shared preferences, keyed by request URL
    private class Cache<T> {

        /**
         * Returns null when the key is absent, the stored string is empty, or the JSON fails to
         * convert. A conversion error is only printed.
         */
        private T getFromCache(String key, Class<T> classOfT) {
            T result = null;
            String cached = prefs.getString(key, null);
            if (!TextUtils.isEmpty(cached)) {
                TypedInput body = new TypedString(cached);
                try {
                    // The cast is unchecked; classOfT must match T, or a mismatch surfaces later
                    // at the caller.
                    result = (T) gsonConverter.fromBody(body, classOfT);
                } catch (ConversionException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Overwrites any earlier value for the key. apply writes asynchronously, but later reads
         * in the same process see the new value.
         */
        private void save(String key, T object) {
            String jsonString = gson.toJson(object);
            // Skips the write when the key or the serialized JSON is empty.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(jsonString)) {
                prefs.edit().putString(key, jsonString).apply();
            }
        }

    }

}
