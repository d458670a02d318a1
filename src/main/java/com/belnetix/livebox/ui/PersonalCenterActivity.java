/*
 * Shows the personal-center screen: a header with the user's name, photo, box count and balance,
 * and four fixed menu rows. The header is filled first from the serialized UserInfo in shared
 * preferences. A server request then replaces that cached copy and redraws the header. Tapping the
 * header opens the profile screen for a result, and a RESULT_OK return redraws from the cache
 * without a new request.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.cache.ImageCacheManager;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserInfo;
import com.belnetix.livebox.ui.adapter.PersonalCenterAdapter;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PersonalCenterActivity extends BaseActivity {

    private final String TAG = "PersonalCenterActivity";

    /**
     * Holds the activity itself so the anonymous item listener can use it as the Intent context,
     * since inside that class this is the listener.
     */
    private PersonalCenterActivity instance;
    private RelativeLayout lyOwnInfo;
    private ListView listView;
    private LinearLayout lyOwnBox;
    private LinearLayout lyOwnBalance;
    private TextView txtBoxNum;
    private TextView txtAccountBalance;
    private TextView txtUserName;
    private PersonalCenterAdapter adapter;
    private ImageView imgUserPhoto;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PersonalCenterActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        Log.d(TAG, "OwnInfoActivity REQUEST_CODE:" + OwnInfoActivity.REQUEST_CODE);

        // Other request codes and non-OK results are ignored. updateView reads only the cache and
        // sends no request.
        if (resultCode == Activity.RESULT_OK && requestCode == OwnInfoActivity.REQUEST_CODE) {
            updateView();
        }
    }

    @Override
    protected void initVariables() {
        instance = this;
        // The adapter is created here and attached to the list view in initViews.
        adapter = new PersonalCenterAdapter(initList(), getApplicationContext());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        lyOwnInfo = (RelativeLayout) findViewById(R.id.lyOwnInfo);
        lyOwnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOwnInfo();
            }
        });
        imgUserPhoto = (ImageView) findViewById(R.id.imgUserPhoto);
        lyOwnBox = (LinearLayout) findViewById(R.id.lyOwnBox);
        lyOwnBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOwnBox();
            }
        });
        lyOwnBalance = (LinearLayout) findViewById(R.id.lyOwnBalance);
        lyOwnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOwnBalance();
            }
        });
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtAccountBalance = (TextView) findViewById(R.id.txtAccountBalance);
        txtBoxNum = (TextView) findViewById(R.id.txtBoxNum);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // Cached data appears at once, and the network result redraws the same views when it
        // arrives.
        updateView();
        httpRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item finishes the activity and is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row's target class decides what happens. Only the About row has one in initList,
            // so tapping the other three rows does nothing.
            Class cls = adapter.getViewContentList().get(position).cls;
            if (cls != null) {
                Intent intent = new Intent(instance, cls);
                startActivity(intent);
            }
        }
    };

    private List<PersonalCenterAdapter.ViewContent> initList() {
        List<PersonalCenterAdapter.ViewContent> list = new ArrayList<>();
        // Each entry holds a title, an icon and either the activity class to open or null.
        Object[][] titleArray = {
                {getString(R.string.application_manage), getResources().getDrawable(R.mipmap.ic_app_manage), null},
                {getString(R.string.usage), getResources().getDrawable(R.mipmap.ic_usage), null},
                {getString(R.string.buy_product), getResources().getDrawable(R.mipmap.ic_buy), null},
                {getString(R.string.about), getResources().getDrawable(R.mipmap.ic_about), AboutActivity.class}
        };
        for (int i = 0; i < titleArray.length; i++) {
            PersonalCenterAdapter.ViewContent viewContent = new PersonalCenterAdapter.ViewContent((String) titleArray[i][0],
                    (Drawable) titleArray[i][1], (Class) titleArray[i][2]);
            list.add(viewContent);
        }
        return list;
    }

    private void gotoOwnInfo() {
        OwnInfoActivity.startForResult(this);
    }

    private void gotoOwnBox() {
    }

    private void gotoOwnBalance() {
    }

    /**
     * With no cached string, the views keep their current text. A deserialization error is logged
     * and also leaves them unchanged.
     */
    private void updateView() {
        String userInfoStr = SharedPrefUtils.getUserInfo();
        if (userInfoStr != null) {
            try {
                UserInfo userInfo = Utils.deSeriable(userInfoStr);
                txtBoxNum.setText(String.valueOf(userInfo.getBoxNum()));
                txtAccountBalance.setText(String.valueOf(userInfo.getAccountBalance()));
                txtUserName.setText(userInfo.getUserName());
                // The photo is loaded only when a URL is cached, with the launcher icon bitmap
                // passed as the fallback image, sized to the image view's current width and
                // height.
                if (userInfo.getUserPhotoNet() != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    ImageCacheManager.loadImage(userInfo.getUserPhotoNet(), imgUserPhoto, null, bitmap, imgUserPhoto.getWidth(), imgUserPhoto.getHeight());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success, the fetched info is cached first and then drawn, so updateView reads the new
     * copy. An error shows the server's text as a toast, and cookie errors do nothing.
     */
    private void httpRequest() {
        final HttpUserInfo volley = new HttpUserInfo(getApplicationContext(), "service.example");
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                saveUserInfo(volley.getUserInfo());
                updateView();
            }

            @Override
            public void error(String result) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
            }
        });
        volley.start();
    }

    /**
     * If serialization fails, the error is logged and the cache keeps its previous value.
     */
    private void saveUserInfo(UserInfo userInfo) {
        try {
            SharedPrefUtils.setUserInfo(Utils.seriable(userInfo));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
