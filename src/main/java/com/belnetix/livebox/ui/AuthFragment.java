/*
 * Runs one step of a multi-screen authentication flow, chosen by the integer type passed to
 * newInstance: types 1 and 2 show stored results, 3, 4, 6 and 7 collect one text value, and 5 and
 * 8 pick an image. The UserInfo.Authentication object comes from the host through FragmentListener
 * in onAttach and is edited in place by each step. next() writes the typed value into it and
 * starts AuthActivity again with the next type, so personal steps run 3, 4, 5 and corporate steps
 * 6, 7, 8. Image steps store a file path on it, and submit() uploads it with HttpUserAuth.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.http.HttpUploadBase;
import com.belnetix.livebox.http.HttpUserAuth;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.UriUtils;
import com.belnetix.livebox.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * this fragment can be used to input information, capture image and display authentication information.
 * ui types:
 * 1. show personal name, id, and authentication result.
 * 2. show corporate name, license, and authentication result.
 * 3. input your full name.
 * 4. input your id number.
 * 5. capture or choose id card image.
 * 6. input your corporate name.
 * 7. input your corporate license number.
 * 8. capture or choose license image.
 */
public class AuthFragment extends BaseFragment {

    /**
     * Both request codes come from the shared RequestCodeGenerate instance when the class is
     * initialized; onActivityResult compares the incoming code against them to tell an album pick
     * from a camera capture.
     */
    private static final int REQUEST_CODE_CHOOSE_IMAGE = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_CAPTURE_IMAGE = RequestCodeGenerate.getInstance().generate();

    private static final String ARG_TYPE = "type";
    private static final String STATE_CAPTURE_IMAGE_URI = "capture_image_uri";

    /**
     * Step selector read from the arguments in onCreate; when absent it stays 0, which falls into
     * the display layout branch of onCreateView and matches no case in initViews.
     */
    private int type;
    /**
     * Only the view fields of the layout chosen for the current type are assigned and the rest
     * stay null, so code touching them must be limited to the matching types, as initViews does.
     */
    private TextView txtNameTitle;
    private TextView txtName;
    private TextView txtIdTitle;
    private TextView txtId;
    private TextView txtAuthTitle;
    private TextView txtAuth;
    private Button btnReAuth;
    private EditText editInput;
    private Button btnNext;
    private FragmentListener listener;
    /**
     * Object returned by the listener in onAttach; next(), onActivityResult and submit() read and
     * write its fields directly, and the same object is handed to AuthActivity.startForResult for
     * the following step.
     */
    private UserInfo.Authentication authentication;
    private ImageView imgPhoto;
    private Button btnCapture;
    private TextView txtNoticeContent;
    private Button btnAlbums;

    /**
     * Set by takePicture just before the camera starts and kept in the saved state, so
     * onActivityResult can read it back for capture results after a recreation.
     */
    private Uri captureImageUri;

