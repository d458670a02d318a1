/*
 * Hosts a picture screen for one of four picture types, with a custom toolbar that switches
 * between a normal mode and a manage (selection) mode. The launching intent carries the type,
 * event id, create flag and an optional list of picture paths. initViews reads these before the
 * toolbar is built, and the fragment pulls them back through the IPictureManage methods. Toolbar
 * actions reach the fragment as messages on the handler it registers through setHandler. The
 * fragment reports how many pictures are selected through updateSelectedPicture.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnetix.livebox.R;

import java.util.ArrayList;

public class LiveFeatureActivity extends SingleFragmentActivity implements LiveFeatureFragment.IPictureManage {

    public static final int TYPE_LIVE_FEATURE       = 1;
    public static final int TYPE_LIVE_INTRODUCTORY  = 2;
    public static final int TYPE_LIVE_LOGO          = 3;
    public static final int TYPE_LIVE_COVER         = 4;

    /**
     * These are the maximum picture counts, paired by name with the TYPE constants above.
     */
    public static final int LIMIT_LIVE_FEATURE          = 10;
    public static final int LIMIT_LIVE_INTRODUCTORY     = 5;
    public static final int LIMIT_LIVE_LOGO             = 1;
    public static final int LIMIT_LIVE_COVER            = 1;

    private Toolbar toolbar;
    private TextView txtManage;
    private TextView txtCancel;
    private TextView txtNotice;
    private TextView txtTitle;

    /**
     * This is true while the toolbar is in manage mode. clickManage flips it, and clickCancel
     * clears it.
     */
    private boolean isManage;
    /**
     * createFragment passes this value to the fragment. It is only set in initViews and is 0
     * before that.
     */
    private int type;
    private boolean isCreate;
    private String eventId;
    private ArrayList<String> picturePathList;

    private LiveFeatureFragment.LiveFeatureHandler fragmentHandler;

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_IS_CREATE = "is_create";
    private static final String PARAM_EVENT_ID = "event_id";
    private static final String PARAM_PICTURE_PATH = "picture_path";

    public static void startForResult(Activity activity, String eventId, boolean isCreate, int type, ArrayList<String> picturePathList, int requestCode) {
        Intent intent = new Intent(activity, LiveFeatureActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        intent.putExtra(PARAM_IS_CREATE, isCreate);
        intent.putExtra(PARAM_EVENT_ID, eventId);
        if (picturePathList != null) {
            intent.putStringArrayListExtra(PARAM_PICTURE_PATH, picturePathList);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void initViews() {
        super.initViews();

        // Each extra is read only when present; otherwise the field keeps its default. Those
        // defaults are type 0, isCreate false, and null eventId and picturePathList.
        if (getIntent().hasExtra(PARAM_TYPE)) {
            type = getIntent().getIntExtra(PARAM_TYPE, TYPE_LIVE_FEATURE);
        }

        if (getIntent().hasExtra(PARAM_EVENT_ID)) {
            eventId = getIntent().getStringExtra(PARAM_EVENT_ID);
        }

        if (getIntent().hasExtra(PARAM_IS_CREATE)) {
            isCreate = getIntent().getBooleanExtra(PARAM_IS_CREATE, true);
        }

        if (getIntent().hasExtra(PARAM_PICTURE_PATH)) {
            picturePathList = getIntent().getStringArrayListExtra(PARAM_PICTURE_PATH);
        }

        initToolBar();
    }

    @Override
    protected Fragment createFragment() {
        return LiveFeatureFragment.newInstance(type);
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    private void initToolBar() {
        // The toolbar is inflated with no parent and then handed to setToolbar, which places it.
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_live_feature, null);
        txtManage = (TextView) toolbar.findViewById(R.id.txtManage);
        txtManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickManage();
            }
        });

        txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCancel();
            }
        });

        txtNotice = (TextView) toolbar.findViewById(R.id.txtNotice);

        txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        // For TYPE_LIVE_COVER, or any other value, no title is set and the layout's own text
        // stays.
        if (type == TYPE_LIVE_FEATURE) {
            txtTitle.setText(getResources().getString(R.string.title_live_feature));
        } else if (type == TYPE_LIVE_INTRODUCTORY) {
            txtTitle.setText(getResources().getString(R.string.title_live_introductory));
        } else if (type == TYPE_LIVE_LOGO) {
            txtTitle.setText(getResources().getString(R.string.title_live_logo));
        }

        setToolbar(toolbar);
    }

    /**
     * The first tap enters manage mode: it shows a count of 0 and tells the fragment to start
     * selecting. The second tap, when the button reads delete, restores the normal toolbar and
     * tells the fragment to delete the selection. isManage flips after either branch.
     */
    private void clickManage() {
        if (!isManage) {
            txtTitle.setVisibility(View.GONE);
            txtCancel.setVisibility(View.VISIBLE);
            txtManage.setText(getString(R.string.delete));
            txtNotice.setVisibility(View.VISIBLE);

            String notice = getString(R.string.have_selected_picture);
            notice = String.format(notice, 0);
            txtNotice.setText(notice);
            // The back arrow is hidden while selecting and restored when manage mode ends.
            toolbar.setNavigationIcon(null);

            if (fragmentHandler != null) {
                fragmentHandler.sendMessageManage();
            }
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtManage.setText(getString(R.string.manage));
            txtCancel.setVisibility(View.GONE);
            txtNotice.setVisibility(View.GONE);
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_arrow_back_white_24dp));

            if (fragmentHandler != null) {
                fragmentHandler.sendMessageDelete();
            }
        }

        isManage = !isManage;
    }

    /**
     * This restores the normal toolbar like leaving manage mode, but sends cancel instead of
     * delete.
     */
    private void clickCancel() {
        txtTitle.setVisibility(View.VISIBLE);
        txtManage.setText(getString(R.string.manage));
        txtCancel.setVisibility(View.GONE);
        txtNotice.setVisibility(View.GONE);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_arrow_back_white_24dp));
        isManage = false;

        if (fragmentHandler != null) {
            fragmentHandler.sendMessageCancel();
        }
    }

    @Override
    public void updateSelectedPicture(int num) {
        String notice = getString(R.string.have_selected_picture);
        notice = String.format(notice, num);
        txtNotice.setText(notice);
    }

    @Override
    public void setHandler(Handler handler) {
        this.fragmentHandler = (LiveFeatureFragment.LiveFeatureHandler) handler;
    }

    @Override
    public boolean isCreate() {
        return isCreate;
    }

    @Override
    public ArrayList<String> getPicturePathList() {
        return picturePathList;
    }

    @Override
    public String getEventId() {
        return eventId;
    }
}
