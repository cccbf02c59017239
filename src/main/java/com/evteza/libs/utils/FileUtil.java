package com.evteza.libs.utils;

import android.os.StatFs;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's folders and small file helpers. Folders live under the app's external files folder,
 * or its internal one when there is no external storage.
 */
public class FileUtil {

    public static String getCommonRootDir() {
        File dir = XApp.self().getExternalFilesDir(null);
        if (dir == null) {
            dir = XApp.self().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The internal cache folder, ending with a separator.
     */
    public static String getInternalCachePath() {
        return XApp.self().getCacheDir().getAbsolutePath() + File.separator;
    }

    public static String getPicDir() {
        return getPath(getCommonRootDir() + File.separator + "pic", true);
    }

    /**
     * Cache shared by all users.
     */
    public static String getCacheDir() {
        return getPath(getCommonRootDir() + File.separator + "cache", true);
    }

    /**
     * Cache of the signed-in user (id 0 when nobody is).
     */
    public static String getUserCacheDir() {
        return getPath(getCacheDir() + File.separator + "user_" + Settings.get().getId(), true);
    }

    public static String getWebViewCacheDir() {
        return getPath(getInternalCachePath() + "webview", true);
    }

    public static String getPath(String dir, boolean create) {
        File f = new File(dir);
        if (create && !f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    public static boolean write(String path, String text) {
        return write2File(text.getBytes(StandardCharsets.UTF_8), path);
    }

    public static boolean write2File(byte[] data, String path) {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String read(String path) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        return readFile(path, bos) ? new String(bos.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    public static boolean readFile(String path, OutputStream out) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void deleteCacheByPath(String path) {
        deleteFile(path);
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * 0 when the file is missing.
     */
    public static long getFileLastModified(String path) {
        return new File(path).lastModified();
    }

    /**
     * Free space where the app's files are kept, in MB.
     */
    public static long freeSpaceOnSd() {
        StatFs stat = new StatFs(getCommonRootDir());
        return stat.getAvailableBytes() / 1024 / 1024;
    }
}
