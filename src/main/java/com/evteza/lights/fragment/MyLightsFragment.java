/*
 * Shows a live list of lighting controllers found over Wi-Fi and Bluetooth LE, one card per
 * device. Device events from the app event controller and BLE callbacks pass through handle_*
 * methods. These keep deviceMap, keyed "WIFI:"+id or "BLE:"+id, in step with cards whose child
 * views are found by tags built from the same key. Listeners are added in onStart and removed in
 * onStop. The BLE callback is set in onResume and cleared in onStop. A loading panel stays up
 * until some device is shown, and comes back when the map empties.
 */
package com.evteza.lights.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.lights.R;
import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.beans.DeviceBean;
import com.evteza.libs.bluetooth.BleCallBack;
import com.evteza.libs.bluetooth.BleUtils;
import com.evteza.libs.bluetooth.MyBTDevice;
import com.evteza.lights.component.card.DeviceInfoCard;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.libs.utils.HandlerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLightsFragment extends BaseFragment implements UIEventListener, View.OnClickListener, BleCallBack {
    LinearLayout layMain;
    TextView tv_netState;

    Button btn_net_config;
    LinearLayout lay_loading;
    TextView tv_loading;

    View rootView = null;

    List<DeviceBean> deviceList;
    /**
     * Holds one DeviceBean per shown device. A Wi-Fi and a BLE sighting of the same id give two
     * entries, "WIFI:id" and "BLE:id", both counted by the isEmpty checks.
     */
    Map<String, DeviceBean> deviceMap;

    boolean local_loaded = false;

    String current_ap = "";
    String mNetState = "";

    String TAG = "DEVLIST";

    /**
     * The Bundle is empty, so no arguments are read back anywhere in this class.
     */
    public static MyLightsFragment newInstance() {
        MyLightsFragment fragment = new MyLightsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        XLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        deviceMap = new HashMap<>();
        deviceList = new ArrayList<>();
    }

    @Override
    public void onStart() {
        XLog.d(TAG, "onStart");
        super.onStart();

        // Registration here is paired one-to-one with removal in onStop, so a stop/start cycle
        // never leaves duplicate listeners.
        XApp.sendEvent(EventDispatcherEnum.SET_TITLE, getString(R.string.title_lights));
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_OFFLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_NETPOOR, this);

        XApp.sendEvent(EventDispatcherEnum.BLE_START_SCAN);
        current_ap = DeviceUtils.getAP();
        // onStart runs after onCreateView, so each time the fragment becomes visible again the
        // cards and maps are wiped and the list is rebuilt from fresh online events.
        layMain.removeAllViews();
        lay_loading.setVisibility(View.VISIBLE);
        deviceMap.clear();
        deviceList.clear();
    }

    @Override
    public void onResume() {
        XLog.d(TAG, "onResume");
        mNetState = getNetState();
        tv_netState.setText(mNetState);
        BleUtils.getInstance().setCallback(this);
        super.onResume();
    }

    /**
     * Looks up a stored display name under "DEVICENAME:"+id, defaulting to "". It returns null
     * when the stored name equals the id, ignoring case, so updateCard falls back to the bare id.
     */
    public String getDeviceName(String id) {
        String dname = Settings.get().getString("DEVICENAME:" + id, "");
        if (id.equalsIgnoreCase(dname)) {
            return null;
        }
        return dname;
    }

    /**
     * Turns the active network into a status string: none, mobile (MMS type only), "connected
     * to:SSID" for Wi-Fi, or the "check" text for an unreadable SSID or any other type.
     */
    public String getNetState() {
        ConnectivityManager connMgr = (ConnectivityManager) (getActivity().getApplicationContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null)
            return getString(R.string.net_state_none);
        int netType = networkInfo.getType();
        // a plain mobile connection is reported as no network
        if (!networkInfo.isConnected() || netType == ConnectivityManager.TYPE_MOBILE) {
            return getString(R.string.net_state_none);
        }
        if (netType == ConnectivityManager.TYPE_MOBILE_MMS) {
            return getString(R.string.net_state_mobile);
        }
        if (netType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) (getContext().getApplicationContext())
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            String nameString = "";
            if (wifiinfo == null) {
                nameString = "";
            } else {
                nameString = wifiinfo.getSSID();
            }
            // Android reports a known SSID wrapped in quotes, so "\"HomeNet\"" becomes HomeNet
            // before display.
            if (nameString.startsWith("\"") && nameString.endsWith("\"")) {
                nameString = nameString.substring(1, nameString.length() - 1);
            }
            if (nameString == null || nameString.length() <= 0) {
                return getString(R.string.net_state_check);
            }
            return getString(R.string.net_state_conn_to) + ":" + nameString;
        }
        return getString(R.string.net_state_check);
    }

    @Override
    public void onStop() {
        XLog.d(TAG, "onStop");
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_OFFLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_NETPOOR, this);
        // Clearing the callback stops BLE events from reaching a fragment whose views may no
        // longer be shown.
        BleUtils.getInstance().setCallback(null);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        XLog.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_mylights, container, false);
        layMain = (LinearLayout) rootView.findViewById(R.id.lay_main);
        tv_netState = (TextView) rootView.findViewById(R.id.tv_netstate);
        // The maps are cleared along with a fresh layout, so no entry can point at a card from an
        // old view tree.
        deviceMap.clear();
        deviceList.clear();
        btn_net_config = (Button) rootView.findViewById(R.id.btn_add);
        lay_loading = (LinearLayout) rootView.findViewById(R.id.lay_loading);
        tv_loading = (TextView) rootView.findViewById(R.id.tv_loading);
        btn_net_config.setOnClickListener(this);
        this.rootView = rootView;
        initData();

        return rootView;
    }

    public void showLoading() {
        lay_loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        lay_loading.setVisibility(View.GONE);
    }

    public void initData() {
        showLoading();
        local_loaded = false;
        // Asks for the already known local devices. Their answers arrive as DEVICE_ONLINE events,
        // and the first of these hides the loading panel.
        XApp.sendEvent(EventDispatcherEnum.REQ_LOCAL_DEVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Routes controller events by msg.what. ONLINE carries a DeviceBean, while OFFLINE and NETPOOR
     * carry only the device id string.
     */
    @Override
    public void handleUIEvent(Message msg) {
        DeviceBean dev;
        switch (msg.what) {
            case EventDispatcherEnum.DEVICE_ONLINE:
                dev = (DeviceBean) msg.obj;
                handle_online(dev);
                hideLoading();
                break;
            case EventDispatcherEnum.DEVICE_OFFLINE:
                handle_offline((String) msg.obj);
                break;
            case EventDispatcherEnum.DEVICE_NETPOOR:
                handle_poornet((String) msg.obj);
                break;
        }
    }

    /**
     * Refreshes an existing card. It needs views tagged "IMG:", "NAME:", "IP:", "CTL:" and
     * "ONLINE:" plus the key to be present, so it is only called after the card was added or
     * found.
     */
    public void updateCard(DeviceBean dev) {
        String key = "WIFI:" + dev.deviceId;
        if (dev.isBle) {
            key = "BLE:" + dev.deviceId;
        }

        ImageView iv_icon = (ImageView) rootView.findViewWithTag("IMG:" + key);
        if (dev.isBle) {
            if (dev.bleConn) {
                iv_icon.setImageResource(R.mipmap.icon_kzq_ble);
            } else {
                iv_icon.setImageResource(R.mipmap.icon_ble_no);
            }
        } else {
            iv_icon.setImageResource(R.mipmap.icon_kzq);
        }

        String dname = dev.name;
        // BLE cards take their name from Settings rather than from the bean, so a user-set name
        // survives new scans.
        if (dev.isBle) {
            dname = getDeviceName(dev.deviceId);
        }
        // Example: id "A1B2C3D4" with stored name "Lamp" shows "Lamp[C3D4]". A null or blank name
        // shows "A1B2C3D4". The suffix takes the id's last four characters, so it assumes an id at
        // least that long.
        if (!dev.deviceId.equalsIgnoreCase(dname)) {
            // 显示名称不是ID
            if (dname == null || dname.trim().length() == 0) {
                // 显示名称为空
                dname = dev.deviceId;
            } else {
                dname = dname + "[" + dev.deviceId.substring(dev.deviceId.length() - 4) + "]";
            }
        }
        TextView tv_name = (TextView) rootView.findViewWithTag("NAME:" + key);
        tv_name.setText(dname);

        TextView tv_ip = (TextView) rootView.findViewWithTag("IP:" + key);
        if (dev.isBle) {
            tv_ip.setText(dev.mac);
        } else {
            tv_ip.setText(dev.ip);
        }
        Button btn = (Button) rootView.findViewWithTag("CTL:" + key);
        // Turning the button back on and restoring its dark text reverses the greyed state set by
        // handle_poornet.
        btn.setEnabled(true);
        btn.setTextColor(Color.parseColor("#050123"));
        TextView tv_online = (TextView) rootView.findViewWithTag("ONLINE:" + key);
        tv_online.setText(dev.showTime);

        tv_name.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Keeps the first copied bean for a Wi-Fi id and overwrites only its network fields on each
     * report. The card is reused by its "ROOT_" tag, and a card hidden by handle_offline is made
     * visible again rather than added twice.
     */
    public void handle_online(DeviceBean dev) {
        DeviceBean devData;
        devData = deviceMap.get("WIFI:" + dev.deviceId);
        if (devData == null) {
            devData = DeviceBean.copy(dev);
            deviceMap.put("WIFI:" + dev.deviceId, devData);
        }

        devData.ip = dev.ip;
        devData.name = dev.name;
        devData.showTime = dev.showTime;
        devData.type = dev.type;
        devData.fwtag = dev.fwtag;
        devData.wifi = true;

        View v = rootView.findViewWithTag("ROOT_" + "WIFI:" + dev.deviceId);
        if (v == null) {
            layMain.addView(new DeviceInfoCard(getContext(), this, devData));
        } else if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }

        updateCard(devData);
        hideLoading();
    }

    /**
     * Marks the BLE link as dropped but keeps the entry and card, so updateCard swaps in the
     * not-connected icon.
     */
    public void handle_ble_disconnect(String deviceId) {
        String key = "BLE:" + deviceId;
        DeviceBean devData = deviceMap.get(key);
        if (devData == null) {
            return;
        }
        devData.bleConn = false;
        View v = rootView.findViewWithTag("ROOT_" + key);
        if (v == null) {
            return;
        }
        updateCard(devData);
    }
    /**
     * Merges a BLE report into the stored bean, stamping showTime with the current local time from
     * df. It then adds or re-shows the card under the "BLE:" key.
     */
    public void handle_ble_online(DeviceBean dev) {
        DeviceBean devData;
        String key = "BLE:" + dev.deviceId;
        devData = deviceMap.get(key);
        if (devData == null) {
            devData = DeviceBean.copy(dev);
            deviceMap.put(key, devData);
        }

        devData.isBle = true;
        devData.lastOnline = dev.lastOnline;
        devData.showTime = df.format(new Date());
        devData.bleConn = dev.bleConn;
        devData.ble = dev.ble;
        devData.mac = dev.mac;
        devData.tag = dev.tag;
        devData.fact = dev.fact;
        devData.type = dev.type;
        devData.fw = dev.fw;
        devData.name = dev.name;

        View v = rootView.findViewWithTag("ROOT_" + key);
        if (v == null) {
            layMain.addView(new DeviceInfoCard(getContext(), this, dev));
        } else if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }

        updateCard(devData);
        hideLoading();
    }

    /**
     * Gives 24-hour times such as 14:05:09 for the BLE "last seen" text.
     */
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

    /**
     * Only Wi-Fi entries are affected. The button is greyed to #D0D0D0 and disabled until the next
     * online report runs updateCard.
     */
    public void handle_poornet(String deviceId) {
        DeviceBean devData;
        String key = "WIFI:" + deviceId;
        devData = deviceMap.get(key);
        if (devData == null) {
            return;
        }
        if (devData.isBle) {
            return;
        }
        Button btn = (Button) rootView.findViewWithTag("CTL:" + key);
        XLog.d("NET POOR:" + key);
        if (btn != null) {
            btn.setEnabled(false);
            btn.setTextColor(Color.parseColor("#D0D0D0"));
        }
    }

    /**
     * Removes the entry so a later online report starts from a fresh copy. The card is hidden
     * rather than removed so handle_online can re-show it by tag.
     */
    public void handle_offline(String deviceId) {
        DeviceBean devData;
        String key = "WIFI:" + deviceId;
        devData = deviceMap.get(key);
        if (devData == null) {
            return;
        }
        XLog.d("OFFLINE:" + key);
        deviceMap.remove(key);
        rootView.findViewWithTag("ROOT_" + key).setVisibility(View.GONE);
        if (deviceMap.isEmpty()) {
            showLoading();
        }
    }

    /**
     * The BLE fields are cleared on the bean before the entry leaves the map. The card is hidden,
     * and loading returns when no Wi-Fi or BLE device remains.
     */
    public void handle_ble_offline(String deviceId) {
        DeviceBean devData;
        String key = "BLE:" + deviceId;
        devData = deviceMap.get(key);
        if (devData == null) {
            return;
        }
        devData.isBle = false;
        devData.ble = null;
        XLog.d("OFFLINE:" + deviceId);
        deviceMap.remove(key);
        rootView.findViewWithTag("ROOT_" + key).setVisibility(View.GONE);
        if (deviceMap.isEmpty()) {
            showLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // The add button is handled first because the card-tag parsing below expects a tag.
        if (v.getId() == R.id.btn_add) {
            // 添加设备
            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
            return;
        }

        String tag = (String) v.getTag();
        if (tag == null) {
            return;
        }

        if (v.getId() == R.id.iv_icon) {
            // Icon tags look like "IMG:BLE:xyz", so dropping the four-character prefix leaves the
            // map key "BLE:xyz". Only a connected BLE device reacts, by sending a disconnect
            // request.
            String key = tag.substring(4);
            DeviceBean devData = deviceMap.get(key);
            if (devData == null) {
                return;
            }
            if(devData.isBle && devData.bleConn) {
                XApp.sendEvent(EventDispatcherEnum.BLE_DISCONN, devData.deviceId);
            }
            return;
        }

        // For a tag like "CTL:WIFI:abc", the prefix is "CTL" and the key is "WIFI:abc".
        String tagPrefix = tag.substring(0, 3);
        String key = tag.substring(4);
        DeviceBean devData = deviceMap.get(key);
        if (devData == null) {
            return;
        }

        switch (tagPrefix) {
            case "CTL":
                XApp.sendEvent(11062, devData);
                break;
        }
    }

    @Override
    public void ble_online(MyBTDevice dev) {
        DeviceBean db = dev.db;
        XLog.d(TAG, "ble_online=" + db.deviceId);
        // Posting to the main handler moves the card work onto the main thread, which Android
        // requires for any view change.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handle_ble_online(db);
            }
        });
    }

    @Override
    public void ble_connect(DeviceBean db) {

    }

    @Override
    public void ble_disConnect(final String deviceId) {
        // A BLE disconnect is handled the same as going offline, so the card is hidden rather than
        // shown as disconnected.
        ble_offline(deviceId);
    }

    @Override
    public void ble_recv(byte[] bytes) {

    }

    @Override
    public void ble_offline(final String devId) {
        XLog.d(TAG, "ble_offline_" + devId);
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handle_ble_offline(devId);
            }
        });
    }

    /**
     * Always returns an empty string.
     */
    public String getStatusName(DeviceBean dev) {
        String name = "";
        return name;
    }
}
