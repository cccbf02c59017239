/*
 * Callback that receives a loaded bitmap.
 */
package com.evteza.libs.cache;

import android.graphics.Bitmap;

public interface ImageListener {
   public void onImageLoad(Bitmap bitmap);
}
