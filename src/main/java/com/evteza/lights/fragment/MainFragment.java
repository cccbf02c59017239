/*
 * Home-screen fragment that inflates the home list layout and reacts to app-wide error events.
 * Listeners for four event ids are registered in onCreate and removed in onDestroy, so they stay
 * active while the fragment has no view, for example while it sits in the back stack.
 * handleUIEvent acts only on system and network errors: both stop any refresh spinner, and a
 * network error also shows a toast. The other two registered events reach handleUIEvent but match
 * no case.
 */
package com.evteza.lights.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evteza.lights.R;
import com.evteza.libs.XApp;
import com.evteza.libs.event.EventDispatcherEnum;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.ToastUtil;

public class MainFragment extends BaseFragment implements UIEventListener {
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The system recreates fragments through a public no-argument constructor. newInstance
     * attaches an empty arguments bundle.
     */
    public MainFragment() {
        // Required empty public constructor
    }

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_NETWORK_ERROR, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_DISCOVERY_GET_SUCCEED, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_ACTIVITIES_GET_FAILED, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ListView listView = (ListView) view.findViewById(R.id.lv_home);

        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops any refresh animation when paused, so it is not still running when the fragment
        // comes back.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_NETWORK_ERROR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_DISCOVERY_GET_SUCCEED, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_ACTIVITIES_GET_FAILED, this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.UI_EVENT_SYSTEM_ERROR:
                stopRefreshing();
                break;
            case EventDispatcherEnum.UI_EVENT_NETWORK_ERROR:
                stopRefreshing();
                ToastUtil.toastMsg(R.string.get_content_fail_tips);
                break;
        }
    }

    private void stopRefreshing() {
        // Does nothing when the layout is absent or not refreshing, so repeated calls from pause
        // and error events have no further effect.
        if (mSwipeLayout != null && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }

}
