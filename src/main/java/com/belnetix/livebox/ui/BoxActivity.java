package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.model.BoxModel;
import com.belnetix.livebox.utils.RequestCodeGenerate;

/**
 * 盒子页面: one box's live state and events, and the way to its settings.
 */
public class BoxActivity extends BaseActivity {

    private static final String PARAM_BOX_CODE = "box_code";
    private static final String PARAM_UNBOUND = "unbound";
    private static final String PARAM_NAME_CHANGED = "name_changed";

    private final int REQUEST_CODE_SETTINGS = RequestCodeGenerate.getInstance().generate();

    private String boxCode;
    private Toolbar toolbar;

    public static void startForResult(Activity activity, String boxCode, int requestCode) {
        Intent intent = new Intent(activity, BoxActivity.class);
        intent.putExtra(PARAM_BOX_CODE, boxCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result the settings screen gives: the box was unbound, or its name changed.
     */
    public static Intent getBoxActivityIntent(boolean unbound, boolean nameChanged) {
        Intent intent = new Intent();
        intent.putExtra(PARAM_UNBOUND, unbound);
        intent.putExtra(PARAM_NAME_CHANGED, nameChanged);
        return intent;
    }

    @Override
    protected void initVariables() {
        boxCode = getIntent().getStringExtra(PARAM_BOX_CODE);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_box);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        findViewById(R.id.txtSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveBoxSetActivity.startForResult(BoxActivity.this, boxCode, getBoxName(), REQUEST_CODE_SETTINGS);
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Through the action bar: a title set on the toolbar itself gives way to the window title.
        getSupportActionBar().setTitle(getBoxName());
    }

    private String getBoxName() {
        BoxModel boxModel = LiveBoxApplication.getBoxModel(boxCode);
        return boxModel != null ? boxModel.getName() : boxCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK && data != null) {
            // The box list reloads on OK; an unbound box has no page left to show.
            setResult(RESULT_OK, data);
            if (data.getBooleanExtra(PARAM_UNBOUND, false)) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
