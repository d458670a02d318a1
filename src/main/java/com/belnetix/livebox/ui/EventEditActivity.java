/*
 * Works on the EventEntity passed in and updates its fields as the sub-screens report back. Title,
 * summary and limit are edited in LiveTextActivity and read again from the cloud on return. The
 * platform screen returns its new values directly. The introductory screen opens only after its
 * current pictures have been fetched. Sharing builds a ShareEntity from the event and sends it
 * through the service chosen in a bottom popup. Finishing hands the event id back to the caller
 * after a confirm dialog.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.ActivityEntity;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.entity.LivePlatformContent;
import com.belnetix.livebox.entity.ShareEntity;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLive;
import com.belnetix.livebox.http.HttpLiveFeatureGet;
import com.belnetix.livebox.ui.adapter.ShareListAdapter;
import com.belnetix.livebox.utils.GetDeviceInfo;
import com.belnetix.livebox.utils.QQShareUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.ShareUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.utils.WBShareUtils;
import com.belnetix.livebox.utils.WXShareUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Date;

/**
 * Edits an existing live event on the form of EventCreateActivity: each row opens the screen that
 * changes one setting of the event on the cloud. The event can be shared from here, and finished:
 * the box page stops it on the cloud. Any change sets RESULT_OK, so the box page reloads its list.
 */
public class EventEditActivity extends BaseActivity implements View.OnClickListener {

    private static final String PARAM_EVENT = "event";
    /**
     * Identifiers handed to the WeChat and Weibo SDKs in share().
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WB_APP_KEY = "YOUR_WB_APP_KEY";

    private static final int REQUEST_CODE_PLATFORM_CONFIGURE = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_INTRODUCTORY = RequestCodeGenerate.getInstance().generate();

    private EventEntity eventEntity;
    private TextView txtLivePlatform;
    private ImageView imgLivePlatform;
    private PopupWindow shareWindow;

    /**
     * Gets the QQ and Qzone share results; only success shows a notice.
     */
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Toast.makeText(getApplicationContext(), R.string.share_success, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError error) {
        }

