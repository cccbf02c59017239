/*
 * Caches remote MP3 files under the external cache directory and copies single files out of
 * assets. getMp3File returns the cached path when that file exists; otherwise it starts a
 * background download through loadAndSave and returns the remote URL for this call, and a later
 * call then finds the cached file. Cache names come from the MD5 of the full URL, and clearCache
 * deletes the images and music folders.
 */
package com.evteza.libs.audio;

import android.content.Context;
import android.util.Log;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileIOUtils {
    public static final String TAG = "FILES";

    /**
     * URLs that don't end in .mp3 give null. Any other URL maps to cache/music/ plus the MD5 of
     * the whole URL plus .mp3.
     */
    public static String getMp3File(final String remoteFile) {
        if (!remoteFile.endsWith(".mp3")) { return null; }

        XLog.d(TAG, "Load MP3:" + remoteFile);

        final String fileName = MD5.toMD5(remoteFile);
        final String filePath = String.format("%s/music/%s.mp3", XApp.self().getExternalCacheDir().getAbsolutePath(), fileName);
        if (new File(filePath).exists()) {
            return filePath;
        }

        // Each miss starts a new thread and ignores its result; the cached file either appears
        // later or does not.
        new Thread() {
            @Override
            public void run() {
                XLog.d(TAG, "load MP3 in THREAD");
                loadAndSave(remoteFile, filePath);
            }
        }.start();

        return remoteFile;
    }

    public static void deleteDir(final String pPath) {
        File dir = new File(pPath);
        deleteDirWihtFile(dir);
    }

    /**
     * Works depth-first: files are deleted, subfolders are recursed into, and then the emptied
     * folder itself is removed. Null, missing or non-directory input returns at once.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWihtFile(file);
        }
        dir.delete();
    }

    public static void clearCache() {

        // Both folders themselves are removed; loadAndSave recreates the music folder with mkdirs
        // on the next download.
        deleteDir(String.format("%s/images/", XApp.self().getExternalCacheDir().getAbsolutePath()));
        deleteDir(String.format("%s/music/", XApp.self().getExternalCacheDir().getAbsolutePath()));
    }

    /**
     * Returns false when no bytes came or the download failed, also partway. It writes to a file
     * of this thread's own, renamed to the target only when complete, so getMp3File never returns
     * a part of a song, and a failed one is downloaded again.
     */
    public static boolean loadAndSave(String from, String to) {
        XLog.d(TAG, "Load and Save, FROM=" + from + ", TO=" + to);
        // Reads in 16 KiB chunks; byteread starts at 1 only so the loop runs at least once.
        final byte[] buffer = new byte[16 * 1024];
        int bytesum = 0;
        int byteread = 1;
        File targetFile = new File(to);
        File targetPath = targetFile.getParentFile();
        if (!targetPath.exists()) {
            targetPath.mkdirs();
        }
        // The thread-id suffix keeps two concurrent downloads of one URL from writing into the
        // same part file.
        File partFile = new File(to + "." + Thread.currentThread().getId());
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            fos = new FileOutputStream(partFile);
            URL url = new URL(from);
            conn = (HttpURLConnection) url.openConnection();
            inStream = conn.getInputStream();
            // 读入原文件
            while ((byteread > 0)) {
                byteread = inStream.read(buffer, 0, buffer.length);
                if (byteread > 0) {
                    fos.write(buffer, 0, byteread);
                    bytesum += byteread;
                }
            }
            fos.close();
            XLog.d(TAG, "SUCCESS :" + to + "OK,totalLen=" + bytesum);
        } catch (Exception e) {
            e.printStackTrace();
            // Setting the count to zero makes the finally block delete the part file and return
            // false.
            bytesum = 0;
        } finally {
            try {
                if (fos != null) fos.close();
                if (inStream != null) inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
            // Returning from the finally block replaces the return true below, whenever zero bytes
            // were saved or the rename failed.
            if (bytesum == 0 || !partFile.renameTo(targetFile)) { // 文件拷贝失败
                partFile.delete();

                return false;
            }
        }
        return true;
    }

    /**
     * Description 从assets目录中复制单个文件
     *
     * @param context
     *         Context
     * @param fileName
     *         String assets中的文件名
     * @param dest
     *         String 复制后路径
     */
    public static void copyFromAssets(Context context, String fileName, String dest) {
        // Any failure is printed and swallowed, and nothing is returned to the caller. The
        // destination is created first, then written from the start by a fresh FileOutputStream.
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(dest);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.w("Test", "copyFromAssets!");

            inputStream = context.getResources().getAssets().open(fileName);
            fileOutputStream = new FileOutputStream(file);
            byte[] bytes = new byte[16 * 1024];
            int i = 1;
            while (i > 0) {
                i = inputStream.read(bytes, 0, bytes.length);
                if (i > 0) fileOutputStream.write(bytes, 0, i);
            }

            // The stream is closed again in finally, and a second close of a FileOutputStream does
            // nothing.
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
