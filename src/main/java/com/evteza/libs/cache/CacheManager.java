/*
 * Singleton bitmap cache that serves images by URI from a ThumbnailCache. On a miss it returns
 * null at once and loads the image in the background, first from cached disk data and then by
 * download. The table of pending request ids stops the same URI from being fetched twice. When a
 * load succeeds, the bitmap is stored and UI_EVENT_CACHE_UPDATE is sent with the URI, so callers
 * should ask again after that event.
 */
package com.evteza.libs.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.remoteapi.xprotocol.CallServer;
import com.evteza.libs.utils.CommonUtil;
import com.evteza.libs.utils.ImageUtils;
import com.evteza.libs.utils.TemporaryThreadManager;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

import java.util.Hashtable;

public class CacheManager {

    private ThumbnailCache cache = null;

    private static CacheManager instance = null;

    /**
     * Maps each in-flight request id to its URI; the download callbacks remove the entry on
     * finish, error or cancel.
     */
    private Hashtable<Integer, String> table = new Hashtable<Integer, String>();
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onStart(int what, boolean isResume, long rangeSize,
                Headers responseHeaders, long allCount) {
        }

        @Override
        public void onProgress(int what, int progress, long fileCount) {
        }

        // Runs under the manager's lock. The id is mapped back to its URI, and the bitmap is
        // cached only if the file decodes and the URI is still pending.
        @Override
        public void onFinish(int what, String filePath) {
            synchronized (CacheManager.this) {
                Bitmap bitmap = ImageUtils.getBitmap(filePath, -1, -1);
                XLog.d("CacheManager getBitmap in thread" + bitmap);
                if (bitmap != null) {
                    String uri = table.remove(what);
                    XLog.d("CacheManager getBitmap in thread " +uri);
                    XApp.sendEvent(1888);
                    if (!TextUtils.isEmpty(uri)) {
                        cache.putThumbnail(uri, bitmap);
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CACHE_UPDATE, uri);
                    }
                }
            }
            table.remove(what);
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            table.remove(what);
        }

        @Override
        public void onCancel(int what) {
            table.remove(what);
        }
    };

    private CacheManager() {
        init();
    }

    /**
     * Creates the single instance lazily on first use.
     */
    public static CacheManager getInstance() {
        if (instance == null)
            instance = new CacheManager();
        return instance;
    }

    public static final int getMaxHeapSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    }

    /**
     * Scales the cache sizes to the maximum heap in MB divided by 48; for example, a 192 MB heap
     * gives 4.0.
     */
    public static final float getHeapModulus() {
        return getMaxHeapSize() / 48f;
    }

    /**
     * Runs once, because later calls return while cache exists. With a modulus of 4.0, the memory
     * threshold is 320 and the persistence threshold is 2400.
     */
    public void init() {
        if (cache != null)
            return;
        float heapModulus = getHeapModulus();
        int memoryThreshold = (int) (80 * heapModulus);
        int persistanceThreshold = (int) (600 * heapModulus);
        cache = new ThumbnailCache("img_cache", "img_cache", memoryThreshold,
                persistanceThreshold, false);
    }

    public String getCacheDir() {
        return cache.getCacheDir();
    }

    public String getCacheName(String uri) {
        return ThumbnailCache.getFileNameForKey(uri);
    }

    /**
     * Returns the cached bitmap or null. A null result means the URI was empty, a load was already
     * pending, or a background load has just started.
     */
    public Bitmap getImage(final String uri) {
        if (TextUtils.isEmpty(uri)) {
            XLog.d("CacheManager getImageFrom " + uri);
            return null;
        }

        
        Bitmap bmp = cache.getThumbnail(uri);
        if (bmp != null) {
            return bmp;
        }
        // Skips a duplicate request while the same URI is still loading, so repeated calls from
        // the UI start only one fetch.
        if (table.containsValue(uri)) {
        	XLog.d("getImage :" +uri + " " + System.currentTimeMillis());
            return null;
        }
        // The id is registered before the thread starts, so a concurrent call for this URI sees it
        // pending.
        final int id = CommonUtil.getUniqueId();
        table.put(id, uri);
        TemporaryThreadManager.get().start(new Runnable() {

            @Override
            public void run() {
                // Cached disk data is used first. The pending entry is cleared whether or not
                // decoding succeeds, so a failed decode lets a later call try again.
                byte[] data = cache.readDataForKey(uri);
                if (data != null) {
                    Bitmap bitmap = ImageUtils.getBitmap(data);
                    XLog.d("CacheManager getBitmap "+ uri + "." + bitmap);
                    if (bitmap != null) {
                        cache.putThumbnail(uri, bitmap);
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CACHE_UPDATE, uri);
                    }
                    table.remove(id);
                } else {
                    // The id is passed as the download's what value, which lets the listener find
                    // the URI again in the table.
                    CallServer.getRequestInstance().requestImageToCache(id,
                            uri, downloadListener);
                }
            }
        });
        return null;
    }
}
