/*
 * Builds an app-upgrade description from a response string. The inherited loadFromStr runs first
 * and is expected to fill obj_ret and code. When obj_ret exists, the constructor copies the
 * version fields out of it and derives force from the update type. When obj_ret is null nothing is
 * copied, the fields keep their defaults, and a debug log records the code.
 */
package com.evteza.libs.remoteapi.entity;

import com.evteza.libs.XLog;
import com.evteza.libs.remoteapi.XResponse;

import java.io.Serializable;

/**
 * App 升级版本信息
 */
public class VersionInfo extends XResponse implements Serializable {

    private static final long serialVersionUID = 1111000;

    public static final int V_TYPE_INVALID = 0;
    public static final int V_TYPE_NORMAL = 1;
    public static final int V_TYPE_GRAY = 2;

    public static final int UPDATE_TYPE_REMIND = 1;
    public static final int UPDATE_TYPE_FORCE = 2;
    public static final int UPDATE_TYPE_NOREMIND = 3;

    /**
     * Both type fields start at 0 (V_TYPE_INVALID) and keep that value when the response carries
     * no data object.
     */
    public int vtype = V_TYPE_INVALID;
    public int updatetype = V_TYPE_INVALID;

    public boolean force;
    public String channel;
    public String plat;
    public String downloadUrl;
    public String releaseNote;
    public String versionName;
    public int versionCode;

    public String md5;


    public VersionInfo(String str) {
        super();

        loadFromStr(this, str);
        if (obj_ret != null) {
            vtype = obj_ret.getIntValue("vtype");
            updatetype = obj_ret.getIntValue("updatetype");

            channel = obj_ret.getString("chnl");
            plat = obj_ret.getString("plat");
            versionCode = obj_ret.getIntValue("version");
            versionName = obj_ret.getString("name");
            downloadUrl = obj_ret.getString("url");
            releaseNote = obj_ret.getString("remarks");
            // force is true only when updatetype is 2. For example, updatetype 1 (remind) or 3 (no
            // remind) gives false.
            force = (updatetype == UPDATE_TYPE_FORCE);
        } else {
            // A code of -1 is logged with the raw string as "no cache"; any other code is logged
            // by itself.
            if (code == -1) {
                XLog.d("SelfUpdateInfo.class" + "-> no cache " + str);
            } else {
                XLog.d("SelfUpdateInfo.class" + "-> code:" + code);
            }
        }
    }
}
