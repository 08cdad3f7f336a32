/*
 * Caches bitmaps by string key and evicts the least recently used ones once their total allocated
 * bytes exceed maxSize, so maxSize is a byte limit rather than an entry count.
 */
package app.morse;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override // android.util.LruCache
    public final int sizeOf(String key, Bitmap value) {
        return value.getAllocationByteCount();
    }
}
