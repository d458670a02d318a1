/*
 * Hosts one AuthFragment for the step chosen by an integer type taken from the intent. The current
 * Authentication record rides along, and the fragment reads it back through getAuthentication. The
 * type picks the title and, for 5 and 8, replaces the toolbar with cancel and confirm.
 * startForResult always uses REQUEST_CODE, so onActivityResult recognises a result from a step
 * launched the same way.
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
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.utils.RequestCodeGenerate;

/**
 * Authentication: type 1/2 show the personal/corporate summary, 3-5 and 6-8 are the input steps.
 */
public class AuthActivity extends SingleFragmentActivity implements AuthFragment.FragmentListener {

    /**
     * Taken from the shared generator once, when the class loads, so every launch in the process
     * uses the same code.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    private static final String PARAM_AUTH = "extra.auth";
    private static final String PARAM_TYPE = "extra.type";

    private int type;
    private UserInfo.Authentication authentication;
    private AuthFragment fragment;

    public static void startForResult(Activity activity, UserInfo.Authentication auth, int type) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(PARAM_AUTH, auth);
        intent.putExtra(PARAM_TYPE, type);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void getActivityIntent() {
        super.getActivityIntent();
        // A missing type falls back to 1, the personal summary.
        type = getIntent().getIntExtra(PARAM_TYPE, 1);
        authentication = (UserInfo.Authentication) getIntent().getSerializableExtra(PARAM_AUTH);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The image steps end with submit(), which the toolbar's confirm calls.
        if (type == 5 || type == 8) {
            Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit, null);
            ((TextView) toolbar.findViewById(R.id.txtTitle)).setText(getActivityTitle());
            toolbar.findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar.findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.submit();
                }
            });
            setToolbar(toolbar);
        }
    }

    @Override
    protected Fragment createFragment() {
        // Kept in a field so the confirm button can call submit on this same instance.
        fragment = AuthFragment.newInstance(type);
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        // Example: type 4 lies in 3..5 and gets the personal title; types 2, 6, 7, 8 and any other
        // value get the corporate one.
        return getString(type == 1 || (type >= 3 && type <= 5) ? R.string.personal_auth : R.string.corporate_auth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a later step returns OK, this step finishes too, so the chain returns to its caller.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public UserInfo.Authentication getAuthentication() {
        return authentication;
    }
}
