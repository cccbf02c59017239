package com.evteza.lights.airkiss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evteza.lights.R;

/**
 * The Wi-Fi set-up screen of a light. Sending the network to a light is the light's own protocol,
 * which this version does not carry, so the screen only shows a notice.
 */
public class AirkissFragment extends Fragment {

    public static AirkissFragment newInstance() {
        AirkissFragment fragment = new AirkissFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The access point last sent to a light (at least three entries), or null when none was sent,
     * as always here.
     */
    public static String[] getLastAp() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_airkiss, container, false);
    }
}
