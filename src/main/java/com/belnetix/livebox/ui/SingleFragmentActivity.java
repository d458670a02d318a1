/*
 * Base activity that shows one fragment under a toolbar. Subclasses supply the fragment and title,
 * and can set up a custom toolbar in the initViews hook.
 */
package com.belnetix.livebox.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;

public abstract class SingleFragmentActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Toolbar toolbarCustom;

    protected abstract Fragment createFragment();

    protected abstract String getActivityTitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        LiveBoxApplication.addActivity(this);
        // Both hooks run before the toolbar is set up, so a setToolbar call made here replaces the
        // default toolbar.
        getActivityIntent();
        initViews();

        LinearLayout lyTooBar = (LinearLayout) findViewById(R.id.lyTooBar);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(getActivityTitle());
        // A custom toolbar hides the default one, which still got the title, and becomes the
        // action bar.
        if (toolbarCustom != null) {
            toolbar.setVisibility(View.GONE);
            lyTooBar.addView(toolbarCustom);
            setSupportActionBar(toolbarCustom);
        } else {
            setSupportActionBar(toolbar);
        }
        // When createFragment returns null, nothing is placed in fragmentContainer.
        if (createFragment() != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, createFragment()).commit();
        }
    }

    public void getActivityIntent() {

    }

    public void initViews() {

    }

    public void setToolbar(Toolbar customToolbar) {
        toolbarCustom = customToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
