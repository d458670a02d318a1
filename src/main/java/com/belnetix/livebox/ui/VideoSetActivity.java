/*
 * Hosts VideoSetFragment for one box address under the video-quality title. A caller starts it
 * with startForResult and gets RESULT_OK once the user picks a quality. If the intent lacks the
 * address extra, createFragment returns null.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belnetix.livebox.R;

/**
 * 直播视频质量设置界面
 *
 */
public class VideoSetActivity extends SingleFragmentActivity {
    private static final String ARG_ADDR = "addr";

    public static void startForResult(Activity activity, String addr, int requestCode){
        Intent intent = new Intent(activity, VideoSetActivity.class);
        intent.putExtra(ARG_ADDR,addr);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected Fragment createFragment() {
        VideoSetFragment fragment = null;
        if(getIntent() != null && getIntent().hasExtra(ARG_ADDR)) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            fragment = VideoSetFragment.newInstance(addr);
        }
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.title_video_set);
    }
}
