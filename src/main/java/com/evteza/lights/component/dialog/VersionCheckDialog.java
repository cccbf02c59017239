/*
 * Shows an agreement layout as the content of an Activity, starts a version request when built,
 * and closes that Activity on any of its three buttons; refusing also stores a first-run flag and
 * opens the guide screen. It replaces the base dialog's click handling, so the base's listener
 * callbacks and delayed popup events do not fire here.
 */
package com.evteza.lights.component.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;

import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.remoteapi.engine.VersionCheckEngine;
import com.evteza.lights.R;
import com.evteza.lights.activity.GuideActivity;

public class VersionCheckDialog extends XinDialog implements UIEventListener {
    Context mContext;

    public VersionCheckDialog(Context context, DialogInfo info) {
        super(context, R.layout.dialog_agreement, info);
        mContext = context;
        initialView(info);
    }

    private void initialView(DialogInfo info) {
        // 关闭
        findViewById(R.id.img_close).setOnClickListener(this);
        // 同意
        findViewById(R.id.btn_agree).setOnClickListener(this);
        // 拒绝
        findViewById(R.id.btn_refuse).setOnClickListener(this);
        // Issued from the constructor, so each new instance requests the version once.
        VersionCheckEngine.getInstance().getVersion(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                // 关闭
                ((Activity)getContext()).finish();
                break;
            case R.id.btn_agree:
                // 同意并继续
               ((Activity)getContext()).finish();
                break;
            // Refuse carries on after finish(), since finish only schedules the close; the flag is
            // then saved and GuideActivity started from the stored context.
            case R.id.btn_refuse:
                //拒绝
                ((Activity)getContext()).finish();
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("GuideActivity", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("runFirst", true);
                editor.apply();
                Intent intent = new Intent(mContext, GuideActivity.class);
                mContext.startActivity(intent);
                break;
        }
    }

    @Override
    public void handleUIEvent(Message msg) {

    }
}
