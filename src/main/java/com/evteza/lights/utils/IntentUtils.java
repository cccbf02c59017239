package com.evteza.lights.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evteza.libs.utils.DeviceUtils;
import com.evteza.lights.activity.PopupActivity;
import com.evteza.lights.component.dialog.XinDialog;

public class IntentUtils {

    public IntentUtils() {
    }

    /**
     * The SSID of the Wi-Fi network the phone is connected to.
     */
    public String getSSID() {
        return DeviceUtils.getAP();
    }

    /**
     * Opens PopupActivity with the dialog described by info; a context that is not an Activity
     * starts it in a new task.
     */
    public static void forward2PopupActivity(Context ctx, XinDialog.DialogInfo info) {
        Intent intent = new Intent(ctx, PopupActivity.class);
        intent.putExtra(PopupActivity.POP_DATA, info);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
