/*
 * Hosts one text-editing screen that sets a live event's viewer limit, title or summary, or a
 * box's name, picked by an int type extra. The static launchers pack the type and the ids or
 * current text into an Intent. getActivityIntent copies them into fields, and the fragment reads
 * them back through the LiveTextListener getters. Toolbar cancel and confirm taps go to the
 * BaseHandler the fragment registers through setHandler, and before it registers, taps do nothing.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.utils.RequestCodeGenerate;

public class LiveTextActivity extends SingleFragmentActivity implements LiveTextFragment.LiveTextListener {
    /**
     * Drawn once from the shared generator when the class loads; startEvent always uses it, so a
     * caller of startEvent matches its onActivityResult against this constant.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();
    private static final String EXTRA_IS_FROM_CREATE = "is_from_create";
    private static final String EXTRA_ACTIVITY_ID = "activity_id";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_SN = "sn";
    private static final String EXTRA_TYPE = "type";

    /**
     * These four values select the toolbar title, the fragment's hint and notice text, and which
     * request confirm sends.
     */
    public static final int TYPE_LIVE_LIMIT = 1;
    public static final int TYPE_LIVE_TITLE = 2;
    public static final int TYPE_BOX_NAME = 3;
    public static final int TYPE_LIVE_SUMMARY = 4;

    private BaseHandler handler;
    private boolean isFromCreate = false;
    private String activityId;
    private String sn;
    private int type;
    private String content;

    /**
     * Taps on other views are ignored, and so is any tap made while no handler is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.txtCancel) {
                if (handler != null) {
                    handler.sendMessageCancel();
                }
            } else if (id == R.id.txtConfirm) {
                if (handler != null) {
                    handler.sendMessageConfirm();
                }
            }
        }
    };

    /**
     * Fixes the type to TYPE_BOX_NAME and passes the current name as content so the field opens
     * with it; no activity id is sent.
     */
    public static void startBoxForResult(Activity context, String sn, String content, int requestCode) {
        Intent intent = new Intent(context, LiveTextActivity.class);
        intent.putExtra(EXTRA_SN, sn);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_TYPE, TYPE_BOX_NAME);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * No content is passed, so the field opens empty with the type's hint.
     */
    public static void startEvent(Activity context, String activityId, int type) {
        Intent intent = new Intent(context, LiveTextActivity.class);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The only launcher that sets the create flag; it passes no id or content.
     */
    public static void startForResult(Activity context, int type, int requestCode) {
        Intent intent = new Intent(context, LiveTextActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_IS_FROM_CREATE, true);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Started without a request code, so the result the fragment sets on success reaches no
     * caller.
     */
    public static void start(Activity context, int type, int id) {
        Intent intent = new Intent(context, LiveTextActivity.class);
        // the id is read back as a string extra
        intent.putExtra(EXTRA_ACTIVITY_ID, String.valueOf(id));
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    public void getActivityIntent() {
        super.getActivityIntent();
        // Each read is guarded by hasExtra, so a missing key leaves its field at its default of
        // null, false or 0. For example, with no type extra the type stays 0, no title is set and
        // confirm sends nothing. The TYPE_LIVE_LIMIT fallback applies only when the key exists but
        // does not hold an int.
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_TYPE)) {
                type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_LIVE_LIMIT);
            }
            if (getIntent().hasExtra(EXTRA_ACTIVITY_ID)) {
                activityId = getIntent().getStringExtra(EXTRA_ACTIVITY_ID);
            }
            if (getIntent().hasExtra(EXTRA_SN)) {
                sn = getIntent().getStringExtra(EXTRA_SN);
            }
            if (getIntent().hasExtra(EXTRA_IS_FROM_CREATE)) {
                isFromCreate = getIntent().getBooleanExtra(EXTRA_IS_FROM_CREATE, false);
            }
            if (getIntent().hasExtra(EXTRA_CONTENT)) {
                content = getIntent().getStringExtra(EXTRA_CONTENT);
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        return new LiveTextFragment();
    }

    @Override
    protected String getActivityTitle() {
        // initToolBar writes the title into the toolbar's own txtTitle view.
        return null;
    }

    @Override
    public void initViews() {
        super.initViews();
        initToolBar();
    }

    private void initToolBar() {
        // Inflated with no parent and handed to setToolbar once its buttons and title are set.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit, null);
        final TextView txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);
        final TextView txtConfirm = (TextView) toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);
        final TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        // Reads type, which only getActivityIntent sets; an unknown type leaves the title as the
        // layout has it.
        if (type == TYPE_LIVE_LIMIT) {
            txtTitle.setText(getResources().getString(R.string.title_live_limit_set));
        } else if (type == TYPE_LIVE_TITLE) {
            txtTitle.setText(getResources().getString(R.string.title_live_title));
        } else if (type == TYPE_BOX_NAME) {
            txtTitle.setText(R.string.box_name);
        } else if (type == TYPE_LIVE_SUMMARY) {
            txtTitle.setText(R.string.title_live_summary);
        }
        setToolbar(toolbar);
    }

    @Override
    public void setHandler(BaseHandler handler) {
        // Called from the fragment's onAttach; the click listener reads this field on each tap.
        this.handler = handler;
    }

    @Override
    public boolean isFromCreateEvent() {
        // True only when launched through startForResult.
        return isFromCreate;
    }

    @Override
    public String getActivityId() {
        return this.activityId;
    }

    @Override
    public String getBoxSn() {
        return this.sn;
    }

    @Override
    public int getFragmentType() {
        return this.type;
    }

    @Override
    public String getContent() {
        return this.content;
    }
}
