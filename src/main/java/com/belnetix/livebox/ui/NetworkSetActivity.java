/*
 * Hosts a NetworkSetFragment created from the address extra passed to startForResult, and titles
 * the screen with the network-settings string. The fragment is kept so that results returned to
 * this activity can be handed on to it.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class NetworkSetActivity extends SingleFragmentActivity {
    private static final String ARG_ADDR = "addr";

    private NetworkSetFragment mFragment;

    public static void startForResult(Activity activity, String addr, int requestCode) {
        Intent intent = new Intent(activity, NetworkSetActivity.class);
        intent.putExtra(ARG_ADDR, addr);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragment() {
        // Without an intent no fragment is made and null is returned; a missing extra gives
        // newInstance a null address.
        if (getIntent() != null) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            mFragment = NetworkSetFragment.newInstance(addr);
            return mFragment;
        }
        return null;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.title_network_set);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult");
        // mFragment is set only in createFragment, so a null check guards against it never having
        // run.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
