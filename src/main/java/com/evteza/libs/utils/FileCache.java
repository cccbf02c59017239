/*
 * Keeps local disk copies of remote scripts, images, effect files and music under the app's
 * external cache directory, and downloads missing ones in the background. Each getter builds a
 * local path and a CDN URL. It then calls getCachedFile, which either opens the existing file or
 * passes the pair to loadAndSave and returns null. loadAndSave queues the download on the shared
 * thread pool. Four per-kind maps, picked by key through getMap, record paths that are in flight
 * or failed, so a path is queued once. A finished download posts UI_EVENT_IMAGE_CACHED with the
 * file name.
 */
package com.evteza.libs.utils;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.ddp.P2P;
import com.evteza.libs.event.EventDispatcherEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileCache {

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE_TIME = 2;
    private static final int QUEUE_CAPACITY = 100;
    /**
     * With a bounded queue, the pool grows past 2 threads only after 100 tasks are waiting. With 5
     * threads busy and the queue full, AbortPolicy makes execute throw.
     */
    private static ThreadPoolExecutor executorPool  = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY),
            Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    static {
        // Core threads also end after 2 idle seconds, so an idle cache holds no threads.
        executorPool.allowCoreThreadTimeOut(true);
    }

    static String TAG = "FILEUTIL";

    /**
     * Put in place of https://cdn.assets.example in every download: the JVM setting filecache.cdn
     * (e.g. http://127.0.0.1:8000 for a stand-in file server), else the CDN itself.
     */
    public static String CDN = System.getProperty("filecache.cdn", "https://cdn.assets.example");

    /**
     * Each map goes from save path to a status. It holds the source URL while a download is queued
     * or running, and "404" or "failed" after one fails. A successful download removes its entry.
     */
    static HashMap<String, String> effectsCachedStatus = new HashMap<>();
    static HashMap<String, String> imagesCachedStatus = new HashMap<>();
    static HashMap<String, String> musicCachedStatus = new HashMap<>();
    static HashMap<String, String> jsCachedStatus = new HashMap<>();

    /**
     * Any key other than "image", "effect" or "js" falls through to the music map.
     */
    public static HashMap getMap(String key) {
        if (key == "image") {
            return imagesCachedStatus;
        }
        else if (key == "effect") {
            return effectsCachedStatus;
        }
        else if (key == "js") {
            return jsCachedStatus;
        }
        return musicCachedStatus;
    }

    /**
     * New maps forget every blocked or failed path, so loadAndSave will queue those paths again.
     * Tasks already running keep writing to the old map they captured.
     */
    public static void resetCachedFlag() {
        effectsCachedStatus = new HashMap<String, String>();
        imagesCachedStatus = new HashMap<String, String>();
        musicCachedStatus = new HashMap<String, String>();
        jsCachedStatus = new HashMap<String, String>();
    }

    /**
     * Returns an open stream only when a non-empty file is already on disk. A missing file starts
     * a background download and gives null, so the caller must ask again later. An empty file
     * throws "404".
     */
    public static InputStream getCachedFile(String key, String fileName, String url) throws Exception {
        File file = new File(fileName);
        InputStream inputStream = null;
        if (file.exists()) {
            if (file.length() > 0) {
                inputStream = new FileInputStream(file);
            }
            else {
                throw new Exception("404");
            }
        }
        else {
            loadAndSave(key, fileName, url);
        }
        return inputStream;
    }

    public static InputStream getJS(String fileName) throws Exception {
        String filePath = String.format("%s/js/%s", XApp.self().getExternalCacheDir().getAbsolutePath(), fileName);
        String url = "https://cdn.assets.example/app/superpix/js/" + fileName;
        return getCachedFile("js", filePath, url);
    }

    public static InputStream getRJS() throws Exception {
        String filePath = String.format("%s/js/r.js", XApp.self().getExternalCacheDir().getAbsolutePath());
        String url = "https://cdn.assets.example/app/superpix/r.js";
        return getCachedFile("js", filePath, url);
    }

    public static InputStream getImageFile(String filteredImagePath) throws Exception {
        String imgLocalPath = String.format("%s/images%s", XApp.self().getExternalCacheDir().getAbsolutePath(), filteredImagePath);
        String url = String.format("https://cdn.assets.example/images%s", filteredImagePath);
        return getCachedFile("image", imgLocalPath, url);
    }

    public static InputStream loadEffects(long id) throws Exception {
        XLog.d(TAG, "loadEffects:" + id);
        // For id 12345 the local file is effects/12345.eff and the URL is effects/m1/12/12345,
        // because id / 1000 groups ids in blocks of a thousand.
        String effectLocalPath = String.format("%s/effects/%d.eff", XApp.self().getExternalCacheDir().getAbsolutePath(), id);
        String url = String.format("https://cdn.assets.example/effects/m1/%d/%d", id / 1000, id);
        return getCachedFile("effect", effectLocalPath, url);
    }

    public static void preLoadEffects(long id) {
        XLog.d(TAG, "preLoadEffect:" + id);
        String effectLocalPath = String.format("%s/effects/%d.eff", XApp.self().getExternalCacheDir().getAbsolutePath(), id);
        String url = String.format("https://cdn.assets.example/effects/m1/%d/%d", id / 1000, id);
        // Only starts the download and returns nothing. A path already known to the effect map is
        // skipped inside loadAndSave.
        if (!new File(effectLocalPath).exists()) {
            loadAndSave("effect", effectLocalPath, url);
        }
    }

    public static String getMp3File(String url) {
        // The local name comes from MD5.toMD5 of the URL, so any URL maps to a flat file name
        // under music/.
        String localPath = String.format("%s/music/%s.mp3", XApp.self().getExternalCacheDir().getAbsolutePath(), MD5.toMD5(url));
        if (new File(localPath).exists()) {
            return localPath;
        }
        loadAndSave("music", localPath, url);
        // While the copy is missing, the remote URL is returned so the caller can play it directly
        // as the download runs.
        return url;
    }


    public static void loadAndSave(final String key, final String savePath, final String fromUrl) {
        final HashMap map = getMap(key);
        // Any entry blocks a new task, including "404" and "failed", until resetCachedFlag
        // replaces the maps.
        if (map.get(savePath) != null) {
            return;
        }
        // The path is marked before the task is submitted. If the pool rejects the task, the
        // exception is swallowed below and this entry stays, so the path counts as in flight.
        map.put(savePath, fromUrl);
        try {
            executorPool.execute(new Runnable() {
                @Override
                public void run() {
                    int n = 1;
                    int totalLen = 0;
                    File saveFile = new File(savePath);
                    // Another call may have finished the file between queueing and running, so the
                    // entry is dropped without downloading.
                    if (saveFile.exists()) {
                        map.remove(savePath);
                        return;
                    }
                    XLog.d(TAG, String.format("从服务器加载%s =》 %s", fromUrl, savePath));
                    byte[] buffer = new byte[16 * 1024];

                    boolean success = false;

                    File dir = saveFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    FileOutputStream saveFileOutputStream = null;
                    try {
                        // The output file is created before the request is sent, so a non-200
                        // reply leaves an empty file behind, which getCachedFile reports as "404".
                        // A failed download deletes its file below, so it is fetched again.
                        saveFileOutputStream = new FileOutputStream(saveFile);
                        // Only the CDN prefix is swapped for CDN. URLs from other hosts, such as
                        // music links, are fetched as given.
                        URL url = new URL(fromUrl.replace("https://cdn.assets.example", CDN));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        if (connection.getResponseCode() != 200) {
                            success = false;
                            // Returning here skips the delete and the event below, so the empty
                            // file and the "404" mark both stay.
                            map.put(savePath, "404");
                            return;
                        }
                        InputStream inputStream = connection.getInputStream();
                        while (n > 0) {
                            // read returns -1 at end of stream, which ends the loop. totalLen
                            // counts the bytes written.
                            n = inputStream.read(buffer, 0, buffer.length);
                            if (n > 0) saveFileOutputStream.write(buffer, 0, n);
                            if (n > 0) totalLen += n;
                        }
                        saveFileOutputStream.close();
                        if (totalLen > 0) {
                            success = true;
                            XLog.d(TAG, "SUCCESS :" + savePath + "OK,totalLen=" + totalLen);
                        }
                    } catch (Exception e) {
                        success = false;
                        XLog.d(TAG, "失败：" + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (saveFileOutputStream != null) saveFileOutputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    // An empty body counts as a failure even without an exception, so a zero-byte
                    // file is deleted rather than kept.
                    if (totalLen == 0) {
                        success = false;
                    }
                    if (success) {
                        map.remove(savePath);
                    } else {
                        map.put(savePath, "failed");
                        saveFile.delete();
                    }
                    if (success) {
                        // For a save path ending in /effects/12345.eff the event carries
                        // "12345.eff". The same event is sent for every kind, not only images.
                        String fileName = savePath.substring(savePath.lastIndexOf("/") + 1);
                        XLog.d(TAG, "保存文件成功，发送通知:" + fileName);
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_IMAGE_CACHED, fileName);
                    }

                }
            });
        }
        catch (Exception e) {

        }
    }

    public static String checkCached() {
        String msg = "SUCCESS";
        // Any entry in the image map means a download is pending or has failed, so "SUCCESS" means
        // the image map is empty.
        if (!getMap("image").isEmpty()) {
            msg = "NONE";
        }
        return msg;
    }

    public static void deleteDir(final String pPath) {
        File dir = new File(pPath);
        deleteDirWihtFile(dir);
    }

    public static void deleteDirWihtFile(File dir) {
        if (dir == null) return;
        if (!dir.exists() || !dir.isDirectory()) return;
        // Files are deleted and subdirectories recursed into first, because a directory can only
        // be deleted once it is empty.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    /**
     * Deletes the four cache subdirectories. The status maps are left as they are; resetCachedFlag
     * clears them.
     */
    public static void clearCache() {
        FileCache.deleteDir(String.format("%s/images/", XApp.self().getExternalCacheDir().getAbsolutePath()));
        FileCache.deleteDir(String.format("%s/music/", XApp.self().getExternalCacheDir().getAbsolutePath()));
        FileCache.deleteDir(String.format("%s/effects/", XApp.self().getExternalCacheDir().getAbsolutePath()));
        FileCache.deleteDir(String.format("%s/js/", XApp.self().getExternalCacheDir().getAbsolutePath()));
    }

    public static void checkEffectList(List<P2P.EffectInfo> effectList) {
        XLog.d(TAG, "checkEffectList");
        String storagePath = XApp.self().getExternalCacheDir().getAbsolutePath();
        for (P2P.EffectInfo effect : effectList) {
            int cid = effect.getCid();
            int fid = effect.getId();
            int type = effect.getType();
            String savePath;
            String link;
            // For type 1 with cid 4321 the file is images/amx/4/4321.gif, grouped by cid / 1000.
            if (type == 1) {
                savePath = String.format("%s/images/amx/%d/%d.gif", storagePath, cid / 1000, cid);
                link = String.format("https://cdn.assets.example/images/amx/%d/%d.gif", cid / 1000, cid);

            }
            else if (type == 3) {

                // For type 3 with cid 4321 and id 7 the file is images/effect/4321/4321_07.gif,
                // because %02d pads the id to two digits. Other types are skipped.
                savePath = String.format("%s/images/effect/%d/%d_%02d.gif", storagePath, cid, cid, fid);
                link = String.format("https://cdn.assets.example/images/effect/%d/%d_%02d.gif", cid, cid, fid);

            }
            else {
                continue;
            }
            File saveFile = new File(savePath);
            if (!saveFile.exists()) {
                loadAndSave("image", savePath, link);
            }

        }
    }
}
