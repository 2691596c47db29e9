/*
 * Keeps decoded bitmaps in an LRU cache whose capacity is counted in bytes rather than entries,
 * and recycles each bitmap once it leaves the cache.
 */
package dalvitor.actionmovie.free;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

public class BitmapCache extends LruCache<Object, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Object key, Bitmap value) {
        // From KitKat on, the allocation size is used because a reused bitmap's buffer can be
        // larger than its current byte count.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? value.getAllocationByteCount() : value.getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
        oldValue.recycle();
    }
}
