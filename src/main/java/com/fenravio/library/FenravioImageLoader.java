/*
 * Configures the Universal Image Loader singleton with a disk cache capped at 10000 files, named
 * from each image URL, and shares one set of options that caches in memory and on disk. Callers
 * prefetch a sticker size into those caches, display stickers and pack logos in image views, or
 * hand a sticker bitmap to a span target for inline text. init must run first, or get returns
 * null.
 */
package com.fenravio.library;

import android.content.Context;
import android.widget.ImageView;

import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.Sticker;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class FenravioImageLoader {

    private static FenravioImageLoader instance;
    /**
     * The library's process-wide loader, so the configuration set below applies to every display
     * or load call made through it.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;

    FenravioImageLoader(Context context) {

        StorageUtils.getCacheDirectory(context);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheFileCount(10000)
                .diskCacheFileNameGenerator(new FileNameGenerator() {
                    @Override
                    public String generate(String imageUri) {
                        // A matching host prefix is removed and each slash turned into a dash, so
                        // a path "/a/b.png" becomes the cache file name "-a-b.png".
                        return imageUri.replace("http://stickers.example", "")
                                .replace("https://stickers.example", "")
                                .replace("/", "-");
                    }
                })
                .build();

        // Must precede any display or load call on the loader.
        imageLoader.init(config);
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();

    }

    static void init(Context context) {
        instance = new FenravioImageLoader(context);

    }

    public static FenravioImageLoader get() {
        return instance;
    }

    /**
     * Prefetch only: with a null listener the image just lands in the memory and disk caches; a
     * null sticker or size does nothing.
     */
    public void fetchStickers(Sticker sticker, StickerSize size) {

        if (sticker != null && size != null) {
            switch (size) {
                case SMALL:
                    this.imageLoader.loadImage(sticker.images.sizes.small, options, null);
                    break;
                case MEDIUM:
                    this.imageLoader.loadImage(sticker.images.sizes.medium, options, null);
                    break;
                case LARGE:
                    this.imageLoader.loadImage(sticker.images.sizes.large, options, null);
                    break;
            }
        }
    }

    public void fetchInto(final StickerTag sticker, final StickerSize size, final SpanTarget target) {
        // The URL for the requested size comes from the tag itself, with no Sticker model
        // involved.
        String strUrl = sticker.getStickerUrl(size);
        // Loads asynchronously, and the bitmap is delivered to the span target. The aware has no URI,
        // so an id of its own: loads of one sticker at once for two views would otherwise share the
        // URL's id, and all but the first to finish be cancelled, their views left without the image.
        imageLoader.displayImage(strUrl, new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP), options, target);
    }

    public void load(Sticker sticker, StickerSize size, ImageView iv) {
        // Displays asynchronously into the view using the shared cache options; the view shows the
        // image once it is loaded or found in a cache.
        String strUrl = sticker.getImageUrl(size);
        this.imageLoader.displayImage(strUrl, iv, options);
    }

    public void loadPackImage(Pack pack, ImageView imageView, StickerSize size) {
        this.imageLoader.displayImage(pack.logo.getLogo(size), imageView, options);
    }

}
