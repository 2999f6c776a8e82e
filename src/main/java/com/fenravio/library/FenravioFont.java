/*
 * Provides the typeface for sticker packs: a copy downloaded into the app's files directory when
 * present, else a bundled asset of the same name, else the default normal typeface. Building the
 * single instance starts an asynchronous OkHttp download of the latest font, and a successful
 * response replaces the stored file. getTypeFace calls made after that download completes get the
 * new font, while earlier calls fall back to the older file or the asset.
 */
package com.fenravio.library;

import android.content.Context;
import android.graphics.Typeface;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FenravioFont {
    /**
     * Set by init; get returns null until init has run.
     */
    static FenravioFont instance;
    final String URL = "https://static.stickers.example/fonts/stickers/latest.ttf";
    final String FONT_FILE = "fenravio_pack_font.ttf";
    final Context context;

    FenravioFont(Context context) {
        this.context = context;
        loadNewVersion();
    }

    static void init(Context context) {
        instance = new FenravioFont(context);
    }

    static FenravioFont get() {
        return instance;
    }

    /**
     * The downloaded file wins over the asset, so a fetched font takes effect without an app
     * update.
     */
    Typeface getTypeFace() {
        Typeface typeface = getDownloadedFont();

        if (typeface == null) {
            typeface = getAssetFont();
        }

        return typeface;
    }

    private Typeface getDownloadedFont() {
        File file = context.getFileStreamPath(FONT_FILE);
        if (file.exists()) {
            return Typeface.createFromFile(file);
        }
        return null;
    }

    private Typeface getAssetFont() {
        Typeface typeface;
        try {
            // Throws when no asset of this name is bundled; the catch then falls back to the
            // platform's normal typeface.
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_FILE);
        } catch (Exception e) {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        return typeface;
    }

    // OKHTTP
    private void loadNewVersion() {
        OkHttpClient client = new OkHttpClient();
        try {
            // A 1024 * 1024 = 1,048,576 byte response cache in the cache directory; if it cannot
            // be created the client still fetches, only without caching.
            Cache cache = new Cache(context.getCacheDir(), 1024 * 1024);
            client.setCache(cache);
        } catch (IOException ignored) { }
        Request request = new Request.Builder()
                .url(URL)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException error) { }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error status carries an error page, not a font: the file on disk is kept.
                if (!response.isSuccessful()) {
                    response.body().close();
                    return;
                }
                // Reads the whole font into memory before writing it out.
                saveFont(response.body().bytes());
            }
        });
    }

    private void saveFont(byte[] data) throws IOException {
        FileOutputStream outputStream;
        final File file = context.getCacheDir();

        if (!file.exists()){ file.mkdir(); }

        // openFileOutput writes to the app's files directory, which is where getFileStreamPath
        // looks. The font is written beside it and renamed over it once whole, so a reader never
        // sees a partly written file.
        outputStream = context.openFileOutput(FONT_FILE + ".tmp", Context.MODE_PRIVATE);
        outputStream.write(data, 0, data.length);
        outputStream.close();
        context.getFileStreamPath(FONT_FILE + ".tmp").renameTo(context.getFileStreamPath(FONT_FILE));
    }
}
