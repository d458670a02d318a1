/*
 * Common base for activities: onCreate registers the activity with LiveBoxApplication, builds a
 * centred loading popup, then calls initVariables, initViews and loadData in that order, so views
 * exist before data is loaded. The popup dims the window to half alpha while shown, restores full
 * alpha when dismissed, and is closed in onDestroy.
 */
package com.belnetix.livebox.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity {

    private PopupWindow loadWindow;
    private TextView txtNotice;

    protected abstract void initVariables();

    protected abstract void loadData(@Nullable Bundle savedInstanceState);

    protected abstract void initViews(@Nullable Bundle savedInstanceState);

    /**
     * Anchor for the loading popup; the default null makes showLoadWindow do nothing, so
     * subclasses that want the popup must override this.
     */
    protected View getRootView() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveBoxApplication.addActivity(this);

        initLoadWindow();

        initVariables();
        initViews(savedInstanceState);
        loadData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissPopupWindow();
    }

    private void initLoadWindow() {
        // Popup size is 250 by 100 dp converted to pixels; the dismiss listener restores full
        // alpha however the window closes.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pop_notice, null);
        txtNotice = (TextView) view.findViewById(R.id.txtNotice);

        loadWindow = new PopupWindow(view, Utils.dip2px(getApplicationContext(), 250),
                Utils.dip2px(getApplicationContext(), 100));
        loadWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(BaseActivity.this, 1);
            }
        });
    }

    public void showLoadWindow(String notice) {
        if (getRootView() != null) {
            txtNotice.setText(notice);

            // Only the first call dims and shows the window; later calls while it is open just
            // update the text.
            if (!loadWindow.isShowing()) {
                Utils.backgroundAlpha(this, 0.5f);
                loadWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
            }
        }
    }

    public void dismissPopupWindow() {
        if (loadWindow.isShowing()) {
            loadWindow.dismiss();
        }
    }
}
