/*
 * Every call goes through one synchronized HashMap, so download threads can put while the UI
 * thread gets. get returns null for an unseen URL, and a repeated put replaces the bitmap.
 */
package com.melnetor.m5d2fcf935;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, kept for as long as this cache lives; safe to share between threads.
 */
public class MemoryCache {
    private final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return bitmaps.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