    /**
     * Stores the step type in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back.
     */
    public static AuthFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        AuthFragment fragment = new AuthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement FragmentListener; any other context fails here, before initViews
        // needs the authentication object.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
            authentication = listener.getAuthentication();
        } else {
            throw new IllegalStateException("Activity must implements interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_TYPE)) {
            type = getArguments().getInt(ARG_TYPE);
        }
        if (savedInstanceState != null) {
            captureImageUri = savedInstanceState.getParcelable(STATE_CAPTURE_IMAGE_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAPTURE_IMAGE_URI, captureImageUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissPopupWindow();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Three layouts: image picking for 5 and 8, single text entry for 3, 4, 6 and 7, and the
        // result display for every other type, including 1 and 2.
        if (type == 5 || type == 8) {
            view = inflater.inflate(R.layout.fragment_auth_image, container, false);

            imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);

            btnCapture = (Button) view.findViewById(R.id.btnCapture);
            btnCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });

            btnAlbums = (Button) view.findViewById(R.id.btnAlbums);
            btnAlbums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseFromAlbums();
                }
            });
        } else if (type == 3 || type == 4
                || type == 6 || type == 7) {
            view = inflater.inflate(R.layout.fragment_auth, container, false);

            editInput = (EditText) view.findViewById(R.id.editInput);
            txtNoticeContent = (TextView) view.findViewById(R.id.txtNoticeContent);
            // Keeps Next enabled only while the field is non-empty; its starting state comes from
            // the layout. btnNext is looked up after this watcher is added, which works because
            // the watcher only runs when the text later changes.
            editInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            btnNext = (Button) view.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        } else {
            view = inflater.inflate(R.layout.fragment_auth_main, container, false);

            txtNameTitle = (TextView) view.findViewById(R.id.txtNameTitle);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtIdTitle = (TextView) view.findViewById(R.id.txtIdTitle);
            txtId = (TextView) view.findViewById(R.id.txtId);

            txtAuthTitle = (TextView) view.findViewById(R.id.txtAuthTitle);
            txtAuth = (TextView) view.findViewById(R.id.txtAuth);

            btnReAuth = (Button) view.findViewById(R.id.btnReAuth);
            btnReAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reAuth();
                }
            });
        }

        // Runs after the branch above so the fields it touches for the current type are already
        // assigned.
        initViews();

        return view;
    }

    private void initViews() {
        // Each case touches only the views inflated for its own type; types 1 and 2 fill the
        // display layout from the authentication object and leave a field at its layout default
        // when the value is null.
        switch (type) {

            case 3:
                editInput.setHint(R.string.input_name);
                txtNoticeContent.setText(R.string.input_name_notice);
                break;

            case 4:
                // Number-only keyboard for the ID number; case 7 does the same for the license
                // number.
                editInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                editInput.setHint(R.string.input_id_number);
                txtNoticeContent.setText(R.string.input_id_number_notice);
                break;

            case 5:
                btnCapture.setText(R.string.capture_id_card);
                btnAlbums.setText(R.string.upload_image_from_albums);
                break;

            case 1:
                txtIdTitle.setText(R.string.id_card);
                txtNameTitle.setText(R.string.name);
                txtAuthTitle.setText(R.string.id_card_image);

                if (authentication.name != null) {
                    txtName.setText(authentication.name);
                }

                if (authentication.id != null) {
                    txtId.setText(authentication.id);
                }

                // -1: failed, 1: succeeded, otherwise not yet authenticated
                if (authentication.authResult == UserInfo.Authentication.AUTH_FAIL) {
                    txtAuth.setText(R.string.auth_fail);
                } else if (authentication.authResult == UserInfo.Authentication.AUTH_SUCCESS) {
                    txtAuth.setText(R.string.auth_success);
                } else {
                    txtAuth.setText(R.string.auth_un);
                }
                break;

            case 6:
                editInput.setHint(R.string.input_corporate_name);
                txtNoticeContent.setText(R.string.input_corporate_name_notice);
                break;

            case 7:
                editInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                editInput.setHint(R.string.input_corporate_license);
                txtNoticeContent.setText(R.string.input_corporate_license_notice);
                break;

            case 8:
                btnCapture.setText(R.string.capture_license);
                btnAlbums.setText(R.string.upload_image_from_albums);
                break;

            case 2:
                txtIdTitle.setText(R.string.corporate_license);
                txtNameTitle.setText(R.string.corporate_name);
                txtAuthTitle.setText(R.string.corporate_license_image);

                if (authentication.name != null) {
                    txtName.setText(authentication.name);
                }

                if (authentication.id != null) {
                    txtId.setText(authentication.id);
                }

                // Same three-way mapping as case 1: AUTH_FAIL, AUTH_SUCCESS, and any other value
                // shown as not yet authenticated.
                if (authentication.authResult == UserInfo.Authentication.AUTH_FAIL) {
                    txtAuth.setText(R.string.auth_fail);
                } else if (authentication.authResult == UserInfo.Authentication.AUTH_SUCCESS) {
                    txtAuth.setText(R.string.auth_success);
                } else {
                    txtAuth.setText(R.string.auth_un);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave imagePath and the preview as they were. The request code decides
        // where the path comes from: the content URI in the result intent for an album pick, or
        // the file URI set in takePicture for a capture, since the camera writes to that file.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
                Uri uri = data.getData();
                authentication.imagePath = UriUtils.getPath(getActivity(), uri);
            } else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                authentication.imagePath = UriUtils.getPath(getActivity(), captureImageUri);
            }

            // With a null path nothing is decoded; otherwise the file is decoded and passed
            // through Utils.scaleBitmap with 720 and 480 before it becomes the preview.
            if (authentication.imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(authentication.imagePath);
                bitmap = Utils.scaleBitmap(bitmap, 720, 480);
                imgPhoto.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * open ui to authentication again.
     */
    private void reAuth() {
        // Display type 1 restarts the personal flow at step 3; any other type restarts the
        // corporate flow at step 6.
        if (type == 1) {
            AuthActivity.startForResult(getActivity(), authentication, 3);
        } else {
            AuthActivity.startForResult(getActivity(), authentication, 6);
        }
    }

    /**
     * store the input and switch to next step.
     */
    private void next() {
        // Each case saves the field into name or id, tags the record as personal or corporate and
        // opens the next step in a new AuthActivity with the same object; for example type 6
        // stores the corporate name and starts type 7. Types without a case do nothing.
        switch (type) {
            case 3:
                authentication.name = editInput.getText().toString();
                authentication.type = UserInfo.Authentication.TYPE_PERSONAL;

                AuthActivity.startForResult(getActivity(), authentication, 4);
                break;

            case 4:
                authentication.id = editInput.getText().toString();
                authentication.type = UserInfo.Authentication.TYPE_PERSONAL;

                AuthActivity.startForResult(getActivity(), authentication, 5);
                break;

            case 6:
                authentication.name = editInput.getText().toString();
                authentication.type = UserInfo.Authentication.TYPE_CORPORATE;

                AuthActivity.startForResult(getActivity(), authentication, 7);
                break;

            case 7:
                authentication.id = editInput.getText().toString();
                authentication.type = UserInfo.Authentication.TYPE_CORPORATE;

                AuthActivity.startForResult(getActivity(), authentication, 8);
                break;
        }
    }

    private void takePicture() {
        // The photo goes to a new file under FileUtils.getTempPath named by a random UUID, so each
        // capture gets its own file; if that path is null no camera is started and no message is
        // shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = FileUtils.getTempPath(getActivity());
            if (path != null) {
                File file = new File(path + "/", UUID.randomUUID().toString() + ".jpg");
                // Kept in a field because onActivityResult locates the photo through this URI, not
                // through the result intent.
                captureImageUri = Uri.fromFile(file);

                Intent intent = new Intent();
                //调用照相机
                intent.setAction("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.disk_is_not_mounted), Toast.LENGTH_SHORT).show();
        }
    }

    private void chooseFromAlbums() {
        // Lets the user pick any image content; the returned URI is turned into a file path in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * submit user's authentication info.
     */
    public void submit() {
        // Uploading needs an image path set by onActivityResult; without one the user is asked to
        // choose an image instead.
        if (authentication.imagePath != null) {
            httpRequestSubmit();
        } else {
            Toast.makeText(getActivity(), R.string.choose_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void httpRequestSubmit() {
        // Callbacks may arrive after the fragment has been detached, so each returns early when
        // there is no activity. Progress reports show the load window with the count formatted
        // into the notice string; success and error close it and show a toast, and success also
        // returns RESULT_OK to the caller of the host activity and finishes it.
        HttpUserAuth request = new HttpUserAuth(getActivity(), "api-host.example", new HttpUploadBase.CallBack() {
            @Override
            public void success(List<String> urlList) {
                // The user may have left the screen while the upload ran.
                if (getActivity() == null) return;
                dismissPopupWindow();

                Toast.makeText(getActivity(), R.string.submit_auth_success, Toast.LENGTH_SHORT).show();

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void progress(int num) {
                if (getActivity() == null) return;
                String notice = getContext().getString(R.string.upload_picture_notice);
                notice = String.format(notice, num);
                showLoadWindow(notice);
            }

            @Override
            public void error(int errno) {
                if (getActivity() == null) return;
                dismissPopupWindow();
                Toast.makeText(getActivity(), R.string.submit_auth_fail, Toast.LENGTH_SHORT).show();
            }
        });
        // The whole authentication object, including imagePath, is handed to the request before
        // start().
        request.setAuthInfo(authentication);
        request.start();
    }

    /**
     * Implemented by the host activity; onAttach rejects any other.
     */
    public interface FragmentListener {
        UserInfo.Authentication getAuthentication();
    }
}
