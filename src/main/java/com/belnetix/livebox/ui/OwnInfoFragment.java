/*
 * Shows the signed-in user's profile as a fixed seven-row list and lets the user change the photo
 * or open the nickname and verification screens. The rows are built once in onCreate and filled by
 * loadData from the serialized UserInfo kept in shared preferences. Filled rows go through
 * OwnInfoHandler, which copies them into the list the adapter already holds. A new photo comes
 * back through onActivityResult from the camera or a picker, is shrunk to a small JPEG in the temp
 * directory, and is uploaded. The returned URL is written into the cached UserInfo and the list is
 * reloaded.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUploadBase;
import com.belnetix.livebox.http.HttpUserInfo;
import com.belnetix.livebox.http.HttpUserPhotoSet;
import com.belnetix.livebox.ui.adapter.OwnInfoAdapter;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.widget.CustomRelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OwnInfoFragment extends BaseFragment {

    private final String TAG = "OwnInfoFragment";
    /**
     * Both codes are drawn from the shared generator once, at class load, so they stay fixed for
     * the process and onActivityResult compares against the same values that were passed to
     * startActivityForResult.
     */
    private final static int REQUEST_CODE_CHOOSE_IMAGE = RequestCodeGenerate.getInstance().generate();
    private final static int REQUEST_CODE_CAPTURE_IMAGE = RequestCodeGenerate.getInstance().generate();

    private Button btnLoginOut;
    private CustomRelativeLayout lyContent;
    private ListView listView;
    private OwnInfoAdapter adapter;
    private PopupWindow popupWindowSetPhoto;
    private View view;
    private OwnInfoHandler handler;
    /**
     * This is the same list object handed to the adapter, so its contents are replaced in place
     * and the reference is never reassigned.
     */
    private List<OwnInfoAdapter.ViewContent> viewContentList;
    private UserInfo userInfo;
    /**
     * Set in takePicture before the camera starts and read back in onActivityResult, because the
     * camera writes to this file and the result intent is not used for the capture branch.
     */
    private Uri captureImageUri;

    public static Fragment getInstance() {
        Fragment fragment = new OwnInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView attaches it to the list view.
        initVariables();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_own_info, container, false);
        lyContent = (CustomRelativeLayout) view.findViewById(R.id.lyContent);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickItem(position);
            }
        });
        listView.setAdapter(adapter);
        btnLoginOut = (Button) view.findViewById(R.id.btnLoginOut);
        btnLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOut();
            }
        });
        initPopupWindow();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissPopupWindow();
    }

    private void initVariables() {
        handler = new OwnInfoHandler();
        viewContentList = initList();
        adapter = new OwnInfoAdapter(viewContentList, getActivity());
    }

    /**
     * On a deserialization error, userInfo keeps whatever it held before; if that is null, nothing
     * is sent to the handler and the list stays as it is.
     */
    private void loadData() {
        try {
            userInfo = Utils.deSeriable(SharedPrefUtils.getUserInfo());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (userInfo != null) {
            // tmpList is a new list holding the same ViewContent objects, so the fields below
            // change the shared rows. updateList can then clear viewContentList and refill it from
            // this list without emptying its own source.
            List<OwnInfoAdapter.ViewContent> tmpList = new ArrayList<>();
            tmpList.addAll(viewContentList);

            // The indexes follow initList: 0 photo, 1 nickname, 2 phone (the stored login user), 3
            // personal verification, 4 corporate verification, 5 address. Row 6 is never filled.
            tmpList.get(0).userPhotoNet = userInfo.getUserPhotoNet();
            tmpList.get(1).rightContent = userInfo.getUserName();
            tmpList.get(2).rightContent = SharedPrefUtils.getLoginUser();
            // When a verification record is absent, that row keeps its earlier right-hand text.
            if (userInfo.getPersonalAuthentication() != null) {
                tmpList.get(3).rightContent = userInfo.getPersonalAuthentication().name;
            }
            if (userInfo.getCorporateAuthentication() != null) {
                tmpList.get(4).rightContent = userInfo.getCorporateAuthentication().name;
            }
            tmpList.get(5).rightContent = userInfo.getAddress();

            handler.sendMessageUpdateList(tmpList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        Log.d(TAG, "REQUEST_CODE_CHOOSE_IMAGE:" + REQUEST_CODE_CHOOSE_IMAGE);
        Log.d(TAG, "REQUEST_CODE_CAPTURE_IMAGE:" + REQUEST_CODE_CAPTURE_IMAGE);
        Log.d(TAG, "UserInfoActivity REQUEST_CODE:" + UserInfoActivity.REQUEST_CODE);

        // Only RESULT_OK is handled. The picker supplies its image URI in the result intent, while
        // the camera branch reuses captureImageUri. The verification branch fetches fresh data
        // from the server and returns before setResult. All other OK results, including unmatched
        // codes, mark the host activity's result as OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
                popupWindowSetPhoto.dismiss();
                Uri uri = data.getData();
                httpRequestUpdateUserPhoto(uri);
            } else if (requestCode == UserInfoActivity.REQUEST_CODE) {
                loadData();
            } else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                popupWindowSetPhoto.dismiss();
                httpRequestUpdateUserPhoto(captureImageUri);
            } else if (requestCode == AuthActivity.REQUEST_CODE) {
                httpRequestUserInfo();
                return;
            }
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void initPopupWindow() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_set_head, null);
        TextView txtTakePicture = (TextView) view.findViewById(R.id.txtTakePicture);
        txtTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        TextView txtAlbums = (TextView) view.findViewById(R.id.txtAlbums);
        txtAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFromAlbums();
            }
        });
        // Outside touches are allowed and the window is focusable, so a tap outside or Back
        // dismisses it and runs the dismiss listener below.
        popupWindowSetPhoto = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindowSetPhoto.setOutsideTouchable(true);
        popupWindowSetPhoto.setFocusable(true);
        popupWindowSetPhoto.setAnimationStyle(R.style.ContextMenuAnim);
        popupWindowSetPhoto.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        // Undoes what clickItem row 0 does: the background alpha goes back to 1, and content touch
        // interception is released only after a 100 ms delay.
        popupWindowSetPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utils.backgroundAlpha(getActivity(), 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lyContent.setIntercept(false);
                    }
                }, 100);
            }
        });
    }

    private void takePicture() {
        // If external storage is not mounted, a toast is shown. If the temp path is null, nothing
        // happens and no camera starts.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String tmpPath = FileUtils.getTempPath(getActivity());
            if (tmpPath != null) {
                // The name is the current time in milliseconds plus ".jpg". Through EXTRA_OUTPUT,
                // the camera writes its full image to this file.
                File file = new File(tmpPath + "/", System.currentTimeMillis() + ".jpg");
                captureImageUri = Uri.fromFile(file);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.disk_is_not_mounted), Toast.LENGTH_SHORT).show();
        }
    }

    private void chooseFromAlbums() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
    }

    private void loginOut() {
        // The stored app info is cleared, every tracked activity is destroyed, and then the login
        // screen is opened.
        SharedPrefUtils.removeAppInfo();
        LiveBoxApplication.destroyActivityList();
        LoginActivity.start(getActivity());
    }

    private void authPersonal() {
        // The stored record is passed with one mode value when it exists, and a new empty record
        // with another value when it does not. AuthActivity receives that value as its third
        // argument.
        if (userInfo.getPersonalAuthentication() != null) {
            AuthActivity.startForResult(getActivity(), userInfo.getPersonalAuthentication(), 1);
        } else {
            AuthActivity.startForResult(getActivity(), new UserInfo.Authentication(), 3);
        }
    }

    private void authCorporate() {
        if (userInfo.getCorporateAuthentication() != null) {
            AuthActivity.startForResult(getActivity(), userInfo.getCorporateAuthentication(), 2);
        } else {
            AuthActivity.startForResult(getActivity(), new UserInfo.Authentication(), 6);
        }
    }

    /**
     * Rows 2, 5 and 6 have no action. Row 0 dims the background to half alpha and makes the
     * content intercept touches before showing the photo menu at the bottom of the fragment's
     * view.
     */
    private void clickItem(int position) {
        switch (position) {
            case 0:
                lyContent.setIntercept(true);
                Utils.backgroundAlpha(getActivity(), 0.5f);
                popupWindowSetPhoto.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                break;
            case 1:
                UserInfoActivity.startForResult(getActivity(), UserInfoActivity.TYPE_NICK_NAME);
                break;
            case 3:
                authPersonal();
                break;
            case 4:
                authCorporate();
                break;
            default:
                break;
        }
    }

    /**
     * Each row starts with a title and null right-hand text. The order here fixes the indexes used
     * by loadData and clickItem.
     */
    private List<OwnInfoAdapter.ViewContent> initList() {
        List<OwnInfoAdapter.ViewContent> list = new ArrayList<>();
        String[][] titleArray = {
                {getString(R.string.head), null},
                {getString(R.string.nick_name), null},
                {getString(R.string.phone), null},
                {getString(R.string.personal_auth), null},
                {getString(R.string.corporate_auth), null},
                {getString(R.string.goods_address), null},
                {getString(R.string.message_notification), null}
        };
        for (int i = 0; i < titleArray.length; i++) {
            OwnInfoAdapter.ViewContent viewContent = new OwnInfoAdapter.ViewContent(titleArray[i][0], titleArray[i][1]);
            list.add(viewContent);
        }
        return list;
    }

    /**
     * The chosen image is read through the ContentResolver, decoded, and saved again as a scaled
     * temp JPEG, and that temp file is what gets uploaded. On an IOException or a null temp path,
     * the method returns without uploading and without telling the user.
     */
    private void httpRequestUpdateUserPhoto(Uri uri) {
        ContentResolver cr = getActivity().getContentResolver();
        Bitmap bitmap;
        System.out.println("cr:" + cr + ",uri:" + uri);
        String localPath;
        try {
            InputStream inputStream = cr.openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
            localPath = saveToTemp(bitmap);
            if (localPath == null) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        List<String> list = new ArrayList<>();
        list.add(localPath);

        // Each callback first checks getActivity(), because the fragment may have been detached
        // while the upload ran. Progress shows a loading window, success and error dismiss it, and
        // each outcome shows a toast.
        HttpUserPhotoSet request = new HttpUserPhotoSet(getActivity(), "service.example", new HttpUploadBase.CallBack() {
            @Override
            public void progress(int num) {
                // The user may have left the screen while the upload ran.
                if (getActivity() == null) return;
                String notice = getContext().getString(R.string.set_user_photo_notice);
                showLoadWindow(notice);
            }

            @Override
            public void success(List<String> urlList) {
                if (getActivity() == null) return;
                dismissPopupWindow();
                Toast.makeText(getActivity(), getString(R.string.set_user_photo_success_notice), Toast.LENGTH_SHORT).show();

                // Only a response with exactly one URL updates the cached photo. Any other count
                // leaves the cache unchanged, although loadData still runs.
                if (urlList.size() == 1) {
                    try {
                        UserInfo userInfo = Utils.deSeriable(SharedPrefUtils.getUserInfo());
                        userInfo.setUserPhotoNet(urlList.get(0));
                        SharedPrefUtils.setUserInfo(Utils.seriable(userInfo));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                loadData();
            }

            @Override
            public void error(int num) {
                if (getActivity() == null) return;
                dismissPopupWindow();
                Toast.makeText(getActivity(), getString(R.string.set_user_photo_fail_notice), Toast.LENGTH_SHORT).show();
            }
        });
        request.setUserPhoto(localPath);
        request.start();
    }

    /**
     * Fetches the full user info after a verification screen returns. The result is cached and the
     * list reloaded, the server's error text is shown as a toast, and cookie errors are ignored.
     */
    private void httpRequestUserInfo() {
        final HttpUserInfo volley = new HttpUserInfo(getContext(), "service.example");
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                saveUserInfo(volley.getUserInfo());
                loadData();
            }

            @Override
            public void error(String result) {
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    private void saveUserInfo(UserInfo userInfo) {
        try {
            SharedPrefUtils.setUserInfo(Utils.seriable(userInfo));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved file's path, or null when there is no temp directory or the write fails.
     * For example, temp path "/t" and name "1234.jpg" give "/t/1234.jpg".
     */
    private String saveToTemp(Bitmap bitmapSrc) {
        String s = null;

        String tempPath = FileUtils.getTempPath(getActivity());
        if (tempPath != null) {
            String name = System.currentTimeMillis() + ".jpg";
            File file = new File(tempPath, name);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // The bitmap is scaled to 120 by 120 and compressed as JPEG at quality 80 before
                // the upload, whatever the source size.
                Utils.scaleBitmap(bitmapSrc, 120, 120)
                        .compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                s = tempPath + "/" + name;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Applies a delivered list by copying it into viewContentList in place and notifying the
     * adapter. A null list leaves the rows unchanged.
     */
    private class OwnInfoHandler extends BaseHandler<OwnInfoAdapter.ViewContent> {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

        @Override
        protected void updateList(List<OwnInfoAdapter.ViewContent> list) {
            super.updateList(list);

            if (list != null) {
                viewContentList.clear();
                viewContentList.addAll(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

}
