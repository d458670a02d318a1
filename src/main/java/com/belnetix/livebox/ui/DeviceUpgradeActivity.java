/*
 * Hosts the online upgrade screen for one device: start puts an address in the intent, and
 * createFragment passes it to DeviceUpgradeFragment.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class DeviceUpgradeActivity extends SingleFragmentActivity {
    private static final String ARG_ADDR = "addr";

    public static void start(Activity from, String addr) {
        Intent intent = new Intent(from, DeviceUpgradeActivity.class);
        intent.putExtra(ARG_ADDR, addr);
        from.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        Fragment fragment = null;
        // If the intent lacks the address extra, no fragment is created and null is returned.
        if (getIntent() != null && getIntent().hasExtra(ARG_ADDR)) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            fragment = DeviceUpgradeFragment.newInstance(addr);
        }
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.title_device_online_upgrade);
    }
}
