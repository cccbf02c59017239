package com.evteza.lights.airkiss;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evteza.libs.Settings;
import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.DeviceUtils;
import com.evteza.lights.R;
import com.evteza.lights.fragment.BaseFragment;

/**
 * The Wi-Fi set-up screen of a light: sends the phone's network and the password typed here to a
 * light by AirKiss (AirkissSender) and shows the outcome. Leaving the screen cancels the sending.
 */
public class AirkissFragment extends BaseFragment implements UIEventListener, View.OnClickListener {
    private static final int[] RESULTS = {EventDispatcherEnum.AIRKISS_ERROR, EventDispatcherEnum.AIRKISS_TIMEOUT,
            EventDispatcherEnum.AIRKISS_SUCCESS, EventDispatcherEnum.AIRKISS_CANCEL};

    TextView tv_ssid, tv_result;
    EditText et_password;
    Button btn_start;
    String ssid = "";
    AirkissSender sender;

    public static AirkissFragment newInstance() {
        AirkissFragment fragment = new AirkissFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The network name, the password and the address of the light that answered, for the last
     * network a light accepted, or null before any.
     */
    public static String[] getLastAp() {
        Settings s = Settings.get();
        String light = s.getString(AirkissSender.LAST_AP, "light", "");
        if (light.isEmpty()) {
            return null;
        }
        return new String[]{s.getString(AirkissSender.LAST_AP, "ssid", ""),
                s.getString(AirkissSender.LAST_AP, "password", ""), light};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_airkiss, container, false);
        tv_ssid = rootView.findViewById(R.id.tv_ssid);
        et_password = rootView.findViewById(R.id.et_password);
        btn_start = rootView.findViewById(R.id.btn_start);
        tv_result = rootView.findViewById(R.id.tv_result);
        btn_start.setOnClickListener(this);
        // Held as long as the views, so the AIRKISS_CANCEL sent on onStop still reaches them.
        for (int id : RESULTS) {
            XApp.self().getEventController().addUIEventListener(id, this);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ssid = DeviceUtils.getAP();
        tv_ssid.setText(getString(R.string.net_state_conn_to) + ":" + ssid);
    }

    @Override
    public void onStop() {
        // Cleared here too: when the views go with the stop, AIRKISS_CANCEL finds no listener.
        if (sender != null) {
            sender.cancel();
            sender = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        for (int id : RESULTS) {
            XApp.self().getEventController().removeUIEventListener(id, this);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (sender != null) {
            sender.cancel();
            return;
        }
        tv_result.setText("");
        btn_start.setText(R.string.cancel);
        sender = new AirkissSender(ssid, et_password.getText().toString());
        sender.start();
    }

    @Override
    public void handleUIEvent(Message msg) {
        sender = null;
        btn_start.setText(R.string.airkiss_start);
        switch (msg.what) {
            case EventDispatcherEnum.AIRKISS_SUCCESS:
                tv_result.setText(getString(R.string.airkiss_success, msg.obj));
                break;
            case EventDispatcherEnum.AIRKISS_TIMEOUT:
                tv_result.setText(R.string.airkiss_timeout);
                break;
            case EventDispatcherEnum.AIRKISS_ERROR:
                tv_result.setText(R.string.airkiss_error);
                break;
            default:
                tv_result.setText(R.string.airkiss_cancelled);
        }
    }
}
