package com.torvetor.Controllers;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.view.WindowCallbackWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.util.LruCache;
import android.view.Menu;
import android.view.View;
import android.view.Window;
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
        registerActivityLifecycleCallbacks(new FrameworkMenus());
    }

    /**
     * The screens that show the framework action bar (FrameworkActionBarTheme) get their options
     * menu from the window callback, which AppCompat wraps; its wrapper refuses every options menu
     * that is not AppCompat's own, so such menus are handed to the screen itself.
     */
    private static class FrameworkMenus implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            Window window = activity.getWindow();
            window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
                @Override
                public boolean onCreatePanelMenu(int featureId, Menu menu) {
                    return menu instanceof MenuBuilder ? super.onCreatePanelMenu(featureId, menu)
                            : activity.onCreatePanelMenu(featureId, menu);
                }

                @Override
                public boolean onPreparePanel(int featureId, View view, Menu menu) {
                    return menu instanceof MenuBuilder ? super.onPreparePanel(featureId, view, menu)
                            : activity.onPreparePanel(featureId, view, menu);
                }
            });
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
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
