/*
 * Keeps a disk cache of downloaded GIFs and MP3s under the app's external cache directory and
 * fills it from remote URLs on a miss. The GIF readers build a cache path and a matching URL from
 * the same ids. They open the cached file if it exists, and otherwise call loadAndSave on the
 * calling thread before opening it. Every download goes through loadAndSave, which writes to a
 * per-thread temporary file and renames it into place. clearCache removes the images and music
 * folders recursively.
 */
package com.evteza.lights.utils;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileIOUtils {
    static String TAG = "FILEUTIL";
    /**
     * Returns an open stream that the caller must close, or null when the file is neither cached
     * nor downloadable. n is zero-padded to two digits, so id 7 and n 3 give 7/7_03.gif.
     */
    public static InputStream getPreviewGif(long id, int n) {
        //先从缓存读取，没有就调线上网络
        String fileName = String.format("%s/images/effects/%d/%d_%02d.gif", XApp.self().getExternalCacheDir().getAbsolutePath(),id, id, n);
        File f = new File(fileName);
        XLog.d(TAG, "getPreview:"+fileName);
        if (f.exists()) {
            //Read local files
            try {
                return new FileInputStream(f);
            } catch (Exception e) {
            }
        } else {
            XLog.d(TAG, " not EXIST, RELOAD");
            //Load and save
            String url =String.format("https://cdn.media-host.example/images/effect/%d/%d_%02d.gif",id, id, n);
            // The download runs on the calling thread, so this call blocks for the whole transfer.
            if (loadAndSave(url, fileName)) {
                try {
                    XLog.d(TAG, "Success");
                    return new FileInputStream(f);
                } catch (Exception e) {
                }
            }

        }
        return null;
    }

    /**
     * Returns true only when bytes arrived without an exception and the rename to fileName
     * succeeded.
     */
    public static boolean loadAndSave(String url, String fileName) {
        HttpURLConnection httpConn = null;
        XLog.d(TAG, "Load and Save, FROM="+url+", TO="+fileName);
        byte[] buf = new byte[1024*16];
        File f = new File(fileName);
        File dir = f.getParentFile();
        if(!dir.exists()) {
            dir.mkdirs();
        }
        int totalLen = 0;
        // The thread id suffix stops two threads fetching the same file from writing into one
        // temporary file; for example, thread 12 writes foo.gif.12.
        File part = new File(fileName + "." + Thread.currentThread().getId());
        FileOutputStream fos = null;
        InputStream inps = null;
        try {
            int readCount = 1;
            fos = new FileOutputStream(part);
            httpConn = (HttpURLConnection)(new URL(url)).openConnection();
            inps = httpConn.getInputStream();
            // read returns -1 at the end of the stream, which ends the loop; a zero count would
            // also end it.
            while (readCount > 0) {
                readCount = inps.read(buf, 0, buf.length);
                if (readCount > 0) {
                    fos.write(buf, 0, readCount);
                    totalLen += readCount;
                }
            }
            // Closed here so the data is flushed before the rename in the finally block.
            fos.close();
            XLog.d(TAG, "SUCCESS :"+fileName+"OK,totalLen="+totalLen);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Zero marks failure, so the finally block deletes the temporary file.
            totalLen = 0;
        } finally {
            try {
                if (fos != null) fos.close();
                if (inps != null) inps.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (httpConn != null) httpConn.disconnect();
            // Success means at least one byte was written and no exception came. The download goes
            // to a file of this thread's own, renamed to the target only when complete; else it is
            // deleted, so the cache never holds a part of a file.
            if (totalLen == 0 || !part.renameTo(f)) {
                //Load error, delete the file
                part.delete();
                return false;
            }
        }
        return true;
    }




    public static InputStream loadAmxGif(long amxId) {
        // Files are bucketed by amxId modulo 100, so id 12345 goes to folder 45 as 12345.gif, both
        // on disk and in the URL.
        String fileName = String.format("%s/images/amx/%d/%d.gif", XApp.self().getExternalCacheDir().getAbsolutePath(), amxId % 100, amxId);
        File f = new File(fileName);
        XLog.d(TAG, "loadAmxGif:"+fileName);
        if (f.exists()) {
            //Read local files
            try {
                return new FileInputStream(f);
            } catch (Exception e) {
            }
        } else {
            XLog.d(TAG, " not EXIST, RELOAD");
            //Load and save
            String url =String.format("https://cdn.media-host.example/images/amx/%d/%d.gif",amxId%100, amxId);
            if (loadAndSave(url, fileName)) {
                try {
                    return new FileInputStream(f);
                } catch (Exception e) {
                }
            }

        }
        return null;
    }

    public static void deleteDir(String path) {
        File dir = new File(path);
        deleteDirWihtFile(dir);
    }

    // 删除文件夹
    public static  void deleteDirWihtFile(File dir) {
        // Returns quietly for a missing path or a plain file, so only directories are removed.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // Files are deleted first and subfolders are recursed into, because a directory can only
        // be deleted once it is empty.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();

    }

    /**
     * Both deletions run on the calling thread; loadAndSave recreates the folders with mkdirs on
     * the next download.
     */
    public static void clearCache() {
        FileIOUtils.deleteDir(String.format("%s/images/", XApp.self().getExternalCacheDir().getAbsolutePath()));
        FileIOUtils.deleteDir(String.format("%s/music/", XApp.self().getExternalCacheDir().getAbsolutePath()));
    }

    /**
     * Prefetches frames 0 to count-1 with the same paths and URLs as getPreviewGif and skips
     * cached ones. Each download blocks, and a failure is only logged while the loop goes on.
     */
    public static void loadPreviewFiles(long id, int count ) {
        XLog.d("Load ALL Preview for:"+id);

        for (int i = 0; i < count; i++) {
            String fileName = String.format("%s/images/effects/%d/%d_%02d.gif", XApp.self().getExternalCacheDir().getAbsolutePath(),id, id, i);
            String url =String.format("https://cdn.media-host.example/images/effect/%d/%d_%02d.gif",id, id, i);
            if (!new File(fileName).exists()) {
                if (loadAndSave(url, fileName)) {
                    XLog.d(TAG, "success");
                } else {
                    XLog.d(TAG, "failed");
                }
            }

        }

    }

    public static String  getMp3File(String remoteFile) {
        // Only URLs ending in .mp3 are cached; any other input yields null.
        if (!remoteFile.endsWith(".mp3")) {
            return null;
        }
        XLog.d(TAG, "Load MP3:"+ remoteFile);
        // The MD5 of the full remote URL names the cached file, so each distinct URL maps to one
        // file.
        final String fileName = MD5.toMD5(remoteFile);
        final String filePath = String.format("%s/music/%s.mp3", XApp.self().getExternalCacheDir().getAbsolutePath(), fileName);
        // Callers get back either a local path or the original URL, so they must accept both
        // forms.
        if (new File(filePath).exists()) {
            return filePath;
        } else {
            //先返回远程的，启动线程再下载
            new Thread() {
                @Override
                public void run() {
                    XLog.d(TAG, "load MP3 in THREAD");
                    // The result is ignored. A repeated call before this finishes starts another
                    // thread, and that thread's own temporary file keeps it apart.
                    loadAndSave(remoteFile, filePath);
                }
             }.start();
            return remoteFile;
        }

    }
}
