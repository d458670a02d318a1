/*
 * Hosts OwnInfoFragment in the single-fragment screen, which other screens open for a result under
 * this class's request code. The created fragment is kept so that onActivityResult can hand each
 * result on to it.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;
import com.belnetix.livebox.utils.RequestCodeGenerate;

/**
 * 个人信息界面
 */
public class OwnInfoActivity extends SingleFragmentActivity {

    /**
     * Fixed once when the class loads, so startForResult and any later result check see the same
     * value.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    private Fragment fragment;

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, OwnInfoActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected Fragment createFragment() {
        fragment = OwnInfoFragment.getInstance();
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.own_info);
    }

    /**
     * The fragment starts the picker, camera and sub-screens through getActivity(), so their
     * results arrive here and are forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on every result, whatever its code. fragment is the instance returned by
        // createFragment.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
