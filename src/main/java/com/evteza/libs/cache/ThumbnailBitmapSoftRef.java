/*
 * Soft reference to a cached bitmap that keeps its URI, so an entry taken from the reference queue
 * after the bitmap is cleared can still be identified by its key.
 */
package com.evteza.libs.cache;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class ThumbnailBitmapSoftRef extends SoftReference<Bitmap> {
	public String mURI = null;

	public ThumbnailBitmapSoftRef(String uri, Bitmap bitmap,
			ReferenceQueue<Bitmap> queue) {
		super(bitmap, queue);
		mURI = uri;
	}
}
