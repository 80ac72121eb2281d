/*
 * Holds the process-wide instance, set in onCreate, and creates one preference manager and one
 * Volley image loader lazily on first request. The getters are synchronized, so threads calling
 * them at the same time still share a single object. getInstance returns null until onCreate has
 * run.
 */
package vn.obbetia.skyworthservice.livechat247;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: one preference manager and one image loader for the whole app.
 */
public class ObbetiaApplication extends Application {
    private static ObbetiaApplication mInstance;
    private MyPreferenceManager pref;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized ObbetiaApplication getInstance() {
        return mInstance;
    }

    public synchronized MyPreferenceManager getPrefManager() {
        if (pref == null) {
            pref = new MyPreferenceManager(this);
        }
        return pref;
    }

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // With LruCache's default size of one per entry, this keeps at most 20 bitmaps and
            // evicts the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            // The loader gets its own request queue, created once together with it.
            imageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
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
        return imageLoader;
    }
}
