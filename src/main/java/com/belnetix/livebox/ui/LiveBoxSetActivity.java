/*
 * Hosts the box settings screen for one box: startForResult puts the box address and name into the
 * intent, and createFragment reads them back to build the settings fragment. Results from that
 * fragment's sub-screens arrive at this activity and are passed on to the fragment.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class LiveBoxSetActivity extends SingleFragmentActivity {

    private LiveBoxSetFragment fragment;

    /**
     * These keys must match between startForResult, which writes them, and createFragment, which
     * reads them.
     */
    private static final String EXTRA_ADDR = "extra.addr";
    private static final String EXTRA_NAME = "extra.name";

    public static void startForResult(Activity activity, String addr, String name, int requestCode) {
        Intent intent = new Intent(activity, LiveBoxSetActivity.class);
        intent.putExtra(EXTRA_ADDR, addr);
        intent.putExtra(EXTRA_NAME, name);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragment() {
        if (getIntent() != null) {
            String addr = getIntent().getStringExtra(EXTRA_ADDR);
            String name = getIntent().getStringExtra(EXTRA_NAME);
            // The fragment is kept in a field so that onActivityResult can reach it.
            fragment = LiveBoxSetFragment.getInstance(addr, name);
            return fragment;
        }
        return null;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.live_box_settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sub-screens are started through this activity, so their results land here first. The
        // fragment then dispatches on its own request codes.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
