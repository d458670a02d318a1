/*
 * Hosts SignalFormatSetFragment for one box address that the caller passes to startForResult.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class SignalFormatSetActivity extends SingleFragmentActivity {
    private static final String ARG_ADDR = "addr";

    public static void startForResult(Activity activity, String addr, int requestCode) {
        Intent intent = new Intent(activity, SignalFormatSetActivity.class);
        intent.putExtra(ARG_ADDR, addr);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragment() {
        SignalFormatSetFragment signalFormatSetFragment = null;
        // Without an intent no fragment is returned, and SingleFragmentActivity then adds none.
        if (getIntent() != null) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            signalFormatSetFragment = SignalFormatSetFragment.newInstance(addr);
        }
        return signalFormatSetFragment;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.title_signal_format_set);
    }
}
