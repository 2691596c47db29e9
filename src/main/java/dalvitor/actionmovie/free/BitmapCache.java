package dalvitor.actionmovie.free;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCache extends b.d.f {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int b(Object key, Object value) {
        Bitmap bitmap = (Bitmap)value;
        // Size in bytes; from API 19 this is the allocation size, which can exceed getByteCount
        // for a reused bitmap.
        return Build.VERSION.SDK_INT >= 19 ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
    }

    @Override
    protected void a(boolean evicted, Object key, Object oldValue, Object newValue) {
        // Recycles oldValue whether or not evicted is set, so nothing may draw that bitmap
        // afterward.
        Bitmap bitmap = (Bitmap)oldValue;
        bitmap.recycle();
    }
}
