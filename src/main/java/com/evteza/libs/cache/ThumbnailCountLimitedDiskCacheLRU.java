/*
 * Keeps a least-recently-used record of the files in one cache directory and trims the directory
 * once the file count reaches a limit. A map from file path to last-use time and a list of paths
 * ordered newest first are kept together under the map's monitor. reloadLRUData runs three steps
 * in order: it clears the state, loads the .dirinfo index, then merges in files found on disk,
 * trims, and writes the index back. get moves a path to the front of the list, and
 * lastUsageDataPersistance snapshots both structures and saves them. get and
 * lastUsageDataPersistance do nothing until a load has finished.
 */
package com.evteza.libs.cache;

import android.util.Log;

import com.evteza.libs.Global;
import com.evteza.libs.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ThumbnailCountLimitedDiskCacheLRU {

	//.dirinfo layout: record count (int), then for each record
	//key (int) + length (int) + value for the uri field and for the timestamp field
	public static final int THUMBNAIL_DISKCACHE_LRU_FIELD_URI = 0;
	public static final int THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP = 1;

	/**
	 * Snapshot of one entry, copied while the lock is held so the file can be written after the
	 * lock is released.
	 */
	private final class LRUObject {
		public String url;
		public long time;
	}
	/**
	 * Path to last-use time in milliseconds; its monitor also guards mLastUsageDataArrayList,
	 * mCacheSize updates and the loaded flag.
	 */
	private Map<String, Long> mLastUsageDataMap = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Paths ordered newest first, so index 0 is the most recently used entry and the end of the
	 * list holds the oldest.
	 */
	private ArrayList<String> mLastUsageDataArrayList = new ArrayList<String>();
	/**
	 * False from reset until doScanDirAndMergeLastUsageData finishes.
	 */
	private boolean mLastUsageDataLoaded = false;
	
	/**
	 * Sum of getSize over the entries, so with the default getSize it equals the number of cached
	 * files.
	 */
	private final AtomicLong mCacheSize;
	private final int mSizeLimit;
	protected File mCacheDir;
	public static final String TAG = "ThumbnailCountLimitedDiskCacheLRU";

	/**
	 * The constructor runs the full load, scan and index write on the calling thread.
	 */
	public ThumbnailCountLimitedDiskCacheLRU(File cacheDir, int sizeLimit) {
		mCacheDir = cacheDir;
		mSizeLimit = sizeLimit;
		mCacheSize = new AtomicLong();
		reloadLRUData();
	}

	public void reloadLRUData() {
		reset();

		//fill mLastUsageDataMap/mLastUsageDataArrayList from diskcache LRU data file
		doLoadLastUsageData();
		//scan the files in directory, 
		//fill mLastUsageDataMap/mLastUsageDataArrayList with files not loaded at step 1 and trim to the size limit
		//write out the mLastUsageDataMap/mLastUsageDataArrayList data to disk
		doScanDirAndMergeLastUsageData();
	}

	/**
	 * Recomputes mCacheSize from every non-index file on disk, replacing the value set by the load
	 * step. Files missing from the map are added to the map only, using their modification time.
	 * Returns true if any file was added so the caller rebuilds the list. Example: disk holds a
	 * and b, the index lists only a, so b is added, the size becomes 2, and the method returns
	 * true.
	 */
	private boolean scanDirFillLastUsageData() {
		boolean ret = false;
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			long cacheSize = 0;
			for (File f : files) {
				// The index files .dirinfo and .dirinfo_bak are not cache entries either.
				if (f.getPath().endsWith(".nomedia") || f.getName().startsWith(".dirinfo")) {
					continue;
				}
				cacheSize += getSize(f.getPath());
				if (mLastUsageDataMap.get(f.getPath()) == null ) {
					mLastUsageDataMap.put(f.getPath(), f.lastModified());
					ret = true;
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " do scanDirFillLastUsageData have new file add " + f.getPath() + " lastModified is " + f.lastModified() + " to mLastUsageDataMap.size is " + mLastUsageDataMap.size());
					}
				}
			}
			mCacheSize.set(cacheSize);
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " do scanDirFillLastUsageData mCacheSize is " + mCacheSize.get());
			}
		}
		return ret;
	}

	/**
	 * Reads the index into the map and list in file order, which is newest first as written.
	 * Returns false when the index is missing or malformed; entries read before the failure stay
	 * loaded, but mCacheSize is set only on success.
	 */
	private boolean doLoadLastUsageData() {
		DataInputStream in = null;
		boolean bSucc = true;
		long cacheSize = 0;
		String thumbnailDiskCacheFileName = mCacheDir + "/" + ".dirinfo";
		String fileUri = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(thumbnailDiskCacheFileName)));
			int recordNum = in.readInt();
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " do lastUsageLoad for " + mCacheDir + " recordNum is " + recordNum);
			}
			long timeStamp = 0;
			while ((recordNum != 0) && bSucc) {
				// Reads exactly two fields per record; each field's key, not its position, decides
				// which variable it fills.
				int i = THUMBNAIL_DISKCACHE_LRU_FIELD_URI;
				while (i <= THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP && bSucc) {
					int unitKey = in.readInt();
					int unitLen = in.readInt();
					if (unitLen > 0) {
						if (unitKey == THUMBNAIL_DISKCACHE_LRU_FIELD_URI) {
							byte[] unitBuf = new byte[unitLen];
							// A short read is treated like a corrupt record and stops the whole
							// load.
							int unitLenByRead = in.read(unitBuf);
							if (unitLen == unitLenByRead) {
								// Decodes with the platform default charset, matching getBytes()
								// in lastUsageDataPersistance.
								fileUri = new String(unitBuf);
							} else {
								if (Global.ASSISTANT_DEBUG) {
									Log.d("GodFather",  TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + recordNum + " unitKey is " + unitKey + " unitLen is " + unitLen + " mismatch unitLenByRead" + unitLenByRead);
								}
								bSucc = false;
							}
						} else if (unitKey == THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP) {
							// The declared length only has to be positive; the value is always
							// read as an 8-byte long.
							timeStamp = in.readLong();
						} else {
							if (Global.ASSISTANT_DEBUG) {
								Log.d("GodFather",  TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + recordNum + " invalid unitKey is " + unitKey);
							}
							bSucc = false;
						}
					} else {
						if (Global.ASSISTANT_DEBUG) {
							Log.d("GodFather",  TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + recordNum + " unitKey is " + unitKey + " invalid unitLen is " + unitLen );
						}
						bSucc = false;
					}
					i = i + 1;
				}
				if (bSucc) {
					// A record whose file no longer exists, or that names the index file itself
					// (an older index may list it), is skipped but still counts toward recordNum.
					if (0 != FileUtil.getFileLastModified(fileUri) && !new File(fileUri).getName().startsWith(".dirinfo")) {
						synchronized(mLastUsageDataMap) {
							mLastUsageDataMap.put(fileUri, timeStamp);
							mLastUsageDataArrayList.add(fileUri);
						}
						cacheSize += getSize(fileUri);
						if (Global.ASSISTANT_DEBUG) {
							synchronized(mLastUsageDataMap) {
								Log.d("GodFather",  TAG + " do lastUsageLoad add " + fileUri + " last access timestamp is " + timeStamp + " to mLastUsageDataMap.size is " + mLastUsageDataMap.size());
							}
						}
					}
				}
				// The count drops for every record, including records skipped above.
				recordNum--;
			}
		} catch (Exception e) {
			bSucc = false;
			if (Global.ASSISTANT_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          if (Global.ASSISTANT_DEBUG) {
            ioe.printStackTrace();
          }
        }
			}
		}
		if (bSucc) {
			synchronized(mLastUsageDataMap) {
				mCacheSize.set(cacheSize);
			}
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " do lastUsageLoad mCacheSize is " + mCacheSize.get());
			}
		}
		return bSucc;
	}

	/**
	 * Marks uri as used now and moves it to the front. Example: list [b, a] and get(a) gives [a,
	 * b] with a stamped to the current time. An unknown uri is added as well. Nothing is trimmed
	 * or saved here; changes reach disk only when lastUsageDataPersistance runs.
	 */
	public void get(String uri) {
		if (mLastUsageDataLoaded == false) {
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " do get for " + mCacheDir + " uri " + uri + " for " + mCacheDir + " LRU not ready");
			}
			return;
		}
		final long currentTime = System.currentTimeMillis();
		synchronized(mLastUsageDataMap) {
			if (mLastUsageDataMap.get(uri) != null) {
				if (Global.ASSISTANT_DEBUG) {
					Log.d("GodFather",  TAG + " do get for " + mCacheDir + " remove uri " + uri + " lastmodified is " + mLastUsageDataMap.get(uri));
				}
				mLastUsageDataMap.remove(uri);
				mLastUsageDataArrayList.remove(uri); 
			}
			mLastUsageDataArrayList.add(0, uri); 
			mLastUsageDataMap.put(uri, currentTime);
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " do get for " + mCacheDir + " set uri " + uri + " lastmodified to " + currentTime);
			}
		}
	}

	/**
	 * Empties the state, then deletes every file directly in the directory, including the index.
	 * After this the loaded flag is false, so get and lastUsageDataPersistance do nothing until
	 * reloadLRUData runs.
	 */
	public void clear() {
		reset();
		synchronized(mLastUsageDataMap) {
			File[] files = mCacheDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}

	private void reset() {
		synchronized(mLastUsageDataMap) {
			mLastUsageDataMap.clear();
			mLastUsageDataArrayList.clear(); 
			mCacheSize.set(0);
			mLastUsageDataLoaded = false;
		}
	}

	/**
	 * compareTo negates the time comparison, so sorting puts the newest entries first. Example:
	 * times 5 and 9 sort as 9, 5.
	 */
	private class fileInfo implements Comparable<fileInfo>{
		public String mFileUri;
		public Long mLastModified;
		public fileInfo(String uri, Long time) {
			mFileUri = uri;
			mLastModified = time;
		}
		@Override
		public int compareTo(fileInfo another) {
			return -mLastModified.compareTo(another.mLastModified);
		}
	}

	/**
	 * Merging and trimming happen under the lock. Persistence runs after the lock is released and
	 * takes the lock again itself.
	 */
	private void doScanDirAndMergeLastUsageData() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		synchronized(mLastUsageDataMap) {
			boolean bscanDirReturnEntryChanged = scanDirFillLastUsageData(); 
			// The list is rebuilt from the map only when the scan added files; otherwise it keeps
			// the order loaded from the index.
			if (bscanDirReturnEntryChanged) {
				ArrayList<fileInfo> fileInfoList = new ArrayList<fileInfo>();
				// Iterating the key set of a synchronizedMap requires holding its monitor, which
				// the enclosing block does.
				for (String uri : mLastUsageDataMap.keySet()) {
					long time = mLastUsageDataMap.get(uri);
					fileInfoList.add(new fileInfo(uri, time));
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " file is " + uri + " lastModified is " + time + " date is " + sdf.format(time));
					}
				}

				mLastUsageDataArrayList.clear(); 
				//order by time, newest first
				Collections.sort(fileInfoList);
				if (Global.ASSISTANT_DEBUG) {
					Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " do Collections.sort (fileInfoList) size is " + fileInfoList.size());
				}

				for (fileInfo info : fileInfoList) {
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " after orded file is " + info.mFileUri + " lastModified is " + info.mLastModified + " date is " + sdf.format(info.mLastModified));
					}
					mLastUsageDataArrayList.add(info.mFileUri); 
				}
				fileInfoList.clear();
			}


			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " mLastUsageDataArrayList.size is " + mLastUsageDataArrayList.size() + " mSizeLimit is " + mSizeLimit);
			}
			// Once the count reaches the limit, half of the entries are removed from the oldest
			// end. Example: limit 100 and 120 entries gives nowDelete 60, so indexes 119 down to
			// 60 are deleted and the 60 newest remain. The i > 0 check always keeps index 0.
			if (mSizeLimit <= mLastUsageDataArrayList.size()) {
				int lastUsageDataNum = mLastUsageDataArrayList.size();
				int nowDelete = lastUsageDataNum / 2;
				int i = lastUsageDataNum - 1;
				while (i > 0 && nowDelete > 0) {
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " delete file is " + mLastUsageDataArrayList.get(i) + " lastModified is " + mLastUsageDataMap.get(mLastUsageDataArrayList.get(i)) + " date is " + sdf.format(mLastUsageDataMap.get(mLastUsageDataArrayList.get(i))));
					}
					FileUtil.deleteFile(mLastUsageDataArrayList.get(i));
					mLastUsageDataMap.remove(mLastUsageDataArrayList.get(i));
					mCacheSize.set(mCacheSize.get() - getSize(mLastUsageDataArrayList.get(i)));
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " doScanDirAndMergeLastUsageData after remove file " + mLastUsageDataArrayList.get(i)
								+ " mCacheSize is " + mCacheSize.get());
					}
					// Removing from the end keeps the indexes of the remaining entries unchanged
					// for the next pass.
					mLastUsageDataArrayList.remove(i);
					i--;
					nowDelete--;
				}


			}

			// Set even when nothing was trimmed, which enables get and persistence.
			mLastUsageDataLoaded = true;
		}
		lastUsageDataPersistance(); 
	}

	/**
	 * Writes the index to .dirinfo_bak first, then deletes .dirinfo and renames the backup over
	 * it. If writing throws, the old index is left as it was. Skips writing when the state is not
	 * loaded or the map is empty.
	 */
	public void lastUsageDataPersistance() {
		String thumbnailDiskCacheFileName = mCacheDir + "/" + ".dirinfo";
		String thumbnailDiskCacheBackupFileName = mCacheDir + "/" + ".dirinfo_bak";
		if (mLastUsageDataLoaded == false) {
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " lastUsageDataPersistance for " + mCacheDir + " LRU not ready");
			}
			return;
		}
		synchronized(mLastUsageDataMap) {
			if (mLastUsageDataMap.size() == 0) {
				if (Global.ASSISTANT_DEBUG) {
					Log.d("GodFather",  TAG + " lastUsageDataPersistance for " + mCacheDir + " have no file");
				}
				return;
			}
		}

		ArrayList<LRUObject> lruObjList = new ArrayList<LRUObject>();
		int mapCount;
		int arrayCount;
		synchronized(mLastUsageDataMap) {
			// List entries missing from the map get null placeholders, so position i in lruObjList
			// matches position i in the list; the null entries are skipped when writing.
			mapCount = mLastUsageDataMap.size();  	
			arrayCount = mLastUsageDataArrayList.size(); 	
			for (int i = 0; i < arrayCount; i++) {
				if (mLastUsageDataMap.get(mLastUsageDataArrayList.get(i)) != null) {
					LRUObject myLRUItem = new LRUObject();
					myLRUItem.url = mLastUsageDataArrayList.get(i);
					myLRUItem.time = mLastUsageDataMap.get(myLRUItem.url);
					lruObjList.add(myLRUItem);
					if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather",  TAG + " lastUsageDataPersistance for " + mCacheDir + " write to " + thumbnailDiskCacheBackupFileName + " uri is " + myLRUItem.url + " timestamp is " + myLRUItem.time); 
					}
				} else {
					lruObjList.add(null);
				}
			}
		}

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(thumbnailDiskCacheBackupFileName)));
			int recordNum = mapCount;
			out.writeInt(recordNum);
			for (int i = 0; i < arrayCount; i++) {
				LRUObject myLRUItem = lruObjList.get(i); 
				if (myLRUItem == null) {
					continue;
				}
				out.writeInt(THUMBNAIL_DISKCACHE_LRU_FIELD_URI);
				byte[] urlBytes = myLRUItem.url.getBytes();
				out.writeInt(urlBytes.length);
				out.write(urlBytes);
				out.writeInt(THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP);
				// The length written for the timestamp field is the constant 64. The reader only
				// checks that it is positive and then reads 8 bytes.
				out.writeInt(64);
				out.writeLong(myLRUItem.time);
			}
			FileUtil.deleteFile(thumbnailDiskCacheFileName);
			(new File(thumbnailDiskCacheBackupFileName)).renameTo(new File(thumbnailDiskCacheFileName));
			if (Global.ASSISTANT_DEBUG) {
				Log.d("GodFather",  TAG + " lastUsageDataPersistance for " + mCacheDir + " rename " + thumbnailDiskCacheBackupFileName + " to " + thumbnailDiskCacheFileName); 
			}
		} catch (Exception e) {
			if (Global.ASSISTANT_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (out != null) {
        try {
          out.close();
        } catch (IOException ioe) {
          if (Global.ASSISTANT_DEBUG) {
            ioe.printStackTrace();
          }
        }
			}
		}
	}

	/**
	 * Each entry counts as 1, so mCacheSize tracks the entry count. The method is protected, so a
	 * subclass can weigh entries differently.
	 */
	protected int getSize(String uri) {
		return 1;
	}
}
