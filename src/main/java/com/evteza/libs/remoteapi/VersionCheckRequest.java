/*
 * Builds the version-check request: it takes a fresh request id and the tools.version command,
 * then fills the payload with the platform, the app name, a fixed channel, the version code, a
 * zero uid, the device build fields and a language.
 */
package com.evteza.libs.remoteapi;

import android.os.Build;

import com.evteza.libs.Global;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.utils.CommonUtil;

public class VersionCheckRequest extends XRequest {
    public static final String CMD = "tools.version";

    public VersionCheckRequest() {
        super();
        requestID = CommonUtil.getUniqueId();
        cmd = CMD;
        putString("plat", "ANDROID");
        putString("app", Global.getAppName());
        putString("chnl", "0000");
        putInteger("version", Global.getAppVersionCode());
        putInteger("uid", 0);

        putString("manu", Build.MANUFACTURER);
        putString("brand", Build.BRAND);
        putString("model", Build.MODEL);
        putString("release", Build.VERSION.RELEASE);

        // 用户语言
        String lang = Settings.get().getLang();
        // A language stored in settings wins; when it is empty, the language of the app's current
        // resource locale is sent instead.
        if (lang.isEmpty())
            lang = XApp.self().getResources().getConfiguration().locale.getLanguage();
        putString("lang", lang);
    }
}
