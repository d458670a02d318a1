/*
 * Shows four rows (personal centre, help, terms, and the version row) and asks the server whether
 * a newer app version exists. initVariables reads the version name and builds the list, adapter
 * and badge. loadData then fills the rows from the stored flag and starts the check. A successful
 * check stores its answer and rebuilds the rows. versionName has to be read before updateList and
 * httpRequestUpdate, because both use it.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpSystemUpdate;
import com.belnetix.livebox.ui.adapter.AboutAdapter;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;
import com.jauker.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * About: rows to the personal centre, help and the terms, and the app's version with the
 * new-version badge.
 */
public class AboutActivity extends BaseActivity {

    /**
     * The adapter holds this same list, so updateList clears and refills it in place instead of
     * replacing it.
     */
    private List<AboutAdapter.ViewContent> viewContentList;
    private AboutAdapter adapter;
    /**
     * A single badge is handed to the adapter; the update check sets its visibility directly.
     */
    private BadgeView badgeView;
    private String versionName;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void initVariables() {
        try {
            // If the lookup fails, versionName stays null, and null then goes into the version
            // row's text and the request parameter.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        viewContentList = new ArrayList<>();
        badgeView = new BadgeView(this);
        adapter = new AboutAdapter(this, viewContentList, badgeView);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the row order in updateList; the fourth row, the version, does
                // nothing on a tap.
                if (position == 0) {
                    startActivity(new Intent(AboutActivity.this, PersonalCenterActivity.class));
                } else if (position == 1) {
                    FunctionDescribeActivity.start(AboutActivity.this);
                } else if (position == 2) {
                    GeneralActivity.start(AboutActivity.this, GeneralActivity.TYPE_USER_AGREEMENT);
                }
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        updateList();
        httpRequestUpdate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateList() {
        // Clearing first means each call ends with exactly four rows, so the second call after the
        // check adds no duplicates.
        viewContentList.clear();
        viewContentList.add(new AboutAdapter.ViewContent(getString(R.string.personal_center), false));
        viewContentList.add(new AboutAdapter.ViewContent(getString(R.string.help), false));
        viewContentList.add(new AboutAdapter.ViewContent(getString(R.string.terms_of_service), false));
        // The flag that marks this row for the badge is the value the last completed check stored.
        viewContentList.add(new AboutAdapter.ViewContent(getString(R.string.version, versionName),
                SharedPrefUtils.getAppHasNewVersion()));
        adapter.notifyDataSetChanged();
    }

    /**
     * The app's own update check: a newer version on the server marks the version row. Until it
     * answers, or when it fails, the row shows what the last check stored.
     */
    private void httpRequestUpdate() {
        final HttpSystemUpdate volley = new HttpSystemUpdate(getApplicationContext(), "update-server.example");
        volley.setParam(versionName, HttpSystemUpdate.DEVICE_ANDROID);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A null version code counts as no new version; otherwise the server's version
                // must compare greater than the local one.
                boolean hasNewVersion = volley.getVersionCode() != null
                        && Utils.compareVersion(volley.getVersionCode(), versionName) > 0;
                // Stored before updateList runs, so the rebuilt version row reads the fresh
                // answer.
                SharedPrefUtils.setAppHasNewVersion(hasNewVersion);
                // The adapter never takes the badge off a row: the check's answer shows or hides it.
                badgeView.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
                updateList();
            }

            @Override
            public void error(String result) {
            }

            @Override
            public void cookieError() {
            }
        });
        volley.start();
    }
}
