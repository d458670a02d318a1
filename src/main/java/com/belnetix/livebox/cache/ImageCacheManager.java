package com.belnetix.livebox.cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belnetix.livebox.utils.VolleyUtil;

/**
 * Loads network images into ImageViews through Volley, with a memory cache.
 */
public class ImageCacheManager {

    /**
     * Bitmaps by Volley's cache key, an eighth of the heap at most.
     */
    private static final BitmapCache BITMAP_CACHE = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));

    /**
     * Shows loading (when not null) until the image arrives, defaultImage on failure. Call on the
     * main thread; a size of 0 means no limit.
     */
    public static void loadImage(String url, final ImageView view, final Bitmap loading,
                                 final Bitmap defaultImage, int maxWidth, int maxHeight) {
        // The loader is made over the current queue, which VolleyUtil may have replaced.
        ImageLoader imageLoader = new ImageLoader(VolleyUtil.getRequestQueue(), BITMAP_CACHE);
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (loading != null) {
                    view.setImageBitmap(loading);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                view.setImageBitmap(defaultImage);
            }
        }, maxWidth, maxHeight);
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
