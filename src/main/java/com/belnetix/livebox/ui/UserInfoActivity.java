/*
 * Hosts the screen for editing one user-info field, chosen by an int extra; TYPE_NICK_NAME is the
 * only type defined. The toolbar's cancel and confirm taps become messages on a BaseHandler. The
 * fragment hands that handler over through IFragmentListener.setHandler when it attaches. Both
 * createFragment and initViews read the type from the intent and fall back to TYPE_NICK_NAME when
 * the extra is missing, so the two always agree.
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
import com.belnetix.livebox.interfaces.IFragmentListener;
import com.belnetix.livebox.utils.RequestCodeGenerate;

/**
 * 用户信息设置界面
 *
 */
public class UserInfoActivity extends SingleFragmentActivity implements IFragmentListener{
    private static final String PARAM_TYPE = "extra.type";
    public static final int TYPE_NICK_NAME = 1;
    /**
     * One request code is taken from the shared generator when the class loads. Callers compare
     * the code in onActivityResult against it.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();
    private int type;
    /**
     * Supplied by the fragment through setHandler and null until then, so taps before that are
     * dropped.
     */
    private BaseHandler handler;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.txtCancel) {
                if(handler != null) {
                    handler.sendMessageCancel();
                }
            }else if(id == R.id.txtConfirm) {
                if(handler != null){
                    handler.sendMessageConfirm();
                }
            }
        }
    };

    /**
     * Plain start: no result comes back to the caller.
     */
    public static void start(Activity activity, int type){
        Intent intent = new Intent(activity,UserInfoActivity.class);
        intent.putExtra(PARAM_TYPE,type);
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, int type){
        Intent intent = new Intent(activity,UserInfoActivity.class);
        intent.putExtra(PARAM_TYPE,type);
        activity.startActivityForResult(intent,REQUEST_CODE);
    }

    @Override
    protected Fragment createFragment() {
        // When the extra is missing, the nickname type is used.
        type = getIntent().getIntExtra(PARAM_TYPE,TYPE_NICK_NAME);
        return UserInfoFragment.newInstance(type);
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The type is read again here, so the toolbar title is right whichever of the two methods
        // runs first.
        type = getIntent().getIntExtra(PARAM_TYPE,TYPE_NICK_NAME);
        initToolBar();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit,null);
        TextView txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);
        TextView txtConfirm = (TextView) toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        // For any other type the title keeps whatever text the layout gives it.
        if(type == TYPE_NICK_NAME) {
            txtTitle.setText(getResources().getString(R.string.nick_name));
        }
        setToolbar(toolbar);
    }

    @Override
    public void setHandler(BaseHandler handler) {
        this.handler = handler;
    }
}
