/*
 * Fills a WebView either with a page fetched over the network or with an HTML string resource,
 * chosen by the integer type stored in the fragment's arguments. onCreateView reads that argument,
 * so the fragment has to be made through getInstance. For the network case, the request's callback
 * loads the returned address into the same WebView or shows a toast on failure.
 */
package com.belnetix.livebox.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpSystemUserProtocol;

/**
 * Shows the terms of service (type 1, a page whose address the cloud gives) or one of the help
 * texts (types 2-4).
 */
public class GeneralFragment extends Fragment {

    private static final String ARG_TYPE = "type";

    private WebView webView;

    /**
     * Stores the type in the arguments bundle, which the framework restores when it re-creates the
     * fragment; a field set here would be lost.
     */
    public static GeneralFragment getInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        GeneralFragment fragment = new GeneralFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        webView = (WebView) view.findViewById(R.id.webView);

        // A type matching none of the four constants leaves the WebView empty.
        int type = getArguments().getInt(ARG_TYPE);
        if (type == GeneralActivity.TYPE_USER_AGREEMENT) {
            httpRequestUserProtocol();
        } else if (type == GeneralActivity.TYPE_EVENT_HELP) {
            showText(R.string.event_help);
        } else if (type == GeneralActivity.TYPE_PLATFORM_HELP) {
            showText(R.string.platform_help);
        } else if (type == GeneralActivity.TYPE_BOX_HELP) {
            showText(R.string.box_help);
        }
        return view;
    }

    private void showText(int resId) {
        // The resource text is rendered as HTML page content, not loaded as an address.
        webView.loadData(getString(resId), "text/html; charset=utf-8", null);
    }

    private void httpRequestUserProtocol() {
        final HttpSystemUserProtocol request = new HttpSystemUserProtocol(getActivity(), "server.example");
        request.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // Only an address the request actually produced is loaded; otherwise the view
                // stays blank.
                if (request.getUserProtocolUrl() != null) {
                    webView.loadUrl(request.getUserProtocolUrl());
                }
            }

            @Override
            public void error(String result) {
                // Shows the error text handed back by the request.
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        // The callback is attached before start(), so it is in place before any reply arrives.
        request.setParam();
        request.start();
    }
}
