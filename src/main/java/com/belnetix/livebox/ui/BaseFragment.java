/*
 * Base for fragments that use two centred popups: a scan window for searching, connecting and
 * device-not-found states, and a loading window with a text notice. Both are built in
 * onActivityCreated, so the show and dismiss methods, including the call in onDestroy, rely on
 * that having run. Showing a window dims the host activity to half alpha and dismissing it
 * restores full alpha. The scan window's search action posts a Bluetooth connect request on the
 * default EventBus for the serial returned by getSn.
 */
package com.belnetix.livebox.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {

    private ProgressBar scanProgressBar;
    private TextView scanTxtNotice;
    private PopupWindow scanWindow;

    private TextView txtNotice;
    private PopupWindow loadWindow;

    /**
     * The default null disables the search action in the scan popup; subclasses tied to a device
     * override it.
     */
    protected String getSn() {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initScanPopupWindow();
        initLoadPopupWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissPopupWindow();
    }

    private void initScanPopupWindow() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pop_device_not_found, null);
        scanProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scanTxtNotice = (TextView) view.findViewById(R.id.txtMessage);

        TextView txtSearch = (TextView) view.findViewById(R.id.txtSearch);
        txtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSn() != null) {
                    // Posts BluetoothConnectStateSet with true and the serial; whoever subscribes
                    // on the default EventBus handles it.
                    EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true, getSn()));
                }
            }
        });

        TextView txtCancel = (TextView) view.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the whole host activity, not just the popup.
                getActivity().finish();
            }
        });

        // 250 by 150 dp converted to pixels; the dismiss listener restores full alpha.
        scanWindow = new PopupWindow(view, Utils.dip2px(getContext(), 250),
                Utils.dip2px(getContext(), 150));
        scanWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(getActivity(), 1);
            }
        });
    }

    private void initLoadPopupWindow() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pop_notice, null);
        txtNotice = (TextView) view.findViewById(R.id.txtNotice);

        loadWindow = new PopupWindow(view, Utils.dip2px(getContext(), 250),
                Utils.dip2px(getContext(), 100));

        loadWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(getActivity(), 1);
            }
        });
    }

    /**
     * Anchored on the fragment's root view, so it must be called while that view exists.
     */
    public void showLoadWindow(String notice) {
        txtNotice.setText(notice);

        Utils.backgroundAlpha(getActivity(), 0.5f);
        loadWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * The three scan methods share one window and differ only in message and whether the progress
     * bar shows.
     */
    public void showStartScan() {
        scanTxtNotice.setText(R.string.searching);
        scanProgressBar.setVisibility(View.VISIBLE);
        scanWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        Utils.backgroundAlpha(getActivity(), 0.5f);
    }

    public void showStartConnecting() {
        scanTxtNotice.setText(R.string.connecting);
        scanProgressBar.setVisibility(View.VISIBLE);
        scanWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        Utils.backgroundAlpha(getActivity(), 0.5f);
    }

    public void showDeviceNotFound() {
        scanTxtNotice.setText(R.string.live_box_not_found_notice);
        scanProgressBar.setVisibility(View.GONE);
        scanWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        Utils.backgroundAlpha(getActivity(), 0.5f);
    }

    /**
     * Closes whichever of the two windows is open; alpha is restored by their dismiss listeners.
     */
    public void dismissPopupWindow() {
        if (scanWindow.isShowing()) {
            scanWindow.dismiss();
        }

        if (loadWindow.isShowing()) {
            loadWindow.dismiss();
        }
    }
}
