/*
 * Lets the user build or edit one picture set of an event (featured images, introductory images or
 * a logo, chosen by the type argument) in a grid. Images come from the system picker, are scaled
 * and saved as JPEG files in a temp folder, and are then either handed back to the caller as paths
 * or, when editing, uploaded, with removed ones deleted on the server. The host activity must
 * implement IPictureManage: it supplies the starting path list, the event id and the create/edit
 * flag, and posts manage, cancel and delete messages to the LiveFeatureHandler it receives in
 * onAttach. Every list change goes through sendMessageUpdateList, so updateList runs later on the
 * handler's thread and keeps the adapter's list, pictureContent and the activity's selected count
 * in step. The caller gets its result through setResult before finish.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.PictureContent;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLiveFeatureDel;
import com.belnetix.livebox.http.HttpLiveFeatureSet;
import com.belnetix.livebox.http.HttpUploadBase;
import com.belnetix.livebox.ui.adapter.PicturePreviewAdapter;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LiveFeatureFragment extends BaseFragment {
    private final String TAG = LiveFeatureFragment.class.getSimpleName();

    private static final String EXTRA_TYPE = "type";

    private int type;   //1为特色图片，2为介绍图片，3为Logo
    /**
     * Host activity, set in onAttach and cleared in onDetach; most methods below dereference it
     * without a null check, so they must run while the fragment is attached.
     */
    private IPictureManage iPictureManage;
    private PicturePreviewAdapter adapter;
    private PictureContent pictureContent;
    private List<PicturePreviewAdapter.ViewContent> viewContentList;
    /**
     * Starts as the list the activity hands over; updatePicturePathList later replaces it with a
     * fresh list, while a successful upload refills whatever list it then refers to.
     */
    private ArrayList<String> picturePathList;
    private Button btnUpload;
    private GridView gridView;
    /**
     * Kept only so onDestroy can cancel an upload still in flight.
     */
    private HttpLiveFeatureSet request;
    /**
     * Created with the fragment and handed to the activity in onAttach; messages posted to it are
     * handled after the current call returns, not inline.
     */
    private LiveFeatureHandler handler = new LiveFeatureHandler();
    /**
     * True between manage() and cancel() or delete(); it switches grid taps from opening the
     * picker to toggling selection.
     */
    private boolean isManage;
    private TextView txtNotice;


    public LiveFeatureFragment() {
        // Required empty public constructor
    }

    /**
     * The type travels in the arguments bundle so it is restored when the framework recreates the
     * fragment through the empty constructor.
     */
    public static LiveFeatureFragment newInstance(int type) {
        LiveFeatureFragment fragment = new LiveFeatureFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Failing fast here means every later call through iPictureManage can assume the activity
        // implements it.
        if(context instanceof IPictureManage) {
            iPictureManage = (IPictureManage)context;
            iPictureManage.setHandler(handler);
            picturePathList = iPictureManage.getPicturePathList();
        } else {
            throw new IllegalStateException("Activity must implements interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering the handler stops the activity from posting messages to a fragment that is
        // no longer attached.
        if(iPictureManage != null) {
            iPictureManage.setHandler(null);
            iPictureManage = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(EXTRA_TYPE);
        }
        // If no arguments were given, type stays 0, which matches none of the three picture types
        // used below.
        pictureContent = new PictureContent(type);
        viewContentList = new ArrayList<>();
        // The adapter keeps viewContentList as its data, so updateList refreshes the grid by
        // rewriting that same list rather than replacing it.
        adapter = new PicturePreviewAdapter(getActivity().getApplicationContext(), viewContentList, type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //增加图片列表
        //到达本页面时由Activity传进图片列表
        if(picturePathList != null && picturePathList.size() != 0) {
            for(int i=0; i<picturePathList.size(); i++) {
                // In create mode each path goes into the second ViewContent slot and otherwise
                // into the first, matching updatePicturePathList, which reads featureLocalPath in
                // create mode and featureNetPath otherwise.
                if(iPictureManage.isCreate()) {
                    pictureContent.addContent(new PicturePreviewAdapter.ViewContent(null, picturePathList.get(i)));
                } else {
                    pictureContent.addContent(new PicturePreviewAdapter.ViewContent(picturePathList.get(i), null));
                }

            }
        } else {
            // With no starting pictures, a single null entry is still added, so the grid never
            // starts with zero cells.
            pictureContent.addContent(null);
        }
        // The refresh is posted instead of called directly, so updateList runs after this
        // lifecycle callback has returned.
        handler.sendMessageUpdateList(pictureContent.getContentList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_feature, container, false);
        btnUpload = (Button)view.findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPicture();
            }
        });

        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isManage) {
                    // Outside manage mode, only a tap on the last cell does anything; for example,
                    // with four cells only position 3 opens the picker.
                    pictureContent.clickItem(position);
                    handler.sendMessageUpdateList(pictureContent.getContentList());
                } else {
                    if (position == viewContentList.size() - 1) {
                        obtainPicture();
                    }
                }
            }
        });

        //1为特色图片，2为介绍图片，3为Logo
        if(type == LiveFeatureActivity.TYPE_LIVE_FEATURE) {
            gridView.setNumColumns(2);
        } else if(type == LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY) {
            gridView.setNumColumns(3);
        } else if(type == LiveFeatureActivity.TYPE_LIVE_LOGO) {
            gridView.setNumColumns(1);
        }

        txtNotice = (TextView)view.findViewById(R.id.txtNotice);
        if(type == LiveFeatureActivity.TYPE_LIVE_FEATURE) {
            txtNotice.setText(getResources().getString(R.string.live_feature_notice));
        } else if(type == LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY) {
            txtNotice.setText(getResources().getString(R.string.live_introductory_notice));
        } else if(type == LiveFeatureActivity.TYPE_LIVE_LOGO) {
            txtNotice.setText(getResources().getString(R.string.live_logo_notice));
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not compared, so any successful result is read as a picked image
        // whose Uri is in data.
        if(resultCode == Activity.RESULT_OK){
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = data.getData();
            try {
                InputStream in = cr.openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                PicturePreviewAdapter.ViewContent viewContent = new PicturePreviewAdapter.ViewContent();
                // saveToTemp fills the new entry with the scaled bitmap and temp file path; the
                // entry is added to the list even when saving fails and leaves it partly empty.
                saveToTemp(bitmap, viewContent);
                pictureContent.addContent(viewContent);
                handler.sendMessageUpdateList(pictureContent.getContentList());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending upload keeps its callbacks from reaching a destroyed fragment;
        // dismissPopupWindow closes the load window that upload progress may have opened.
        super.onDestroy();
        if(request != null) {
            request.cancel();
        }
        dismissPopupWindow();
    }

    /**
     * Passed to startActivityForResult; onActivityResult does not check it.
     */
    private final int REQUEST_CODE = 1;
    private void obtainPicture() {
        Intent intent = new Intent();
        //设置intent类型为图片
        intent.setType("image/*");
        //将intent的action设置为获取内存内的内容，获取所有图片
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //打开系统相册,当返回请求码
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Writes a scaled JPEG copy of the picked image to the temp folder and records both the scaled
     * bitmap and the file path in viewContent; if no temp folder is available nothing is written
     * and viewContent is left unchanged.
     */
    private void saveToTemp(Bitmap bitmapSrc, PicturePreviewAdapter.ViewContent viewContent) {
        String tempPath = FileUtils.getTempPath(getActivity());
        if(tempPath != null) {
            // The name is the current time in milliseconds, so two pictures saved within the same
            // millisecond would share a file.
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(tempPath, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Each type is scaled with its own pair of bounds (1280 by 100 for a logo, 1280 by
                // 720 for featured images, 720 by 1280 for introductory images) and saved at JPEG
                // quality 80.
                if(type == LiveFeatureActivity.TYPE_LIVE_LOGO) {
                    viewContent.featureBitmap = Utils.scaleBitmap(bitmapSrc, 1280, 100);
                    viewContent.featureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }  else if(type == LiveFeatureActivity.TYPE_LIVE_FEATURE) {
                    viewContent.featureBitmap = Utils.scaleBitmap(bitmapSrc, 1280, 720);
                    viewContent.featureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } else if(type == LiveFeatureActivity.TYPE_LIVE_INTRODUCTORY){
                    viewContent.featureBitmap = Utils.scaleBitmap(bitmapSrc, 720, 1280);
                    viewContent.featureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                fos.flush();
                fos.close();

                // Set only after the stream has been flushed and closed without an exception, so a
                // failed write leaves featureLocalPath unset even if featureBitmap was already
                // assigned.
                viewContent.featureLocalPath = tempPath + "/" + fileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 更新图片路径列表
     */
    private void updatePicturePathList() {
        // Builds the path list from the grid entries: local paths in create mode, network paths
        // when editing, skipping entries without the matching path, such as the null placeholder
        // cell.
        ArrayList<String> list = new ArrayList<>();
        for(int i=0; i<viewContentList.size(); i++) {
            PicturePreviewAdapter.ViewContent viewContent = viewContentList.get(i);
            if(iPictureManage.isCreate()) {
                if(viewContent.featureLocalPath != null) {
                    list.add(viewContent.featureLocalPath);
                }
            } else {
                if (viewContent.featureNetPath != null) {
                    list.add(viewContent.featureNetPath);
                }
            }
        }
        picturePathList = list;
    }

    /**
     * 上传
     */
    private void uploadPicture() {
        // TODO: 新增时可能连续两次点击
        if(iPictureManage.isCreate()) {
            // In create mode nothing is sent over the network; the local paths go back to the
            // calling activity, which is responsible for them.
            updatePicturePathList();
            getActivity().setResult(Activity.RESULT_OK, EventEditActivity.getIntentIntroductory(picturePathList));
            getActivity().finish();
        } else {
            // Example: entries with a network path A, a local-only B and a local-only C yield the
            // upload list [B, C].
            List<String> uploadFilePathList = new ArrayList<>();
            for (int i = 0; i < viewContentList.size(); i++) {
                PicturePreviewAdapter.ViewContent viewContent = viewContentList.get(i);
                // 网络路径内容为空，且本地路径不为空，则说明是新增的图片
                if (viewContent.featureNetPath == null && viewContent.featureLocalPath != null) {
                    uploadFilePathList.add(viewContent.featureLocalPath);
                }
            }

            if (uploadFilePathList.size() > 0) {
                httpRequestUpload(uploadFilePathList);
            } else {
                // With nothing new to upload the screen closes without setting a result.
                getActivity().finish();
            }
        }
    }

    /**
     * 删除图片
     */
    private void deletePicture() {
        // Only selected entries that already exist on the server contribute, each by the last
        // segment of its network path; for example, a/b/c.jpg gives c.jpg.
        List<String> deleteFileNameList = new ArrayList<>();
        for (int i = 0; i < viewContentList.size(); i++) {
            PicturePreviewAdapter.ViewContent content = viewContentList.get(i);
            if (content.isSelected == true) {
                if (content.featureNetPath != null) {
                    String[] array = content.featureNetPath.split("/");
                    deleteFileNameList.add(array[array.length - 1]);
                }
            }
        }

        // In create mode nothing is on the server yet, so the selection is removed locally without
        // a request.
        if(iPictureManage.isCreate()) {
            delete();
        } else {
            httpRequestDel(deleteFileNameList);
        }
    }

    /**
     * 删除服务器上的图片
     * @param nameList
     */
    private void httpRequestDel(List<String> nameList) {
        // An empty name list means the selection held only local pictures, so they are removed
        // locally at once.
        if(nameList.size() == 0) {
            delete();
            // TODO: 是否需要进行提示
        } else {
            final HttpLiveFeatureDel volley = new HttpLiveFeatureDel(getActivity(), "api.example");
            volley.setParam(iPictureManage.getEventId(), type, nameList);
            volley.setCallBack(new HttpBase.CallBack() {

                @Override
                public void success() {
                    // A screen the user has already left has nothing to tell or update.
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    delete();
                }

                @Override
                public void error(String result) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cookieError() {

                }
            });
            volley.start();
        }

    }

    private void httpRequestUpload(List<String> pathList) {
        // The request is kept in the request field so onDestroy can cancel it; progress, success
        // and error all use the fragment's context, so they rely on that cancel to stop them after
        // destruction.
        if(pathList.size() != 0) {
            request = new HttpLiveFeatureSet(getActivity(), "api.example",
                    iPictureManage.getEventId(), new HttpUploadBase.CallBack() {
                @Override
                public void progress(int num) {
                    // The progress number is formatted into the notice string and the load window
                    // is shown again with each update.
                    String string = getContext().getString(R.string.upload_picture_notice);
                    string = String.format(string, num);
                    showLoadWindow(string);
                }

                @Override
                public void success(List<String> urlList) {
                    Toast.makeText(getActivity(), getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                    // The result holds only the URLs returned for this upload, not pictures that
                    // were already on the server.
                    picturePathList.clear();
                    picturePathList.addAll(urlList);
                    getActivity().setResult(Activity.RESULT_OK,
                            EventCreateActivity.getIntentIntroductory(picturePathList));
                    getActivity().finish();
                }

                @Override
                public void error(int num) {
                    // The error number is formatted into the failure message, and the screen
                    // closes even on failure.
                    String string = getString(R.string.upload_fail);
                    string = String.format(string, num);
                    Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
            request.setParam(pathList, type);
            request.start();
        }
    }


    /**
     * Contract the host activity must fulfil; the fragment calls it for the initial paths, the
     * event id, the create/edit flag and to report how many pictures are selected.
     */
    public interface IPictureManage {
        void setHandler(Handler handler);
        String getEventId();
        /**
         * 历史列表或已上传列表
         * @return
         */
        ArrayList<String> getPicturePathList();
        /**
         * Called from updateList after each refresh with the number of selected entries, for
         * example 2 when two cells are ticked.
         */
        void updateSelectedPicture(int selectedNum);
        /**
         * True when the pictures belong to an event still being created, so paths are kept
         * locally; false when editing, so changes go to the server.
         */
        boolean isCreate();
    }

    /**
     * Inner, non-static handler, so each message acts on this fragment instance; the activity uses
     * the public send methods and the fragment uses sendMessageUpdateList.
     */
    public class LiveFeatureHandler extends Handler {
        /**
         * Message codes; any other what value is ignored by handleMessage.
         */
        private static final int WHAT_UPDATE_LIST = 1;
        private static final int WHAT_MANAGE = 3;
        private static final int WHAT_CANCEL = 4;
        private static final int WHAT_DELETE = 5;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_UPDATE_LIST:
                    updateList(msg.obj);
                    break;
                case WHAT_MANAGE:
                    manage();
                    break;
                case WHAT_CANCEL:
                    cancel();
                    break;
                case WHAT_DELETE:
                    deletePicture();
                    break;
            }
        }

        public void sendMessageManage() {
            Message message = obtainMessage(WHAT_MANAGE);
            message.sendToTarget();
        }

        public void sendMessageCancel() {
            Message message = obtainMessage(WHAT_CANCEL);
            message.sendToTarget();
        }

        public void sendMessageDelete() {
            Message message = obtainMessage(WHAT_DELETE);
            message.sendToTarget();
        }

        private void sendMessageUpdateList(List<PicturePreviewAdapter.ViewContent> viewContentList) {
            Message message = obtainMessage(WHAT_UPDATE_LIST, viewContentList);
            message.sendToTarget();
        }
    }


    /**
     * A null obj is ignored; otherwise the adapter's list is overwritten with the new entries and
     * pictureContent is given that same list, so both describe the same state.
     */
    private void updateList(Object obj) {
        if(obj != null) {
            List<PicturePreviewAdapter.ViewContent> list = (List<PicturePreviewAdapter.ViewContent>) obj;
            viewContentList.clear();
            viewContentList.addAll(list);
            adapter.notifyDataSetChanged();
            pictureContent.setContentList(list);

            // Counts selected entries after the copy, so the activity's count always matches what
            // the grid shows.
            int selectNum = 0;
            for(int i=0; i<viewContentList.size(); i++) {
                if(viewContentList.get(i).isSelected) {
                    selectNum++;
                }
            }
            if(iPictureManage != null) {
                iPictureManage.updateSelectedPicture(selectNum);
            }
        }
    }


    /**
     * Entering manage mode hides the upload button so uploads cannot start while pictures are
     * being selected.
     */
    private void manage() {
        isManage = true;
        btnUpload.setVisibility(View.GONE);
        pictureContent.manage();
        updateList(pictureContent.getContentList());
    }

    private void cancel() {
        isManage = false;
        pictureContent.cancel();
        updateList(pictureContent.getContentList());
        btnUpload.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves manage mode, drops the selected entries through pictureContent, then rebuilds
     * picturePathList from what remains.
     */
    private void delete() {
        isManage = false;
        pictureContent.delete();
        updateList(pictureContent.getContentList());
        btnUpload.setVisibility(View.VISIBLE);
        updatePicturePathList();
        // The result is set without finishing, so the caller receives the trimmed list whenever
        // this screen later closes.
        getActivity().setResult(Activity.RESULT_OK, EventCreateActivity.getIntentIntroductory(picturePathList));
    }

}
