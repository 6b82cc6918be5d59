/*
 * LRU bitmap cache whose capacity is in bytes: sizeOf charges row bytes times height, and
 * entryRemoved recycles each bitmap that leaves the cache.
 */
package com.lanrelia.geoobjectmap;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int size) {
        super(size);
    }

    @Override
    public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // After recycling, any caller still holding an evicted or replaced bitmap must not draw
        // it.
        if(oldValue != null && !oldValue.isRecycled()) {
            oldValue.recycle();
        }
    }

    @Override
    public int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

}
