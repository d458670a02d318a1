/*
 * Collects the fields of a new live event (title, summary, streaming platform, cover image,
 * introductory images, begin and end time) into one EventEntity, and enables the create button
 * once the required fields are filled. Popup windows and time pickers edit the entity in place,
 * and sub-screens return their choices through onActivityResult using the static intent helpers
 * below. Pressing create posts the event. On success, the returned event id goes to the inner
 * handler, which runs the cover upload, then the introductory upload, then closes the screen. Each
 * step is started by a message that the previous step sends when it ends, whether it succeeded or
 * failed.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.entity.LivePlatformContent;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLive;
import com.belnetix.livebox.http.HttpLiveFeatureSet;
import com.belnetix.livebox.http.HttpUploadBase;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventCreateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the shared generator like the sub-screen codes below; callers of startForResult
     * pass their own code, so this constant is only a convenient value for them to use.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    private static final String PARAM_SN = "sn";
    private static final String PARAM_MIN_TS = "min_ts";
    /**
     * Key shared by getIntentPlatform and the REQUEST_CODE_PLATFORM_CONFIGURE branch of
     * onActivityResult, so the platform screen must build its result with that helper for the
     * value to be read back.
     */
    private static final String PARAM_PLATFORM_CONTENT = "platform_content";
    /**
     * Key shared by getIntentIntroductory and the REQUEST_CODE_INTRODUCTORY branch of
     * onActivityResult.
     */
    private static final String PARAM_INTRODUCTORY_PATH = "introductory_path";

    public static final int REQUEST_CODE_PLATFORM_CONFIGURE = RequestCodeGenerate.getInstance().generate();
    public static final int REQUEST_CODE_INTRODUCTORY = RequestCodeGenerate.getInstance().generate();
    public static final int REQUEST_CODE_CHOOSE_IMAGE = RequestCodeGenerate.getInstance().generate();
    public static final int REQUEST_CODE_CAPTURE_IMAGE = RequestCodeGenerate.getInstance().generate();

    /**
     * minTs becomes both the earliest begin time the picker accepts and the initial begin time;
     * initVariables sets the initial end time to minTs plus DEFAULT_TIME.
     */
    public static void startForResult(Activity activity, String sn, long minTs, int requestCode) {
        Intent intent = new Intent(activity, EventCreateActivity.class);
        intent.putExtra(PARAM_MIN_TS, minTs);
        intent.putExtra(PARAM_SN, sn);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Result intent for the platform configuration screen; the content is read back with
     * getSerializableExtra and cast, so LivePlatformContent travels as a Serializable extra.
     */
    public static Intent getIntentPlatform(int platformId, String platformUrl, String pushUrl) {
        LivePlatformContent livePlatformContent = new LivePlatformContent(platformId, platformUrl, pushUrl);
        Intent intent = new Intent();
        intent.putExtra(PARAM_PLATFORM_CONTENT, livePlatformContent);
        return intent;
    }

    /**
     * Result intent for the introductory screen, carrying local image paths that are stored as
     * leadPathUrl and later uploaded after the event is created.
     */
    public static Intent getIntentIntroductory(ArrayList<String> pathList) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(PARAM_INTRODUCTORY_PATH, pathList);
        return intent;
    }

    private final String TAG = EventCreateActivity.class.getSimpleName();
    /**
     * Default event length: 4 * 3600 * 1000 = 14,400,000 ms, four hours, small enough that the int
     * arithmetic cannot overflow before widening to long.
     */
    private final long DEFAULT_TIME = 4 * 3600 * 1000;

    private Button btnCreate;

    private RelativeLayout lyLiveTitle, lyLiveSummary,lyLivePlatformConfigure, lyLiveCover, lyLiveIntroductory, lyBeginTs, lyEndTs;
    private TextView txtLiveTitle, txtLiveSummary, txtLivePlatform, txtBeginTs, txtEndTs;
    private ImageView imgLivePlatform, imgLiveCover;

    //创建直播活动可选事件操作
    private LinearLayout lyEventOperate;
    private CheckBox chBoxShare, chBoxDel;

    //直播标题，简介弹出窗口
    private PopupWindow titleWindow, summaryWindow, coverWindow;

    //开始时间和结束时间设置
    private TimePickerView tpBeginView, tpEndView;

    /**
     * Kept so anonymous listeners and the inner handler can pass the activity where a bare this
     * would mean the inner object.
     */
    private EventCreateActivity instance;

    private EventEntity eventEntity;
    private String sn;
    /**
     * Stays 0 when the caller supplies no min_ts extra.
     */
    private long minTs;//用户创建直播活动显示的最小时间

    /**
     * Current calendar year; both pickers get it as both ends of their year range, so only dates
     * in this year can be picked.
     */
    private int year;

    /**
     * Set in takePicture before the camera starts, because the capture result is read from this
     * Uri rather than from the returned intent; album picks replace it with the returned content
     * Uri.
     */
    private Uri coverUri;//封面图片的URI

    /**
     * Sequences the post-creation uploads; created in initVariables on the activity's thread, so
     * its messages run there.
     */
    private EventCreateHandler handler;

    /**
     * Create is enabled only when push URL, platform URL and name are all non-null and non-empty
     * and both timestamps are non-zero; summary, cover and introductory images are optional. It is
     * called after the title and summary popups confirm and after a platform result arrives.
     */
    private void judgeEventContent() {
        if(eventEntity.pushUrl != null && !eventEntity.pushUrl.isEmpty() &&
                eventEntity.platformUrl != null && !eventEntity.platformUrl.isEmpty() &&
                eventEntity.name != null && !eventEntity.name.isEmpty() &&
                eventEntity.beginTs != 0 && eventEntity.endTs != 0) {
            btnCreate.setEnabled(true);
        } else {
            btnCreate.setEnabled(false);
        }
    }

    /**
     * Builds the begin picker once; each selection is checked against minTs and the current end
     * time before being written into the entity.
     */
    private void initBeginTimePicker() {
        tpBeginView = new TimePickerView(this, TimePickerView.Type.MONTH_DAY_HOUR_MIN);
        // Limits the picker to the current year only, so a begin time in a later year cannot be
        // chosen.
        tpBeginView.setRange(year, year);
        tpBeginView.setCyclic(false);
        tpBeginView.setCancelable(true);
        tpBeginView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Accepted begin times lie in [minTs, endTs], and either bound itself passes. When
                // a time is rejected, beginTs keeps its old value and the picker goes back to it.
                if(date.getTime() < minTs){
                    String strFormat = getString(R.string.begin_time_larger_than);
                    strFormat = String.format(strFormat, Utils.getTime(new Date(minTs)));
                    // Moves the wheels back to the stored begin time so the picker does not keep
                    // showing the rejected value; e.g. with minTs at 10:00, picking 09:30 shows a
                    // toast naming 10:00 and leaves beginTs unchanged.
                    tpBeginView.setTime(new Date(eventEntity.beginTs));
                    Toast.makeText(getApplicationContext(), strFormat, Toast.LENGTH_SHORT).show();

                } else if(date.getTime() > eventEntity.endTs) {
                    String strFormat = getString(R.string.begin_time_smaller_than);
                    strFormat = String.format(strFormat, Utils.getTime(new Date(eventEntity.endTs)));
                    tpBeginView.setTime(new Date(eventEntity.beginTs));
                    Toast.makeText(getApplicationContext(), strFormat, Toast.LENGTH_SHORT).show();

                } else {
                    // Only an accepted time reaches the entity and its label; an end time equal to
                    // the new begin time is still allowed.
                    eventEntity.beginTs = date.getTime();
                    txtBeginTs.setText(Utils.getTime(date));
                }
            }
        });
    }

    /**
     * Builds the end picker; it has only a lower bound, the current begin time, so any later time
     * in the picker's year range is accepted.
     */
    private void initEndTimePicker() {
        tpEndView = new TimePickerView(this, TimePickerView.Type.MONTH_DAY_HOUR_MIN);
        tpEndView.setRange(year, year);
        tpEndView.setCyclic(false);
        tpEndView.setCancelable(true);
        tpEndView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Equal begin and end pass; e.g. begin 14:00, picking 13:59 is rejected and the
                // wheels return to the stored end time, while 14:00 is accepted.
                if(date.getTime() < eventEntity.beginTs){
                    String strFormat = getString(R.string.end_time_larger_than);
                    strFormat = String.format(strFormat, Utils.getTime(new Date(eventEntity.beginTs)));
                    tpEndView.setTime(new Date(eventEntity.endTs));
                    Toast.makeText(getApplicationContext(), strFormat, Toast.LENGTH_SHORT).show();

                } else {
                    eventEntity.endTs = date.getTime();
                    txtEndTs.setText(Utils.getTime(date));
                }
            }
        });
    }

    /**
     * Builds the summary popup once and reuses it, so text typed earlier is still in the EditText
     * the next time it opens.
     */
    private void initSummaryWindow() {
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pop_event_summary, null);

        final TextView txtInputLimit = (TextView)layout.findViewById(R.id.txtInputLimit);
        final EditText editInput = (EditText)layout.findViewById(R.id.editInput);
        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 30, e.g. 12 characters show 12/30; the watcher
                // only updates this label and does not change the text.
                txtInputLimit.setText(s.length() + "/30");
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button btnConfirm = (Button) layout.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, which restores the background alpha
                // that onClick dimmed.
                summaryWindow.dismiss();
                // An empty input is stored as an empty string, not null, and the label falls back
                // to the placeholder prompt.
                eventEntity.summary = editInput.getText().toString();
                if (!editInput.getText().toString().isEmpty()) {
                    txtLiveSummary.setText(eventEntity.summary);
                } else {
                    txtLiveSummary.setText(getString(R.string.input_event_summary));
                }
                // The summary is not one of the required fields, but the check is rerun so the
                // button state reflects the whole entity after each edit.
                judgeEventContent();
            }
        });

        // Full width, height fitted to the content, shown at the bottom of the root view by
        // onClick.
        summaryWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the popup can be dismissed by touching outside it or
        // pressing back.
        summaryWindow.setBackgroundDrawable(new BitmapDrawable());
        summaryWindow.setAnimationStyle(R.style.ContextMenuAnim);
        // Focusable so the EditText inside can take keyboard input; ADJUST_RESIZE on the next line
        // lets the popup move above the soft keyboard.
        summaryWindow.setFocusable(true);
        summaryWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        summaryWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复透明度
                Utils.backgroundAlpha(instance,1f);
            }
        });
    }

    /**
     * Same structure as the summary popup, but confirming writes the event name, which is
     * required, so an empty title disables create.
     */
    private void initTitleWindow() {
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pop_event_title, null);

        final TextView txtInputLimit = (TextView)layout.findViewById(R.id.txtInputLimit);
        final EditText editInput = (EditText)layout.findViewById(R.id.editInput);
        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts against 14, e.g. 5 characters show 5/14; only the label changes.
                txtInputLimit.setText(s.length() + "/14");
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button btnConfirm = (Button) layout.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleWindow.dismiss();
                // Stored even when empty; judgeEventContent then sees an empty name and disables
                // the create button.
                eventEntity.name = editInput.getText().toString();
                if (!editInput.getText().toString().isEmpty()) {
                    txtLiveTitle.setText(eventEntity.name);
                } else {
                    txtLiveTitle.setText(getString(R.string.input_event_title));
                }
                judgeEventContent();
            }
        });

        titleWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleWindow.setBackgroundDrawable(new BitmapDrawable());
        titleWindow.setAnimationStyle(R.style.ContextMenuAnim);
        titleWindow.setFocusable(true);
        titleWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        titleWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复透明度
                Utils.backgroundAlpha(instance,1f);
            }
        });
    }

    /**
     * Cover source chooser: camera or image picker. Each option closes the popup before starting
     * the other activity, and the choice comes back in onActivityResult.
     */
    private void initCoverWindow() {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pop_set_head, null);
        TextView txtTakePicture = (TextView) view.findViewById(R.id.txtTakePicture);
        txtTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverWindow.dismiss();
                takePicture();
            }
        });
        TextView txtAlbums = (TextView) view.findViewById(R.id.txtAlbums);
        txtAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverWindow.dismiss();
                chooseFromAlbums();
            }
        });

        coverWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        coverWindow.setBackgroundDrawable(new BitmapDrawable());
        coverWindow.setAnimationStyle(R.style.ContextMenuAnim);
        coverWindow.setFocusable(true);
        // Restores the background alpha dimmed in onClick; this popup has no text input, so no
        // soft-input mode is set.
        coverWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(instance,1f);
            }
        });
    }

    /**
     * Launches the camera only when external storage is mounted. If the temp directory cannot be
     * resolved, nothing is launched and no message is shown.
     */
    private void takePicture() {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String tempPath = FileUtils.getTempPath(getApplicationContext());
            if(tempPath != null) {
                // The timestamp file name gives each capture its own file in the temp directory.
                File file = new File(tempPath + "/", System.currentTimeMillis() + ".jpg");
                coverUri = Uri.fromFile(file);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to this Uri, which is why coverUri has to be a
                // field that survives until onActivityResult.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.disk_is_not_mounted), Toast.LENGTH_SHORT).show();
        }
    }

    private void chooseFromAlbums() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * Decodes the chosen or captured image from its Uri and saves a scaled copy; returns the
     * copy's path, or null when opening or reading the Uri throws or saveToTemp fails.
     */
    private String saveCover(Uri uri) {
        String coverPath = null;
        ContentResolver cr = getContentResolver();
        try {
            InputStream in = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            coverPath = saveToTemp(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return coverPath;
    }

    /**
     * Writes the bitmap to a new timestamp-named JPEG in the temp directory after passing it to
     * Utils.scaleBitmap with 120 by 120, at quality 80. Returns the full path, or null when the
     * directory is unavailable or the write throws.
     */
    private String saveToTemp(Bitmap bitmapSrc) {
        String temp = null;
        String tempPath = FileUtils.getTempPath(getApplicationContext());
        if(tempPath != null) {
            String name = System.currentTimeMillis() + ".jpg";
            File file = new File(tempPath , name);
            try {
                FileOutputStream stream = new FileOutputStream(file);
                Bitmap newBitmap = Utils.scaleBitmap(bitmapSrc, 120, 120);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.flush();
                stream.close();
                // Assigned only after compress, flush and close succeed, so a failed write returns
                // null rather than the path of a partial file.
                temp = tempPath + "/" + name;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Sends the create request with everything collected. Only success starts the upload chain;
     * the other callbacks close the loading window and show a message.
     */
    private void httpRequestCreateEvent() {
        showLoadWindow(getString(R.string.event_create_notice));
        final HttpLive volley = new HttpLive(getApplicationContext(), "api.livebox.example", 3);
        HttpLive.EventCreateParam param = new HttpLive.EventCreateParam();
        param.boxSn = sn;
        param.eventName = eventEntity.name;
        param.eventSummary = eventEntity.summary;
        // The server takes whole seconds as int; e.g. 1,700,000,000,123 ms divides to
        // 1,700,000,000 s, which fits below the int limit of 2,147,483,647.
        param.startTime = Long.valueOf(eventEntity.beginTs / 1000).intValue();
        param.endTime = Long.valueOf(eventEntity.endTs / 1000).intValue();
        param.livePlatformId = eventEntity.platformId;
        param.livePlatformUrl = eventEntity.platformUrl;
        param.pushUrl = eventEntity.pushUrl;
        volley.setParam(param);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                dismissPopupWindow();
                Toast.makeText(getApplicationContext(), getString(R.string.event_create_success), Toast.LENGTH_SHORT).show();
                // The result is set before any upload runs, so the caller is told the event exists
                // even if the cover or introductory upload later fails.
                setResult(Activity.RESULT_OK);
                // The id must be in the handler before the first message, because both uploads
                // read it from there.
                handler.setEventId(volley.getId());
                // First message; the handler's counter is 2, so it starts the cover step.
                handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
            }

            @Override
            public void error(String result) {
                dismissPopupWindow();
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                dismissPopupWindow();
                Toast.makeText(getApplicationContext(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        volley.start();
    }

    /**
     * Uploads the single cover file for the new event. Success and error both send the next
     * message, so a failed cover does not stop the introductory step; with no cover path the next
     * message is sent at once.
     */
    private void httpRequestCover(String eventId, String eventCoverPath) {
        if(eventCoverPath != null && !eventCoverPath.isEmpty()) {
            HttpLiveFeatureSet volley = new HttpLiveFeatureSet(getApplicationContext(), "api.livebox.example",
                    eventId, new HttpUploadBase.CallBack() {
                @Override
                public void progress(int num) {
                    String notice = getString(R.string.set_event_cover_notice);
                    // The loading window shows a fixed notice here; the progress count is not
                    // used.
                    showLoadWindow(notice);
                }

                @Override
                public void success(List<String> urlList) {
                    LogUtils.d(TAG, "httpRequestCover success :" + urlList.toString());
                    dismissPopupWindow();
                    Toast.makeText(getApplicationContext(), getString(R.string.set_event_cover_success_notice), Toast.LENGTH_SHORT).show();
                    handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
                }

                @Override
                public void error(int num) {
                    dismissPopupWindow();
                    Toast.makeText(getApplicationContext(), getString(R.string.set_event_cover_fail_notice), Toast.LENGTH_SHORT).show();
                    handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
                }
            });
            List<String> list = new ArrayList<>();
            list.add(eventCoverPath);
            // The cover goes as a one-element list, tagged with the cover type from
            // LiveFeatureActivity.
            volley.setParam(list, LiveFeatureActivity.TYPE_LIVE_COVER);
            volley.start();
        } else {
            handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
        }
    }

    /**
     * Uploads all introductory images in one request. As with the cover, both outcomes and the
     * empty-list case send the next message, which makes the handler finish the screen.
     */
    private void httpRequestIntroductory(String eventId, List<String> pathList) {
        if(pathList != null && pathList.size() != 0) {
            HttpLiveFeatureSet request = new HttpLiveFeatureSet(instance, "api.livebox.example",
                    eventId, new HttpUploadBase.CallBack() {
                @Override
                public void progress(int num) {
                    String notice = instance.getString(R.string.upload_picture_notice);
                    // The progress count is formatted into the notice, so the loading text can
                    // change as the upload advances.
                    notice = String.format(notice, num);
                    showLoadWindow(notice);
                }

                @Override
                public void success(List<String> urlList) {
                    LogUtils.d(TAG, "httpRequestIntroductory success :" + urlList.toString());
                    dismissPopupWindow();
                    Toast.makeText(instance, getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                    handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
                }

                @Override
                public void error(int num) {
                    dismissPopupWindow();
                    String notice = instance.getString(R.string.upload_fail);
                    // The error count is formatted into the failure message the same way.
                    notice = String.format(notice, num);
                    Toast.makeText(instance, notice, Toast.LENGTH_SHORT).show();
                    handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
                }
            });
            request.setParam(pathList, LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY);
            request.start();
        } else {
            handler.obtainMessage(EventCreateHandler.MSG_WHAT_UPLOAD).sendToTarget();
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled sub-screen leaves the entity as it was. Each
     * branch marks this screen's result OK once new data arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_PLATFORM_CONFIGURE) {
                // An OK result without the platform extra is ignored.
                if(data.hasExtra(PARAM_PLATFORM_CONTENT)) {
                    setResult(RESULT_OK);
                    LivePlatformContent content = (LivePlatformContent)data.getSerializableExtra(PARAM_PLATFORM_CONTENT);
                    eventEntity.platformId = content.platformId;
                    eventEntity.platformUrl = content.platformUrl;
                    eventEntity.pushUrl = content.pushUrl;

                    judgeEventContent();

                    //显示直播平台配置参数
                    TypedArray typedArray = getResources().obtainTypedArray(R.array.live_platform_icon);
                    // platformId is treated as 1-based: id 2 selects element 1 of both the name
                    // and icon arrays. An id of 0 or less shows the prompt text and hides the
                    // icon.
                    if(eventEntity.platformId > 0) {
                        txtLivePlatform.setText(getResources().getStringArray(R.array.live_platform_name)[eventEntity.platformId-1]);
                        imgLivePlatform.setVisibility(View.VISIBLE);
                        imgLivePlatform.setImageDrawable(typedArray.getDrawable(eventEntity.platformId-1));
                    }else {
                        txtLivePlatform.setText(getString(R.string.choose_live_platform));
                        imgLivePlatform.setVisibility(View.GONE);
                    }
                    //回收资源
                    typedArray.recycle();
                    LogUtils.d(TAG, "直播平台配置 platformId:" + eventEntity.platformId
                            + ", platformUrl:" + eventEntity.platformUrl + ", pushUrl:" + eventEntity.pushUrl);
                }
            } else if(requestCode == REQUEST_CODE_INTRODUCTORY) {
                if(data.hasExtra(PARAM_INTRODUCTORY_PATH)) {
                    setResult(RESULT_OK);
                    // Replaces the whole list; the stored paths are uploaded only after the event
                    // is created.
                    eventEntity.leadPathUrl = data.getStringArrayListExtra(PARAM_INTRODUCTORY_PATH);
                    LogUtils.d(TAG, "引导页图片本地路径：" + eventEntity.leadPathUrl.toString());
                }
            } else if(requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                // The capture intent's data is not read; the image is taken from coverUri, set in
                // takePicture before launch.
                setResult(RESULT_OK);
                eventEntity.coverLocalPath = saveCover(coverUri);
                LogUtils.d(TAG, "封面图片本地路径：" + eventEntity.coverLocalPath);

                // The preview is decoded from the saved scaled copy, not from the original image.
                Bitmap b = BitmapFactory.decodeFile(eventEntity.coverLocalPath);
                imgLiveCover.setImageBitmap(b);
            } else if(requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
                setResult(RESULT_OK);
                // The picker returns the chosen image's content Uri in the result intent.
                coverUri = data.getData();
                eventEntity.coverLocalPath = saveCover(coverUri);
                LogUtils.d(TAG, "封面图片本地路径：" + eventEntity.coverLocalPath);

                Bitmap b = BitmapFactory.decodeFile(eventEntity.coverLocalPath);
                imgLiveCover.setImageBitmap(b);
            }
        }
    }

    /**
     * Prepares state that initViews reads: the year for the pickers, the instance reference, a
     * fresh entity and the handler. It also sets the default times, e.g. min_ts at 10:00 gives a
     * begin of 10:00 and an end of 14:00.
     */
    @Override
    protected void initVariables() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        year = calendar.get(Calendar.YEAR);

        instance = this;
        eventEntity = new EventEntity();
        handler = new EventCreateHandler();

        if(getIntent() != null) {
            if(getIntent().hasExtra(PARAM_SN)) {
                sn = getIntent().getStringExtra(PARAM_SN);
            }
            if(getIntent().hasExtra(PARAM_MIN_TS)) {
                minTs = getIntent().getLongExtra(PARAM_MIN_TS, 0);
                eventEntity.beginTs = minTs;
                eventEntity.endTs = minTs+DEFAULT_TIME;
            }
        }
    }

    /**
     * Binds the rows to this click listener and shows the entity's initial times. The pickers are
     * built before setTime is called on them, and the popups are built last for reuse.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {

        setContentView(R.layout.activity_create_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        btnCreate = (Button) findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(this);

        lyLiveTitle = (RelativeLayout) findViewById(R.id.lyLiveTitle);
        lyLiveTitle.setOnClickListener(this);
        txtLiveTitle = (TextView) findViewById(R.id.txtLiveTitle);

        lyLiveSummary = (RelativeLayout) findViewById(R.id.lyLiveSummary);
        lyLiveSummary.setOnClickListener(this);
        txtLiveSummary = (TextView) findViewById(R.id.txtLiveSummary);

        lyLivePlatformConfigure = (RelativeLayout) findViewById(R.id.lyLivePlatformConfigure);
        lyLivePlatformConfigure.setOnClickListener(this);
        imgLivePlatform = (ImageView) findViewById(R.id.imgLivePlatform);
        txtLivePlatform = (TextView) findViewById(R.id.txtLivePlatform);

        lyLiveCover = (RelativeLayout) findViewById(R.id.lyLiveCover);
        lyLiveCover.setOnClickListener(this);
        imgLiveCover = (ImageView) findViewById(R.id.imgLiveCover);

        lyLiveIntroductory = (RelativeLayout) findViewById(R.id.lyLiveIntroductory);
        lyLiveIntroductory.setOnClickListener(this);

        lyBeginTs = (RelativeLayout) findViewById(R.id.lyBeginTs);
        lyBeginTs.setOnClickListener(this);
        txtBeginTs = (TextView) findViewById(R.id.txtBeginTs);
        lyEndTs = (RelativeLayout) findViewById(R.id.lyEndTs);
        lyEndTs.setOnClickListener(this);
        txtEndTs = (TextView) findViewById(R.id.txtEndTs);

        lyEventOperate = (LinearLayout) findViewById(R.id.lyEventOperate);
        chBoxShare = (CheckBox) findViewById(R.id.chBoxShare);
        chBoxShare.setOnClickListener(this);
        chBoxDel = (CheckBox) findViewById(R.id.chBoxDel);
        chBoxDel.setOnClickListener(this);

        initBeginTimePicker();
        initEndTimePicker();
        // The wheels open on the stored times rather than the current clock.
        tpBeginView.setTime(new Date(eventEntity.beginTs));
        tpEndView.setTime(new Date(eventEntity.endTs));
        txtBeginTs.setText(Utils.getTime(new Date(eventEntity.beginTs)));
        txtEndTs.setText(Utils.getTime(new Date(eventEntity.endTs)));

        //显示创建直播活动按钮，隐藏直播活动管理选项
        btnCreate.setVisibility(View.VISIBLE);
        // The sharing and deletion options are hidden while the screen is in create mode.
        lyEventOperate.setVisibility(View.GONE);
        toolbar.setTitle(R.string.create_live_event);

        // Each popup is built once here; onClick only shows it.
        initSummaryWindow();
        initTitleWindow();
        initCoverWindow();
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyLiveTitle:
                // Dims the activity to half opacity behind the popup; each popup's dismiss
                // listener sets it back to 1.
                Utils.backgroundAlpha(instance, 0.5f);
                titleWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, -titleWindow.getHeight());
                // Opens the keyboard straight away so the user can type into the popup's EditText.
                Utils.showSoftInput(instance);
                break;
            case R.id.lyLiveSummary:
                Utils.backgroundAlpha(instance, 0.5f);
                summaryWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, -summaryWindow.getHeight());
                Utils.showSoftInput(instance);
                break;
            case R.id.lyLivePlatformConfigure:
                // Passes the current platform values so the configuration screen receives what was
                // already chosen; the reply arrives under REQUEST_CODE_PLATFORM_CONFIGURE.
                LivePlatformConfigureActivity.startForResult(instance, true, eventEntity.id,
                        new LivePlatformContent(eventEntity.platformId, eventEntity.platformUrl, eventEntity.pushUrl),
                        REQUEST_CODE_PLATFORM_CONFIGURE);
                break;
            case R.id.lyLiveCover:
                Utils.backgroundAlpha(instance, 0.5f);
                coverWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, -coverWindow.getHeight());
                break;
            case R.id.lyLiveIntroductory:
                // Passes the current introductory path list, which the reply under
                // REQUEST_CODE_INTRODUCTORY replaces.
                LiveFeatureActivity.startForResult(instance, eventEntity.id, true,
                        LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY, eventEntity.leadPathUrl, REQUEST_CODE_INTRODUCTORY);
                break;
            case R.id.lyBeginTs:
                tpBeginView.show();
                break;
            case R.id.lyEndTs:
                tpEndView.show();
                break;
            case R.id.btnCreate:
                // Reachable only while judgeEventContent has enabled the button.
                httpRequestCreateEvent();
                break;
            default:
                break;
        }
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.lyRoot);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The toolbar home arrow closes the screen; the event is then passed on to the
            // superclass as well.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Runs the uploads one after another: cover first, then introductory images, then closes the screen.
    private class EventCreateHandler extends Handler {
        /**
         * The only message code this handler acts on; any other code is ignored.
         */
        public static final int MSG_WHAT_UPLOAD = 0x01;
        /**
         * Steps left: 2 starts the cover upload, 1 starts the introductory upload, and 0 or less
         * closes the screen.
         */
        private int uploadTaskNum = 2;
        /**
         * Set by the create callback before the first message, and passed to both uploads.
         */
        private String eventId;

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_WHAT_UPLOAD) {
                // Trace: create success sends a message with the counter at 2 (cover, then 1); the
                // cover's end sends the next (introductory, then 0); the last sends one more
                // (finish, then -1).
                if(uploadTaskNum == 2) {
                    httpRequestCover(eventId, eventEntity.coverLocalPath);
                } else if(uploadTaskNum == 1) {
                    httpRequestIntroductory(eventId, eventEntity.leadPathUrl);
                } else {
                    // Closes any loading window still showing before the activity finishes.
                    dismissPopupWindow();
                    finish();
                }
                // Decremented after dispatch. A step that sends its message immediately still sees
                // the new count, because sendToTarget only queues the message and it runs after
                // this method returns.
                uploadTaskNum--;
            }
        }
    }
}
