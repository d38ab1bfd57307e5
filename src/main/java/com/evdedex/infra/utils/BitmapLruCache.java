/*
 * Wraps an Android LruCache of bitmaps keyed by string, and adds each key only once, so a later
 * bitmap for a key already cached never replaces the first.
 */
package com.evdedex.infra.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.evdedex.infra.log.LPMobileLog;

public class BitmapLruCache {
    public static final String TAG = BitmapLruCache.class.getSimpleName();

    private LruCache<String, Bitmap> mLruCache;

    /**
     * The size is the maximum number of entries, because sizeOf is not overridden.
     */
    public BitmapLruCache(int size){
        mLruCache = new LruCache<>(size);
    }

    public void addBitmapToCache(String key, Bitmap bitmap){
        if(getBitmapFromCache(key) == null){
            LPMobileLog.d(TAG, "addBitmapToCache: Add bitmap to cache. Key: " + key);
            mLruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key){
        return mLruCache.get(key);
    }
}
