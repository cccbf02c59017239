package com.evteza.lights.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evteza.lights.R;

/**
 * Shows one web page. setUrl may come before the view exists (right after an asynchronous
 * replace): the url is kept and loaded once the WebView is made.
 */
public class BrowserFragment extends BaseFragment {
    WebView webView;
    String url;

    public static BrowserFragment newInstance() {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.browser2, container, false);
        webView = (WebView) rootView.findViewById(R.id.my_wv);
        if (url != null) {
            webView.loadUrl(url);
        }
        return rootView;
    }
}
