/*
 * Main screen: it hosts a web view that loads a start page bundled in the app's assets, and
 * supplies the dialogs and Bluetooth name and factory filters that BaseControlWebView calls for.
 * onCreate sets the layout, then calls init with that layout's web view id, and registers this
 * activity as the BleFilter. Dialog button presses either go back to the base class through
 * onDialogClick or open the update download URL with an ACTION_VIEW intent.
 */
package com.evteza.lights.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.activity.BaseControlWebView;
import com.evteza.libs.bluetooth.BleFilter;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.lights.R;
import com.evteza.lights.component.CommonDialog;

public class MainActivity extends BaseControlWebView implements BleFilter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init("SmartPixels", R.id.my_wv, "file:///android_asset/HTML/V4/start.html", false);
        setLoadingGifId(R.mipmap.loading);
        setBleFilter(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void showCommonDialog(final int ReqId) {
        final CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();

        info.title = XApp.getResString(R.string.title_function);
        // tip stays 0 for any ReqId other than the three handled cases, so content is whatever
        // XApp.getResString returns for 0.
        int tip = 0;
        switch (ReqId) {
            case REQ_PERMISSION_MANU:
                tip = R.string.permiss_manu;
                break;

            case REQ_OPEN_LOCATION:
                tip = R.string.open_location;
                break;
            case REQ_OPEN_BT:
                tip = R.string.open_bt;
                break;
        }
        info.content = XApp.getResString(tip);
        info.positive = XApp.getResString(R.string.confirm);
        info.negative = XApp.getResString(R.string.cancel);
        info.listener = new CommonDialog.OnCommonDialogListener() {

            @Override
            public void onPositiveClick() {
                XLog.d("PERMISSION", info.content + "-"  + "1");
                // Positive passes 1 and negative passes -1, each with the original ReqId, so the
                // base class decides what follows.
                onDialogClick(ReqId, 1);

            }

            @Override
            public void onNegativeClick() {
                onDialogClick(ReqId, -1);
            }

        };
        new CommonDialog(this, info).show();

    }

    @Override
    public void showVersionDialog(final VersionInfo version) {
        final CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
        info.title = XApp.getResString(R.string.new_version);
        info.content = XApp.getResString(R.string.version_update);
        info.positive = XApp.getResString(R.string.update_now);
        info.negative = XApp.getResString(R.string.update_later);
        info.listener = new CommonDialog.OnCommonDialogListener() {
            @Override
            public void onPositiveClick() {
                String lang = Settings.get().getLang();
                if (lang.isEmpty()) {
                    lang = getResources().getConfiguration().locale.getLanguage();
                }
                Uri uri = Uri.parse(version.downloadUrl);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // If some activity can handle the URL, a chooser with an empty title lets the user
                // pick one. Otherwise the intent is started directly and ActivityNotFoundException
                // is caught.
                ComponentName cn = intent.resolveActivity(getPackageManager());
                if (cn != null) {         //其系统自带组件响应
                    startActivity(Intent.createChooser(intent, ""));    //显示其他浏览器
                } else {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app opens the download URL: the dialog just closes.
                    }
                }
            }

            @Override
            public void onNegativeClick() {
            }
        };

        new CommonDialog(this, info).show();

    }

    @Override
    public boolean bleCheckName(String name) {
        XLog.d("bleCheckName" + name);
        // The length test uses the trimmed name, but the prefix test does not. So " DN1234" passes
        // the length check yet fails the prefix check, "dn-lamp1" is accepted, and "XL12" is
        // rejected as too short.
        if (name == null || name.trim().length() < 6)
            return false;
        return name.toUpperCase().startsWith("DN") || name.toUpperCase().startsWith("XL");
    }

    @Override
    public boolean bleCheckFactory(int fid) {
        XLog.d("bleCheckFactory" + fid);
        // Every factory id is accepted.
        return true;
    }

}
