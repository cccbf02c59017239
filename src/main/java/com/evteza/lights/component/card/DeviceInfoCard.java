package com.evteza.lights.component.card;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.evteza.libs.beans.DeviceBean;
import com.evteza.lights.R;

/**
 * One device in the device list. The card and its views are tagged with the device key
 * ("WIFI:<id>" or "BLE:<id>") so the list finds them by tag: "ROOT_", "IMG:", "NAME:", "IP:",
 * "CTL:" and "ONLINE:". A click on the icon or the control button goes to listener.
 */
public class DeviceInfoCard extends RelativeLayout {

    public DeviceInfoCard(Context context, View.OnClickListener listener, DeviceBean bean) {
        super(context);
        inflate(getContext(), R.layout.card_device_info, this);
        String key = (bean.isBle ? "BLE:" : "WIFI:") + bean.deviceId;
        View icon = findViewById(R.id.iv_icon);
        View ctl = findViewById(R.id.btn_ctl);
        setTag("ROOT_" + key);
        icon.setTag("IMG:" + key);
        findViewById(R.id.tv_name).setTag("NAME:" + key);
        findViewById(R.id.tv_ip).setTag("IP:" + key);
        ctl.setTag("CTL:" + key);
        findViewById(R.id.tv_online).setTag("ONLINE:" + key);
        icon.setOnClickListener(listener);
        ctl.setOnClickListener(listener);
    }
}
