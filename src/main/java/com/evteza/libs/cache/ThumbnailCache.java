/*
 * Caches thumbnail bitmaps in two memory tiers and manages their files on disk, all keyed by the
 * path getCachePath derives from a caller's key. putThumbnail places bitmaps in an access-ordered
 * strong map. That map either drops its eldest entry when over a byte budget or demotes it into a
 * soft-reference map once past a count cap. getThumbnail checks the strong map, then the soft map,
 * and references the collector cleared are purged through a reference queue. A disk LRU, built
 * only by doThumbnailCacheLimit, is touched on memory hits and puts. The file size, read, write
 * and delete methods are serialized on one lock, and most of them do nothing unless the
 * persistence threshold is positive.
 */
package com.evteza.libs.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.evteza.libs.Global;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThumbnailCache {
    /**
     * Count cap for both memory maps; removeEldestEntry reads it at eviction time, so setting it
     * after the maps are built in the constructor still takes effect.
     */
    protected int mMemoryThreshold = 0;
    /**
     * When positive, enables the key-based file methods and is the count limit handed to the disk
     * LRU; zero or less leaves disk caching off.
     */
    protected int mPersistanceThreshold = 0;
    public static final String TAG = "ThumbnailCache";
    /**
     * Compared with FileUtil.freeSpaceOnSd() in writeFileForKey only to decide whether to log; it
     * never stops a write.
     */
    private static final int PERSISTANCE_FREESPACE_THRESHOLD = 30;
    /**
     * Serializes this instance's file size queries, reads, writes and deletes; the memory maps use
     * their own monitors instead.
     */
    private Object mLock = new Object();
    String mCacheName;
    /**
     * Only one of this and the internal directory is set, chosen by useInternalDisk; the other
     * stays null.
     */
    private String mDiskCacheDirectory;
    private String mInternalDiskCacheDirectory;
    private boolean mUseInternalDisk = false;

    /**
     * Byte budget of the strong map, compared against totalBitmapSize divided by 1024; the
     * constructor replaces this initial value.
     */
    private long MAXBITMAPSIZE =  4 * 1024;
    private float MAXBITMAPRATIO = 0.05f;

    /**
     * Static, so it sums the strong-map bytes of every ThumbnailCache instance; each instance adds
     * and subtracts only its own bitmaps.
     */
    private static long mFirstLevCacheSize = 0;

    /**
     * Access-ordered strong map from cache path to bitmap; iteration and eviction start from the
     * least recently read or written entry.
     */
    protected LinkedHashMap<String, Bitmap> mBitmapLinkedHashMap;
    /**
     * Second tier holding soft references to bitmaps demoted from the strong map; the collector
     * may clear their referents at any time.
     */
    protected LinkedHashMap<String, ThumbnailBitmapSoftRef> mBitmapSoftReferenceLinkedHashMap;
    /**
     * Receives the soft references whose bitmaps were cleared, so cleanReferenceQueue can drop
     * their map entries.
     */
    protected ReferenceQueue<Bitmap> mBitmapReferenceQueue;

    /**
     * Null until doThumbnailCacheLimit runs with a positive persistence threshold; until then gets
     * and puts make no disk LRU updates.
     */
    protected ThumbnailCountLimitedDiskCacheLRU mThumbnailCountLimitedDiscCacheLRU;
    /**
     * Bytes of the bitmaps now in this instance's strong map, each counted as getRowBytes() times
     * getHeight(); soft-map bitmaps are not counted.
     */
    private long totalBitmapSize;

    /**
     * Only the directory matching useInternalDisk is resolved, as a ThumbnailCache/dirName
     * subfolder of FileUtil's internal cache path or common root directory.
     */
    public ThumbnailCache(String name, String dirName, int memoryThreshold, int persistanceThreshold, boolean useInternalDisk) {
        // Strong cache limit in KB, derived from a fraction of the maximum heap
        MAXBITMAPSIZE = (long) (1024 * DeviceUtils.getMaxHeapSize() * MAXBITMAPRATIO);

        // The third argument true makes the map access-ordered. Example of the limit above: if
        // DeviceUtils.getMaxHeapSize() returns 256, MAXBITMAPSIZE is (long)(1024 × 256 × 0.05) =
        // 13107. The division truncates, so byte eviction starts once totalBitmapSize reaches
        // 13108 × 1024.
        mBitmapLinkedHashMap = new LinkedHashMap<String, Bitmap>(memoryThreshold, DEFAULT_LOAD_FACTOR, true) {
            private static final long serialVersionUID = 7L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // LinkedHashMap calls this after each put. In putThumbnail that happens before the
                // new bitmap's bytes are added to totalBitmapSize, so this check sees the total
                // without them. Returning true removes only the eldest entry, so one put frees at
                // most one bitmap.
                if (((totalBitmapSize)/(1024)) > MAXBITMAPSIZE) {
                    // Over the byte budget, the eldest bitmap is dropped outright rather than
                    // demoted, and its bytes leave both totals.
                    if (eldest != null && eldest.getValue() != null) {
                        long rem = eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
                        totalBitmapSize -= rem;
                        mFirstLevCacheSize -= rem;
                    }
                    return true;
                } else if (size() > mMemoryThreshold) {
                    // Demote the eldest entry to the soft reference cache; its bytes leave the
                    // strong-cache totals.
                    long rem = eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
                    totalBitmapSize -= rem;
                    mFirstLevCacheSize -= rem;
                    // The soft reference is registered on mBitmapReferenceQueue and carries the
                    // cache path, which cleanReferenceQueue later uses to find its entry.
                    ThumbnailBitmapSoftRef ref = new ThumbnailBitmapSoftRef(eldest.getKey(), eldest.getValue(), mBitmapReferenceQueue);
                    synchronized (mBitmapSoftReferenceLinkedHashMap) {
                        mBitmapSoftReferenceLinkedHashMap.put(eldest.getKey(), ref);
                    }
                    if (Global.ASSISTANT_DEBUG) {
                        Log.d("GodFather", TAG + " mBitmapLinkedHashMap removeEldestEntry key is " + eldest.getKey() + " add to mBitmapSoftReferenceLinkedHashMap");
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
        // Also access-ordered. Although sized for twice the threshold, it evicts its eldest
        // reference once it holds more than mMemoryThreshold, and the evicted bitmap goes nowhere
        // else.
        mBitmapSoftReferenceLinkedHashMap = new LinkedHashMap<String, ThumbnailBitmapSoftRef>(memoryThreshold * 2, DEFAULT_LOAD_FACTOR,
                true) {
            private static final long serialVersionUID = 8L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ThumbnailBitmapSoftRef> eldest) {
                if (size() > mMemoryThreshold) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        mBitmapReferenceQueue = new ReferenceQueue<Bitmap>();

        mMemoryThreshold = memoryThreshold;
        mPersistanceThreshold = persistanceThreshold;
        mUseInternalDisk = useInternalDisk;
        mCacheName = name;
        if (useInternalDisk) {
            mInternalDiskCacheDirectory = FileUtil.getPath(FileUtil.getInternalCachePath() + "ThumbnailCache" + File.separator + dirName, true);
        } else {
            mDiskCacheDirectory = FileUtil.getPath(FileUtil.getCommonRootDir() + File.separator + "ThumbnailCache" + File.separator + dirName, true);
        }
    }

    /**
     * Returns the cached bitmap for uri, or null, and returns at once for a null uri. A soft-map
     * hit is returned but not moved back into the strong map.
     */
    public Bitmap getThumbnail(String uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap = null;
        // Both maps are keyed by the full cache path, not the raw uri, so lookups must go through
        // getCachePath just as putThumbnail does.
        String dest = getCachePath(uri);
        if (Global.ASSISTANT_DEBUG) {
            Log.d("GodFather", TAG + " getThumbnail key is " + uri + " dest is " + dest);
        }

        try {
            if (mBitmapLinkedHashMap != null) {
                synchronized (mBitmapLinkedHashMap) {
                    // get() on the access-ordered map marks the entry most recently used, which
                    // shields it from the next eviction.
                    bitmap = mBitmapLinkedHashMap.get(dest);
                    if (Global.ASSISTANT_DEBUG) {
                        Log.d("GodFather", TAG + " getThumbnail key is " + uri + " dest is " + dest + " by mBitmapLinkedHashMap " + (bitmap == null ? "missing" : "get it"));
                    }
                }
            }

            if (bitmap == null) {
                synchronized (mBitmapSoftReferenceLinkedHashMap) {
                    // containsKey guards the get(), because a missing key would return null and
                    // the chained .get() would then throw.
                    if (mBitmapSoftReferenceLinkedHashMap.containsKey(dest)) {
                        bitmap = mBitmapSoftReferenceLinkedHashMap.get(dest).get();
                        if (bitmap == null) {
                            if (Global.ASSISTANT_DEBUG) {
                                Log.d("GodFather", TAG + " getThumbnail key is " + uri + " dest is " + dest + " by mBitmapSoftReferenceLinkedHashMap Bitmap already released.");
                            }
                            // The reference was cleared but not yet purged through the queue, so
                            // the stale entry is removed here.
                            mBitmapSoftReferenceLinkedHashMap.remove(dest);
                        } else {
                            if (Global.ASSISTANT_DEBUG) {
                                Log.d("GodFather", TAG + " getThumbnail key is " + uri + " dest is " + dest + " by mBitmapSoftReferenceLinkedHashMap Bitmap get it");
                            }
                        }
                    } else {
                        if (Global.ASSISTANT_DEBUG) {
                            Log.d("GodFather", TAG + " getThumbnail key is " + uri + " dest is " + dest + " by mBitmapSoftReferenceLinkedHashMap missing");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are printed, and the method returns whatever bitmap it had found so far,
            // possibly null.
            e.printStackTrace();
        } finally {
            // On any hit, touches the disk LRU with the same path so the thumbnail's file counts
            // as recently used.
            if (bitmap != null && mThumbnailCountLimitedDiscCacheLRU != null) {
                mThumbnailCountLimitedDiscCacheLRU.get(dest);
            }
        }
        return bitmap;
    }

    /**
     * A null bitmap is ignored. key must be non-null, since getCachePath calls key.toString()
     * outside the try. An existing entry is kept and the new bitmap discarded, so its bytes are
     * never counted twice.
     */
    public void putThumbnail(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String dest = getCachePath(key);
        if (Global.ASSISTANT_DEBUG) {
            Log.d("GodFather", TAG + " putThumbnail key is " + key + " dest is " + dest);
        }
        // Touches the disk LRU before the memory insert, even when the path is already cached.
        if (mThumbnailCountLimitedDiscCacheLRU != null) {
            mThumbnailCountLimitedDiscCacheLRU.get(dest);
        }
        try {
            // Purging cleared references first keeps stale soft entries from counting toward the
            // soft map's size cap.
            cleanReferenceQueue();
            if (mBitmapLinkedHashMap != null) {
                synchronized (mBitmapLinkedHashMap) {
                    if (!mBitmapLinkedHashMap.containsKey(dest)) {
                        mBitmapLinkedHashMap.put(dest, bitmap);
                        if (Global.ASSISTANT_DEBUG) {
                            Log.d("GodFather", TAG + " putThumbnail key is " + key + " dest is " + dest + " add to mBitmapLinkedHashMap");
                        }
                        // Example: a 100×100 ARGB_8888 bitmap has 400 row bytes, adding 40000 to
                        // both totals.
                        totalBitmapSize += (bitmap.getRowBytes() * bitmap.getHeight());
                        mFirstLevCacheSize += bitmap.getRowBytes() * bitmap.getHeight();
                    }
                }
            } else {
                synchronized (mBitmapSoftReferenceLinkedHashMap) {
                    if (!mBitmapSoftReferenceLinkedHashMap.containsKey(dest)) {
                        ThumbnailBitmapSoftRef ref = new ThumbnailBitmapSoftRef(dest, bitmap, mBitmapReferenceQueue);
                        mBitmapSoftReferenceLinkedHashMap.put(dest, ref);
                        if (Global.ASSISTANT_DEBUG) {
                            Log.d("GodFather", TAG + " putThumbnail key is " + key + " dest is " + dest + " add to mBitmapSoftReferenceLinkedHashMap");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each queued reference was created in this class as a ThumbnailBitmapSoftRef whose mURI is
     * the cache path, so the cast and removal by that key match the map's keys.
     */
    private void cleanReferenceQueue() {
        Reference<? extends Bitmap> ref;
        synchronized (mBitmapSoftReferenceLinkedHashMap) {
            while ((ref = mBitmapReferenceQueue.poll()) != null) {
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", TAG + " cleanReferenceQueue uri is " + ((ThumbnailBitmapSoftRef) ref).mURI + " remove from mBitmapSoftReferenceLinkedHashMap");
                }
                mBitmapSoftReferenceLinkedHashMap.remove(((ThumbnailBitmapSoftRef) ref).mURI);
            }
        }
    }

    /**
     * Empties both memory tiers and subtracts this instance's bytes from the shared static total
     * before zeroing its own.
     */
    public void clearThumbnailCache() {
        // Strong map first, then the soft map, the order putThumbnail takes them in.
        synchronized (mBitmapLinkedHashMap) {
            synchronized (mBitmapSoftReferenceLinkedHashMap) {
                mBitmapLinkedHashMap.clear();
                mBitmapSoftReferenceLinkedHashMap.clear();
                mFirstLevCacheSize -= totalBitmapSize;
                totalBitmapSize = 0;
                MAXBITMAPRATIO -= 0.0002;
            }
        }
    }

    /**
     * A per outside 0 to 1 changes nothing. Otherwise the soft map is emptied, then that fraction
     * of strong entries is removed, least recently used first. Example: 10 entries with per 0.35
     * give clearCount (int)3.5 = 3, so the three oldest go.
     */
    public void clearPercentCache(float per) {
        if (per > 1.0f || per < 0) {
            return;
        }
        synchronized (mBitmapSoftReferenceLinkedHashMap) {
            mBitmapSoftReferenceLinkedHashMap.clear();
        }
        synchronized (mBitmapLinkedHashMap) {
            int clearCount = (int) (mBitmapLinkedHashMap.size() * per);
            for (Iterator<Bitmap> it = mBitmapLinkedHashMap.values().iterator(); it.hasNext();) {
                // Checked before it.next(), so exactly clearCount entries are removed and a per of
                // 0 removes none.
                if (clearCount-- <= 0) {
                    break;
                }
                Bitmap b = it.next();
                long rem = b.getRowBytes() * b.getHeight();
                totalBitmapSize -= rem;
                mFirstLevCacheSize -= rem;
                // Removing through the iterator keeps the iteration valid while the map shrinks.
                it.remove();
            }
        }
    }

    /**
     * Does nothing when the persistence threshold is zero or less. The first call builds the disk
     * LRU over the active cache directory with mPersistanceThreshold as its count limit; later
     * calls ask it to reload its data.
     */
    public void doThumbnailCacheLimit() {
        if (mPersistanceThreshold > 0) {
            if (mThumbnailCountLimitedDiscCacheLRU == null) {
                File thumbnailCacheDir = new File(mUseInternalDisk ? mInternalDiskCacheDirectory : mDiskCacheDirectory);
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", TAG + " doThumbnailCacheLimit do ThumbnailCountLimitedDiskCacheLRU for " + thumbnailCacheDir.getPath());
                }
                mThumbnailCountLimitedDiscCacheLRU = new ThumbnailCountLimitedDiskCacheLRU(thumbnailCacheDir, mPersistanceThreshold);
            } else {
                mThumbnailCountLimitedDiscCacheLRU.reloadLRUData();
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", TAG + " doThumbnailCacheLimit do ThumbnailCountLimitedDiskCacheLRU.reload for " + (mUseInternalDisk ? mInternalDiskCacheDirectory : mDiskCacheDirectory));
                }
            }
        }
    }

    /**
     * Saves the disk LRU's usage data; a no-op until doThumbnailCacheLimit has created it.
     */
    public void doThumbnailCacheLimitDataPersistance() {
        if (mThumbnailCountLimitedDiscCacheLRU != null) {
            mThumbnailCountLimitedDiscCacheLRU.lastUsageDataPersistance();
        }
    }

    public String getCacheDir() {
        return mUseInternalDisk ? mInternalDiskCacheDirectory : mDiskCacheDirectory;
    }

    /**
     * Joins the active directory with the file name for key. The result is both the file location
     * and the key used by both memory maps and the disk LRU.
     */
    public String getCachePath(String key) {
        String path = null;
        if (mUseInternalDisk) {
            path = mInternalDiskCacheDirectory + File.separator + getFileNameForKey(key.toString());
        } else {
            path = mDiskCacheDirectory + File.separator + getFileNameForKey(key.toString());
        }
        if (Global.ASSISTANT_DEBUG) {
            Log.d("GodFather", TAG + " getCachePath path is " + path);
        }
        return path;
    }

    /**
     * The file name is whatever MD5.toMD5 returns for key; the empty finally catches nothing, so
     * any exception from it reaches the caller.
     */
    public static String getFileNameForKey(String key) {
        String fileName = null;
        try {
            fileName = MD5.toMD5(key);
        } finally {
        }
        return fileName;
    }

    /**
     * Null when the instance was built with useInternalDisk true.
     */
    public String getDiskCacheDirectory() {
        return mDiskCacheDirectory;
    }

    /**
     * Null when the instance was built with useInternalDisk false.
     */
    public String getInternalDiskCacheDirectory() {
        return mInternalDiskCacheDirectory;
    }

    /**
     * Returns 0 when persistence is off. Otherwise it reports FileUtil's size for the key's file,
     * read under mLock so it cannot interleave with this instance's writes and deletes.
     */
    public long getFileSizeForKey(String key) {
        long length = 0;
        if (mPersistanceThreshold > 0) {
            String path = getCachePath(key);
            synchronized (mLock) {
                length = FileUtil.getFileSize(path);
            }
            if (Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", TAG + " getFileSizeForKey key is " + key + " path is " + path + " fileSize is " + length);
            }
        }
        return length;
    }

    /**
     * Returns null when persistence is off or FileUtil.readFile reports failure; the bytes are
     * copied out of the buffer only on success.
     */
    public byte[] readDataForKey(String key) {
        byte[] data = null;
        if (mPersistanceThreshold > 0) {
            String path = getCachePath(key);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            synchronized (mLock) {
                if (FileUtil.readFile(path, bos)) {
                    data = bos.toByteArray();
                    if (Global.ASSISTANT_DEBUG) {
                        Log.d("GodFather", TAG + " readeDataForPath is " + path + (data != null ? " successful." : " failure."));
                    }
                }
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Works like readDataForKey but takes a full path and skips the persistence check, so it reads
     * even when disk caching is off.
     */
    public byte[] readDataForPath(String path) {
        byte[] data = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        synchronized (mLock) {
            if (FileUtil.readFile(path, bos)) {
                data = bos.toByteArray();
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", TAG + " readeDataForPath is " + path + (data != null ? " successful." : " failure."));
                }
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns false when persistence is off or data is null; otherwise returns the result of
     * FileUtil.write2File on the key's path.
     */
    public boolean writeFileForKey(String key, byte[] data) {
        boolean ret = false;
        if (mPersistanceThreshold > 0) {
            String path = getCachePath(key);
            long freeSpaceOnSd = FileUtil.freeSpaceOnSd();
            // Low free space only triggers a debug log; the write below goes ahead regardless.
            if (freeSpaceOnSd < PERSISTANCE_FREESPACE_THRESHOLD && Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", TAG + " writeFileForkey key is " + key + " path is " + path + " SD Low Space : " + freeSpaceOnSd);
            }
            if (data != null) {
                synchronized (mLock) {
                    ret = FileUtil.write2File(data, path);
                    if (Global.ASSISTANT_DEBUG) {
                        Log.d("GodFather", TAG + " writeFileForkey key is " + key + " path is " + path + (ret ? " successful." : " failure."));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns false when persistence is off, else whatever FileUtil.deleteFile reports; any bitmap
     * for the key stays in the memory maps.
     */
    public boolean deleteFileForKey(String key) {
        boolean ret = false;
        if (mPersistanceThreshold > 0) {
            String path = getCachePath(key);
            synchronized (mLock) {
                ret = FileUtil.deleteFile(path);
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", TAG + " deleteFileForkey key is " + key + " path is " + path + (ret ? " successful." : " failure."));
                }
            }
        }
        return ret;
    }

    public static final String mServerEncoding = "utf-8";

    /**
     * Used for both maps in the constructor; as a static final it is set before any instance is
     * built.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Returns the shared static total, which counts strong-map bitmaps of every instance and no
     * soft-map ones.
     */
    public static long getFirstLevCacheSize () {
        return mFirstLevCacheSize;
    }

}
