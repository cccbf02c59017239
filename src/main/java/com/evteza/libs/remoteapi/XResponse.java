/*
 * Parses server replies into a result object and stores raw replies as JSON files. loadFromJSON
 * does the core work: it fills code, cmd and the s_ret, i_ret, o_ret and message fields from a
 * fastjson object. When a header is present, it also pushes the area code, client IP and token
 * validity into global state and rebuilds XHead. The loadFromStr and loadFromJSON overloads wrap
 * it and use code 111 for null or unparseable input. The cache helpers read and write files under
 * either a shared cache directory or a per-user one, and loadList turns a JSON array into typed
 * XItem instances.
 */
package com.evteza.libs.remoteapi;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.libs.Global;
import com.evteza.libs.Settings;
import com.evteza.libs.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class XResponse {
    public int reqNo = 0;
    public String cmd;
    public XHead head;

    public JSONObject baseJson = null;

    /**
     * -1 marks a response that has not been parsed yet; the four-argument loadList relies on this
     * to decide whether to parse first.
     */
    public int code = -1;
    public String str_ret;
    public int i_ret = 0;
    public String str_obj;
    public JSONObject obj_ret;
    public String message;


    public int local_id;
    public String local_ext;

    public static void loadFromJSON(XResponse resp, JSONObject json) {
        if (resp == null)
            return;
        if (json == null) {
            // 111 is the code every loader here uses for null input or input that will not parse.
            resp.code = 111;
            return;
        }
        resp.baseJson = json;
        try {
            resp.code = json.getIntValue("code");
            // A zero transport code with a non-zero bizcode takes the bizcode, so callers only
            // need to test code; e.g. code 0 with bizcode 3001 gives code 3001.
            if(resp.code==0&&json.getIntValue("bizcode")!=0){
                resp.code=json.getIntValue("bizcode");
            }
            resp.cmd = json.getString("cmd");

                JSONObject head = json.getJSONObject("header");
                if (head != null) {
                    // The cast to short keeps the low 16 bits, and a zero area code leaves the
                    // global one untouched.
                    short areacode = (short) head.getIntValue("areacode");
                    if (areacode != 0)
                        Global.setAreacode(areacode);
                    String nip = head.getString("ip");
                    if (!TextUtils.isEmpty(nip))
                        Settings.get().setClientIP(nip);
                    // validtime is overwritten even when the header lacks it (giving 0), and XHead
                    // is rebuilt so the next request carries the token currently in settings.
                    XHead.validtime = head.getLongValue("validtime");
                    XHead.upDataXHead();
                }

            resp.str_ret = json.getString("s_ret");
            resp.i_ret = json.getIntValue("i_ret");
            resp.str_obj = json.getString("o_ret");
            resp.message = json.getString("message");
            // Only code 3001 gets a fallback text; other errors with no message keep an empty or
            // null message.
            if (TextUtils.isEmpty(resp.message)){
                if(resp.code==3001){
                    resp.message="服务器异常，稍后再试";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A separate try, so a non-object o_ret leaves obj_ret null without undoing the fields
        // parsed above; str_obj still holds its text.
        try {
            resp.obj_ret = json.getJSONObject("o_ret");
        } catch (Throwable e) {
            // o_ret 不是对象时忽略
        }
    }

    /**
     * Writes the whole raw reply, not just o_ret, into the shared cache directory, which
     * clearAllCacheForUser does not remove; saveToCache below does the same under the per-user
     * directory.
     */
    public void saveCacheAllUser(String suffix) {
        if (baseJson == null || suffix == null) {
            return;
        }
        final String text = baseJson.toJSONString();
        String cacheFilePath = FileUtil.getCacheDir() + File.separator + suffix;

        FileUtil.write(cacheFilePath, text);
    }

    public void saveToCache(String suffix) {
        if (baseJson == null || suffix == null) {
            return;
        }
        final String text = baseJson.toJSONString();
        String cacheFilePath = FileUtil.getUserCacheDir() + File.separator + suffix;

        FileUtil.write(cacheFilePath, text);
    }

    /**
     * Deletes the whole per-user directory, and with it every file saveToCache wrote; the shared
     * directory is untouched.
     */
    public static void clearAllCacheForUser() {
        String path = FileUtil.getUserCacheDir();
        FileUtil.deleteDir(new File(path));
    }

    /**
     * Removes a file from the shared cache directory only; files in the per-user directory are not
     * touched here.
     */
    public static void clearCache(String cacheName) {
        if (cacheName == null) {
            return;
        }
        String cacheFilePath = FileUtil.getCacheDir() + File.separator + cacheName;
        FileUtil.deleteCacheByPath(cacheFilePath);
    }

    public static JSONObject loadCacheAllUser(String cacheName) {
        if (cacheName == null) {
            return null;
        }
        String cacheFilePath = FileUtil.getCacheDir() + File.separator + cacheName;

        // A missing or empty file gives null; text that is not valid JSON makes fastjson throw to
        // the caller.
        String text = FileUtil.read(cacheFilePath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return JSONObject.parseObject(text);
    }

    public static JSONObject loadFromCache(String cacheName) {
        if (cacheName == null) {
            return null;
        }
        String cacheFilePath = FileUtil.getUserCacheDir() + File.separator + cacheName;

        String text = FileUtil.read(cacheFilePath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return JSONObject.parseObject(text);
    }

    public static long getCacheTimeAllUser(String cacheName) {
        if (cacheName == null) {
            return 0;
        }
        String cacheFilePath = FileUtil.getCacheDir() + File.separator + cacheName;

        File file = new File(cacheFilePath);
        // File.lastModified returns 0 when the file does not exist, so 0 means there is no cache
        // either way.
        return file.lastModified();
    }

    public static long getCacheTime(String cacheName) {
        if (cacheName == null) {
            return 0;
        }
        String cacheFilePath = FileUtil.getUserCacheDir() + File.separator + cacheName;

        File file = new File(cacheFilePath);
        return file.lastModified();
    }

    public static XResponse loadFromJSON(JSONObject json) {
        // Never returns null; a null input comes back as a response with code 111.
        XResponse resp = new XResponse();
        if (json == null) {
            resp.code = 111;
            return resp;
        }
        loadFromJSON(resp, json);
        return resp;
    }

    public static XResponse loadFromStr(String jSonstr) {
        // Null text returns null rather than a response, unlike the JSONObject overload.
        if (jSonstr == null)
            return null;
        XResponse resp = new XResponse();
        JSONObject json = null;
        try {
            // An empty string parses to null and comes back with code 111; malformed text throws
            // and also ends with code 111.
            json = JSONObject.parseObject(jSonstr);
            resp = loadFromJSON(json);
        } catch (Throwable e) {
            e.printStackTrace();
            resp.code = 111;
        }
        return resp;
    }

    public static XResponse loadFromStr(XResponse resp, String jSonstr) {
        // Fills the caller's object in place and returns it, or returns null when either argument
        // is null.
        if (jSonstr == null || resp == null)
            return null;
        JSONObject json = null;
        try {
            json = JSONObject.parseObject(jSonstr);
            loadFromJSON(resp, json);
        } catch (Throwable e) {
            e.printStackTrace();
            resp.code = 111;
        }
        return resp;
    }

    public static <T extends XItem> ArrayList<T> loadList(JSONArray objList, Class<T> itemClazz) {
        ArrayList<T> itemList = new ArrayList<T>();
        if (objList != null) {
            int num = objList.size();
            for (int i = 0; i < num; i++) {
                T item = null;
                try {
                    // Each element needs a fresh instance, so the item class must have an
                    // accessible no-argument constructor; when instantiation fails, that element
                    // is skipped and the list comes out shorter.
                    item = itemClazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (item != null && item instanceof XItem) {
                    item.loadData(objList.getJSONObject(i));
                    itemList.add(item);
                }
            }
        }
        // Never null; a null array gives an empty list.
        return itemList;
    }

    // load from json first
    public static <T extends XItem> ArrayList<T> loadList(JSONObject json, XResponse resp,
                                                          Class<T> itemClazz) {
        return loadList(json, resp, "o_ret", itemClazz);
    }

    public static <T extends XItem> ArrayList<T> loadList(JSONObject json, XResponse resp, String fieldName,
                                                          Class<T> itemClazz) {
        // Unlike the array overload, this returns null on bad arguments or a non-zero code, so
        // callers must tell null (an error) apart from an empty list (no items).
        if (json == null || fieldName == null || itemClazz == null)
            return null;
        if (resp != null) {
            // An unparsed response (code -1) is first parsed from the same json, while one already
            // parsed is taken as is; a null resp skips the code check entirely.
            if (resp.code == -1)
                XResponse.loadFromJSON(resp, json);
            if (resp.code != 0)
                return null;
        }
        JSONArray objList = json.getJSONArray(fieldName);
        return loadList(objList, itemClazz);
    }
}
