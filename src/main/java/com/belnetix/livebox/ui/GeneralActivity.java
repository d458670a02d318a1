/*
 * Shows a GeneralFragment for one of four content types, either the user agreement or one of three
 * help pages, chosen by the type extra given to start; the same type also picks the title.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

public class GeneralActivity extends SingleFragmentActivity {

    public static final int TYPE_USER_AGREEMENT = 1;//用户协议
    public static final int TYPE_EVENT_HELP = 2;//直播帮助
    public static final int TYPE_PLATFORM_HELP = 3;//平台问题
    public static final int TYPE_BOX_HELP = 4;//直播盒子问题

    private static final String PARAM_TYPE = "type";

    private int type;

    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, GeneralActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    public void getActivityIntent() {
        super.getActivityIntent();
        // Zero when the extra is missing, which matches no type, so the title is null.
        type = getIntent().getIntExtra(PARAM_TYPE, 0);
    }

    @Override
    protected Fragment createFragment() {
        // Uses the type stored by getActivityIntent.
        return GeneralFragment.getInstance(type);
    }

    @Override
    protected String getActivityTitle() {
        return type == TYPE_USER_AGREEMENT ? getString(R.string.terms_of_service) :
                type == TYPE_BOX_HELP ? getString(R.string.box_help_title) :
                        type == TYPE_EVENT_HELP ? getString(R.string.event_help_title) :
                                type == TYPE_PLATFORM_HELP ? getString(R.string.platform_help_title) : null;
    }
}
