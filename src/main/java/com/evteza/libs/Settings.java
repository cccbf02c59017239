/*
 * Keeps every setting as a string in an in-memory ConcurrentHashMap that is filled from a
 * SettingTable once, when the single instance is built, and writes each change to both the map and
 * the table. Keys are formed as group + "_" + key, so the forms without a group use an empty group
 * and produce keys such as "_login_token". Typed getters read the stored string, or the default's
 * String.valueOf form, and parse it. Named accessors wrap fixed keys. After construction, reads
 * come only from the map.
 */
package com.evteza.libs;

import com.evteza.libs.db.table.SettingTable;

import java.util.concurrent.ConcurrentHashMap;

public class Settings {
    /**
     * Assigned once, inside the synchronized get.
     */
    private static volatile Settings _instance;
    private ConcurrentHashMap<String, String> mData;
    /**
     * The map and the table must exist before init runs, because init loads the table's rows into
     * this map; XApp.self() must already be usable here.
     */
    private Settings() {
        mData = new ConcurrentHashMap<String, String>();
        setting = new SettingTable(XApp.self());
        init();
    }

    private SettingTable setting;

    /**
     * Synchronized so that concurrent first calls build one instance, and with it one full load of
     * the table.
     */
    public static synchronized Settings get() {
        if (_instance == null) {
            _instance = new Settings();
        }
        return _instance;
    }

    public void init() {
        // The only path by which stored rows reach the cache; calling init again hands the same
        // map to the table once more.
        setting.getAll(mData);
    }

    public boolean getBoolean(String g, String k, boolean d) {
        // parseBoolean gives true only for "true" in any letter case; any other stored text reads
        // as false.
        return Boolean.parseBoolean(get(g + "_" + k, d));
    }
    public boolean getBoolean(String k, boolean d) {
        return getBoolean("", k, d);
    }

    public float getFloat(String g, String k, float d) {
        // Float.valueOf throws NumberFormatException if the stored text is not a number; the
        // default is passed as its String.valueOf form and parsed back.
        return Float.valueOf(get(g + "_" + k, d));
    }
    public float getFloat(String k, float d) { return getFloat("", k, d); }

    public int getInt(String g, String k, int d) {
        // With no stored entry the default round-trips as text: getInt("report_interval", 3600)
        // looks up "_report_interval", finds nothing and parses "3600".
        return Integer.valueOf(get(g + "_" + k, d));
    }
    public int getInt(String k, int d) {
        return getInt("", k, d);
    }

    public byte getByte(String g, String k, byte d) {
        return Byte.valueOf(get(g + "_" + k, d));
    }
    public byte getByte(String k, byte d) { return getByte("", k, d); }

    public long getLong(String g, String k, long d) {
        return Long.valueOf(get(g + "_" + k, d));
    }
    public long getLong(String k, long d) {
        return getLong("", k, d);
    }

    public String getString(String g, String k, String d) {
        return get(g + "_" + k, d);
    }
    public String getString(String k, String d) {
        return getString("", k, d);
    }

    /**
     * The key arrives already combined with its group. A missing key yields String.valueOf(d), so
     * a null default comes back as the text "null".
     */
    public String get(String k, Object d) {
        String r;
        if (mData.containsKey(k)){
            r = mData.get(k);
        } else {
            r = String.valueOf(d);
        }
        return r;
    }

    /**
     * The map is updated first, so later reads see the new value whatever the table does. The
     * result is true only when update reports false and add then succeeds; a successful update
     * returns false.
     */
    public boolean set(String g, String k, Object v) {
        mData.put(g + "_" + k, String.valueOf(v));
        boolean r = false;
        if (! setting.update(g, k, String.valueOf(v))) {
            r = setting.add(g, k, String.valueOf(v));
        }
        return r;
    }

    public boolean set(String k, Object v) {
        return set("", k, v);
    }

    public String getChannelId(){
        return getString("channel_id", "NA");
    }

    public void setChannelId(String channelId) {
        set("channel_id", channelId);
    }

    public int getSTReportInterval() {
        return getInt("report_interval", 3600);
    }

    public String getToken() {
        return getString("login_token", "");
    }
    public void setToken(String token) { set("login_token",token); }

    /**
     * Stored under "_jid" because KEY_ID goes through the empty group; the default is 0.
     */
    public long getId() {
        return getLong(KEY_ID, 0);
    }
    public void setId(long id) { set(KEY_ID,id);}

    public void setFreshToken(String token) { set("fresh_token", token);}

    public String getFreshToken() { return getString("fresh_token", ""); }

    public void setValidTime(long time){ set("valid_time", time); }

    public long getValidTime() {
        return getLong("valid_time", 0);
    }

    public String getClientIP() { return getString(KEY_CLIENT_IP, ""); }
    public void setClientIP(String ip) { set(KEY_CLIENT_IP,ip); }

    public  String getPict(){
        return getString(Settings.KEY_PICT, "");
    }

    public  void setPict(String pict){
        set(Settings.KEY_PICT, pict);
    }

    public void setLang(String lang) {
        set("key_lang", lang);
    }
    public String getLang() {
        return getString("key_lang", "");
    }

    // 存储成String: 次数_时间
    public void setCheckIDCount(int count) {
        set("icount", String.valueOf(count)+"_"+System.currentTimeMillis());
    }

    /**
     * Reads the "count_time" string written by setCheckIDCount and returns 0 when there is no "_",
     * when it is the first character, or when nothing follows it.
     */
    public int getCheckIDCount() {
        String value = getString("icount", "");
        int i = value.indexOf("_");
        int count = 0;
        if (i > 0 && value.length() > (i+1)) {
            count = Integer.valueOf(value.substring(0, i));
            long time = Long.valueOf(value.substring(i+1));
            // 60*1000*15 is 900000 ms, i.e. 15 minutes: a value "3_1000" read at time 901000
            // differs by 900000, so the count resets to 0.
            if (System.currentTimeMillis() - time >= (60*1000*15 )) {
                count = 0;
            }
        }
        return count;
    }

    // 配置项
    public final static String KEY_ID="jid";
    public final static String KEY_CLIENT_IP="ip";
    public final static String KEY_SESSION_KEY="session";
    public final static String KEY_CURRENT_QUA="key_current_qua";
    public final static String KEY_HISTORY_QUA="key_history_qua";
    public final static String KEY_PICT="key_user_pict";
    public final static String KEY_CURRENT_VERSION_CODE="c_version";
    public final static String KEY_HISTORY_VERSION_CODE="h_version";

}