        @Override
        public void onCancel() {
        }
    };

    public static void startForResult(Activity activity, EventEntity eventEntity, int requestCode) {
        Intent intent = new Intent(activity, EventEditActivity.class);
        intent.putExtra(PARAM_EVENT, eventEntity);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The sub-screens answer with the same extras as for a new event.
     */
    public static Intent getIntentPlatform(int platformId, String platformUrl, String pushUrl) {
        return EventCreateActivity.getIntentPlatform(platformId, platformUrl, pushUrl);
    }

    public static Intent getIntentIntroductory(ArrayList<String> pathList) {
        return EventCreateActivity.getIntentIntroductory(pathList);
    }

    @Override
    protected void initVariables() {
        // The entity passed by startForResult; the changes made on this page are applied to this
        // object.
        eventEntity = (EventEntity) getIntent().getSerializableExtra(PARAM_EVENT);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Reuses the create-event layout and adapts it below.
        setContentView(R.layout.activity_create_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.edit_live_event);
        setSupportActionBar(toolbar);

        // One listener, this activity, serves every row; onClick tells the rows apart by view id.
        int[] rowIds = {R.id.lyLiveTitle, R.id.lyLiveSummary, R.id.lyLiveLimit, R.id.lyLiveInviteCode,
                R.id.lyLivePlatformConfigure, R.id.lyLiveIntroductory, R.id.chBoxShare, R.id.chBoxDel};
        for (int id : rowIds) {
            findViewById(id).setOnClickListener(this);
        }

        //隐藏创建直播活动按钮，显示编辑才有的选项和直播活动管理选项
        findViewById(R.id.btnCreate).setVisibility(View.GONE);
        findViewById(R.id.lyLiveCover).setVisibility(View.GONE);
        findViewById(R.id.lyLiveLimit).setVisibility(View.VISIBLE);
        findViewById(R.id.lyLiveInviteCode).setVisibility(View.VISIBLE);
        findViewById(R.id.lyEventOperate).setVisibility(View.VISIBLE);

        showTitleAndSummary();
        ((TextView) findViewById(R.id.txtBeginTs)).setText(Utils.getTime(new Date(eventEntity.beginTs)));
        ((TextView) findViewById(R.id.txtEndTs)).setText(Utils.getTime(new Date(eventEntity.endTs)));
        txtLivePlatform = (TextView) findViewById(R.id.txtLivePlatform);
        imgLivePlatform = (ImageView) findViewById(R.id.imgLivePlatform);
        showPlatform();

        // The popup is built once here; onClick only shows it.
        initShareWindow();
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    private void showTitleAndSummary() {
        ((TextView) findViewById(R.id.txtLiveTitle)).setText(eventEntity.name);
        // A null or empty summary leaves the layout's own text in place.
        if (eventEntity.summary != null && !eventEntity.summary.isEmpty()) {
            ((TextView) findViewById(R.id.txtLiveSummary)).setText(eventEntity.summary);
        }
    }

    /**
     * The text screens return no value: after a change the event is read again from the cloud.
     */
    private void httpRequestEvent() {
        final HttpLive volley = new HttpLive(getApplicationContext(), "server.example", 2);
        // The event is looked up by its id.
        volley.setParam(eventEntity.id);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A null entity leaves the shown texts as they were.
                ActivityEntity activityEntity = volley.getActivityEntity();
                if (activityEntity != null) {
                    // Only name and summary are copied back, the two texts this page shows.
                    eventEntity.name = activityEntity.getName();
                    eventEntity.summary = activityEntity.getEventSummary();
                    showTitleAndSummary();
                }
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

    private void showPlatform() {
        // platformId is 1-based into live_platform_name and live_platform_icon.
        if (eventEntity.platformId > 0) {
            TypedArray typedArray = getResources().obtainTypedArray(R.array.live_platform_icon);
            // Example: platformId 2 reads index 1 of both arrays; 0 or less leaves the row as laid
            // out.
            txtLivePlatform.setText(getResources().getStringArray(R.array.live_platform_name)[eventEntity.platformId - 1]);
            imgLivePlatform.setVisibility(View.VISIBLE);
            imgLivePlatform.setImageDrawable(typedArray.getDrawable(eventEntity.platformId - 1));
            // The TypedArray is recycled once its drawable has been read.
            typedArray.recycle();
        }
    }

    private void initShareWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_share, null);
        GridView gridView = (GridView) contentView.findViewById(R.id.gridView);
        gridView.setAdapter(new ShareListAdapter(this, ShareUtils.getShareList(this)));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first also restores the window's alpha, through the dismiss listener.
                shareWindow.dismiss();
                share(position);
            }
        });
        shareWindow = new PopupWindow(contentView);
        // Full screen width, 200 dp tall.
        shareWindow.setWidth(GetDeviceInfo.getScreenWidth(this));
        shareWindow.setHeight(Utils.dip2px(this, 200.0f));
        shareWindow.setOutsideTouchable(true);
        shareWindow.setFocusable(true);
        // A background drawable is set so that outside touches can dismiss the popup.
        shareWindow.setBackgroundDrawable(new BitmapDrawable());
        shareWindow.setAnimationStyle(R.style.ContextMenuAnim);
        shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(EventEditActivity.this, 1f);
            }
        });
    }

    /**
     * position follows the order of ShareUtils.getShareList.
     */
    private void share(int position) {
        // Every service receives the same fields, all read from the event.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.context = getApplicationContext();
        shareEntity.targetUrl = eventEntity.h5Url;
        shareEntity.title = eventEntity.name;
        shareEntity.description = eventEntity.summary;
        shareEntity.bmpCover = eventEntity.bmpCover;
        shareEntity.coverNetPath = eventEntity.coverNetPath;
        switch (position) {
            // Positions 0 and 1 both go to WeChat and differ only in the scene: 0 sends to a chat
            // session, 1 to the timeline.
            case 0:
            case 1:
                // The API object is created and registered anew on each share.
                IWXAPI wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
                wxApi.registerApp(WX_APP_ID);
                WXShareUtils.sendMessage(wxApi, position == 0 ? WXShareUtils.TYPE_WX_SCENE_SESSION
                        : WXShareUtils.TYPE_WX_SCENE_TIMELINE, shareEntity);
                break;
            case 2:
                // QQ and Qzone report back through uiListener.
                QQShareUtils.shareToQQ(this, uiListener, shareEntity);
                break;
            case 3:
                ShareUtils.sendSms(eventEntity, this);
                break;
            case 4:
                IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, WB_APP_KEY);
                weiboShareAPI.registerApp();
                WBShareUtils.sendMessage(this, weiboShareAPI, shareEntity);
                break;
            case 5:
                QQShareUtils.shareToQzone(this, uiListener, shareEntity);
                break;
            case 6:
                ShareUtils.sendMail(eventEntity, this);
                break;
            case 7:
                ShareUtils.copy(eventEntity, this);
                Toast.makeText(getApplicationContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                // A position above 7 matches no case and shares nothing.
                break;
        }
    }

    /**
     * The introductory screen in edit mode starts from the pictures the cloud holds.
     */
    private void httpRequestIntroductory() {
        final HttpLiveFeatureGet volley = new HttpLiveFeatureGet(getApplicationContext(), "server.example");
        volley.setParam(eventEntity.id, LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // The fetched pictures go into a new ArrayList, so the screen opens with the set
                // the cloud holds now.
                LiveFeatureActivity.startForResult(EventEditActivity.this, eventEntity.id, false,
                        LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY, new ArrayList<>(volley.getPicture()), REQUEST_CODE_INTRODUCTORY);
            }

            @Override
            public void error(String result) {
                // On failure the screen is not opened, and the error text is shown instead.
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
            }
        });
        volley.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyLiveTitle:
                // onActivityResult reloads the event when a result arrives under
                // LiveTextActivity.REQUEST_CODE.
                LiveTextActivity.startEvent(this, eventEntity.id, LiveTextActivity.TYPE_LIVE_TITLE);
                break;
            case R.id.lyLiveSummary:
                LiveTextActivity.startEvent(this, eventEntity.id, LiveTextActivity.TYPE_LIVE_SUMMARY);
                break;
            case R.id.lyLiveLimit:
                LiveTextActivity.startEvent(this, eventEntity.id, LiveTextActivity.TYPE_LIVE_LIMIT);
                break;
            case R.id.lyLiveInviteCode:
                LiveInviteCodeActivity.start(this, eventEntity.id);
                break;
            case R.id.lyLivePlatformConfigure:
                // The screen opens with the event's current platform id, page address and push
                // address.
                LivePlatformConfigureActivity.startForResult(this, false, eventEntity.id,
                        new LivePlatformContent(eventEntity.platformId, eventEntity.platformUrl, eventEntity.pushUrl),
                        REQUEST_CODE_PLATFORM_CONFIGURE);
                break;
            case R.id.lyLiveIntroductory:
                httpRequestIntroductory();
                break;
            case R.id.chBoxShare:
                // Dims the page while the popup is shown; the dismiss listener sets the alpha back
                // to 1.
                Utils.backgroundAlpha(this, 0.5f);
                shareWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, -shareWindow.getHeight());
                break;
            case R.id.chBoxDel:
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage(R.string.finish_event_notice)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event is not finished here: the box page reads this id from
                                // the result and stops the event on the cloud.
                                setResult(RESULT_OK, BoxActivity.getFinishEventIntent(eventEntity.id));
                                finish();
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK from a sub-screen makes this page's result OK, so the box page reloads its list.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            if (requestCode == REQUEST_CODE_PLATFORM_CONFIGURE && data != null) {
                // Copying the new values into the entity keeps the row and any later reopening of
                // the platform screen current.
                LivePlatformContent content = (LivePlatformContent) data.getSerializableExtra(LivePlatformConfigureActivity.PARAM_PLATFORM_CONTENT);
                eventEntity.platformId = content.platformId;
                eventEntity.platformUrl = content.platformUrl;
                eventEntity.pushUrl = content.pushUrl;
                showPlatform();
            } else if (requestCode == LiveTextActivity.REQUEST_CODE) {
                httpRequestEvent();
            }
        }
    }

    @Override
    protected View getRootView() {
        // The share popup is anchored to this root view.
        return findViewById(R.id.lyRoot);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
