// Small working replacement for the project's vendored image cache (MemoryCache, in-memory bitmap cache):
// a size-limited LRU of decoded bitmaps keyed by view id + url, shared by ImageLoader.
package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryCache {

    private static MemoryCache instance;

    /** Holds up to an eighth of the heap, counted in bitmap bytes. */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static synchronized MemoryCache getIntance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public static synchronized void clear() {
        if (instance != null) {
            instance.cache.evictAll();
        }
    }
}
