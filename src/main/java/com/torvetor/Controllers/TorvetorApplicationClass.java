package com.torvetor.Controllers;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.webkit.CookieSyncManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application object. It binds LocalStorageAccess to a context before any screen runs, so
 * the context-less LocalStorageAccess.getInstance() used by UserSession has its preferences, and
 * it owns the Volley image loader.
 */
public class TorvetorApplicationClass extends Application {

    private static TorvetorApplicationClass instance = null;
    private ImageLoader mImageLoader = null;

    public static TorvetorApplicationClass getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LocalStorageAccess.getInstance(this);
        // SignIn syncs cookies in onResume and onPause, which needs the manager made first.
        CookieSyncManager.createInstance(this);
    }

    /**
     * Built on first use: one request queue and a bitmap cache of an eighth of the heap.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
