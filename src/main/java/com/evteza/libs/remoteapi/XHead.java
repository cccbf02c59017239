/*
 * Holds the header shared by all requests. A lazily built singleton reads the device id, platform,
 * version code, session token and user id once, at construction, and fixes them in a JSON object.
 * getXHead returns that object for each outgoing request. upDataXHead drops the singleton and
 * builds it again, so a token or id changed in settings is picked up. All three static entry
 * points synchronize on the class, so a rebuild cannot interleave with a read.
 */
package com.evteza.libs.remoteapi;

import android.text.TextUtils;

import com.evteza.libs.Global;
import com.evteza.libs.Settings;
import com.evteza.libs.XLog;

import org.json.JSONObject;

public final class XHead {

    public String phoneGuid;
    public int versionCode;
    public String platform;
    public String sessionKey;
    public long uid;
    /**
     * Written from a response header's validtime just before the header is rebuilt; it is not put
     * into the header JSON.
     */
    public static volatile long validtime;   //令牌有效期
    private volatile JSONObject headJson = null;

    public static synchronized XHead getInstance() {
        if (instance == null) {
            instance = new XHead();
        }
        return instance;
    }

    public static synchronized JSONObject getXHead() {
        XHead xhead = XHead.getInstance();
        return xhead.headJson;
    }

    public static synchronized void upDataXHead() {
        instance = null;
        getXHead();
    }

    private static XHead instance = null;

    private XHead() {
        phoneGuid = Global.loadDeviceID();
        platform = Global.getDevicePlatform();
        versionCode = Global.getAppVersionCode();
        sessionKey = Settings.get().getToken();
        uid = Settings.get().getId();

        JSONObject xHead = new JSONObject();
        try {
            // Empty strings and a zero version code are left out of the header rather than sent
            // blank, while app and uid are written every time.
            if (!TextUtils.isEmpty(phoneGuid))
                xHead.put("guid", phoneGuid);
            if (versionCode != 0)
                xHead.put("versioncode", versionCode);
            if (!TextUtils.isEmpty(platform))
                xHead.put("platform", platform);
            if (!TextUtils.isEmpty(sessionKey))
                xHead.put("sessionkey", sessionKey);
            xHead.put("app", Global.getAppName());
            xHead.put("uid", uid);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        XLog.d("XHead sessionKey " + sessionKey);
        headJson = xHead;
    }
}
