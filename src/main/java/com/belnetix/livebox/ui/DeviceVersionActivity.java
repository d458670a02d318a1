/*
 * Hosts DeviceVersionFragment for the box address passed to startForResult, so the caller gets
 * this screen's result back under its own request code.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class DeviceVersionActivity extends SingleFragmentActivity {

    private static final String ARG_ADDR = "addr";

    public static void startForResult(Activity activity, String addr, int requestCode) {
        Intent intent = new Intent(activity, DeviceVersionActivity.class);
        intent.putExtra(ARG_ADDR, addr);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragment() {
        DeviceVersionFragment fragment = null;
        // Without the address extra, no fragment is made and null goes back to the base class.
        if (getIntent() != null && getIntent().hasExtra(ARG_ADDR)) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            fragment = DeviceVersionFragment.newInstance(addr);
        }
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.title_device_version_info);
    }
}
