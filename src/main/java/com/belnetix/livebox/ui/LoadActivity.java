/*
 * Splash screen that starts LiveBoxService, waits one second, then opens the box list for a
 * logged-in user or the login screen otherwise, and closes itself.
 */
package com.belnetix.livebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.service.LiveBoxService;
import com.belnetix.livebox.utils.SharedPrefUtils;

public class LoadActivity extends AppCompatActivity {
    private ImageView imgAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        imgAds = (ImageView) findViewById(R.id.imgAds);
        // Delay of 1000 ms on a Handler bound to this thread's looper; the service below starts at
        // once, before it fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enter();
            }
        }, 1000);
        final Intent intent = new Intent(getApplicationContext(), LiveBoxService.class);
        startService(intent);
    }

    private void enter() {
        // Both the login flag and a non-empty cookie are needed; a null or "" cookie sends the
        // user to login.
        if (SharedPrefUtils.isLogin() && SharedPrefUtils.getCookie() != null && !SharedPrefUtils.getCookie().isEmpty()) {
            BoxListActivity.start(this);
        } else {
            LoginActivity.start(this);
        }
        // Finishing removes the splash from the back stack, so back does not return to it.
        finish();
    }
}
