/*
 * Edits one text value and, on confirm, sends it to the server through one of four request classes
 * chosen by the host's type. onAttach registers this fragment's BaseHandler with the host, so the
 * host's toolbar buttons end in confirm and cancel here. onCreateView fills the field from the
 * host's content or shows a hint for the type, and confirm rejects empty text, shows a loading
 * window and starts the request. Each send callback dismisses that window and shows a toast. On
 * success it sets RESULT_OK and finishes the host, and for a box name it also updates the cached
 * box model and the stored name.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpBoxName;
import com.belnetix.livebox.http.HttpLiveLimit;
import com.belnetix.livebox.http.HttpLiveSummary;
import com.belnetix.livebox.http.HttpLiveTitle;
import com.belnetix.livebox.interfaces.IFragmentListener;
import com.belnetix.livebox.model.BoxModel;
import com.belnetix.livebox.utils.SharedPrefUtils;

public class LiveTextFragment extends BaseFragment {
    private EditText editInput;
    private TextView txtNotice;
    private TextView txtNoticeContent;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, confirm does nothing.
     */
    private LiveTextListener listener;
    /**
     * Set once the server has taken the new box name.
     */
    private boolean isNameSet;
    /**
     * Kept in a field so the same instance is handed to the host in onAttach and receives every
     * toolbar tap.
     */
    private BaseHandler handler = new BaseHandler() {
        @Override
        protected void confirm() {
            super.confirm();
            if (listener != null) {
                // Only the empty string is rejected here; text made only of spaces passes and is
                // sent.
                if (editInput.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show();
                } else {
                    final String content = editInput.getText().toString();
                    // A type matching none of the four branches sends nothing and shows no loading
                    // window.
                    if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_TITLE) {
                        // The loading window is dismissed by the success, error and session-error
                        // callbacks.
                        showLoadWindow(getString(R.string.common_setting_notice));
                        httpRequestEventName(false, listener.getActivityId(), content);
                    } else if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_SUMMARY) {
                        showLoadWindow(getString(R.string.common_setting_notice));
                        httpRequestEventSummary(false, listener.getActivityId(), content);
                    } else if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_LIMIT) {
                        showLoadWindow(getString(R.string.common_setting_notice));
                        httpRequestLimit(false, listener.getActivityId(), content);
                    } else if (listener.getFragmentType() == LiveTextActivity.TYPE_BOX_NAME) {
                        showLoadWindow(getString(R.string.common_setting_notice));
                        // The box request is keyed by the box sn, not the activity id.
                        httpRequestBoxName(false, listener.getBoxSn(), content);
                    }
                }
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            // Finishes without setting a result, so the launcher receives RESULT_CANCELED.
            getActivity().finish();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LiveTextListener; any other host fails at attach time with the
        // exception below.
        if (context instanceof LiveTextListener) {
            this.listener = (LiveTextListener) context;
            listener.setHandler(handler);
        } else {
            throw new IllegalStateException("must implements IFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // After this, confirm and any late callback see a null listener rather than a closed host.
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_live_text, container, false);
        editInput = (EditText) view.findViewById(R.id.editInput);
        txtNotice = (TextView) view.findViewById(R.id.txtNotice);
        txtNoticeContent = (TextView) view.findViewById(R.id.txtNoticeContent);
        // onAttach runs before this, so the listener is normally set. Each branch puts the host's
        // text in the field with the cursor at its end, e.g. content "Room A" gives selection 6,
        // and falls back to a type-specific hint when the content is null or empty.
        if (listener != null) {
            if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_LIMIT) {
                if (listener.getContent() != null && !listener.getContent().isEmpty()) {
                    editInput.setText(listener.getContent());
                    editInput.setSelection(listener.getContent().length());
                } else {
                    editInput.setHint(R.string.input_live_limit);
                }
                // Numeric input keeps the keyboard to digits, which fits the int parse in
                // httpRequestLimit.
                editInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtNotice.setText(R.string.notice);
                txtNoticeContent.setText(R.string.live_limit_des);
            } else if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_TITLE) {
                if (listener.getContent() != null && !listener.getContent().isEmpty()) {
                    editInput.setText(listener.getContent());
                    editInput.setSelection(listener.getContent().length());
                } else {
                    editInput.setHint(R.string.input_live_title);
                }
                txtNotice.setText(R.string.notice);
                txtNoticeContent.setText(R.string.live_title_des);
            } else if (listener.getFragmentType() == LiveTextActivity.TYPE_BOX_NAME) {
                if (listener.getContent() != null && !listener.getContent().isEmpty()) {
                    editInput.setText(listener.getContent());
                    editInput.setSelection(listener.getContent().length());
                } else {
                    editInput.setHint(R.string.input_box_name);
                }
                txtNotice.setText(R.string.notice);
                txtNoticeContent.setText(R.string.box_name_des);
            } else if (listener.getFragmentType() == LiveTextActivity.TYPE_LIVE_SUMMARY){
                if (listener.getContent() != null && !listener.getContent().isEmpty()) {
                    editInput.setText(listener.getContent());
                    editInput.setSelection(listener.getContent().length());
                } else {
                    editInput.setHint(R.string.input_event_summary_hint);
                }
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on cancel as well as confirm, so the text is stored locally under the box sn only
        // once the server has taken it.
        if (listener.getFragmentType() == LiveTextActivity.TYPE_BOX_NAME && isNameSet) {
            SharedPrefUtils.setBoxName(listener.getBoxSn(), editInput.getText().toString());
        }
    }

    /**
     * With isObtain true it fetches the current limit into the field. With it false it sends num
     * for activityId and handles the reply through the send callbacks below. Either way the
     * request runs only once volley.start() is called.
     */
    private void httpRequestLimit(boolean isObtain, String activityId, String num) {
        final HttpLiveLimit volley = new HttpLiveLimit(getActivity(), "server.example");
        if (isObtain) {
            volley.setParam(activityId);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    // Obtain mode fills the field only when the server gave a value; errors and
                    // session errors leave the field as it was.
                    if (volley.getLimitNum() != null) {
                        editInput.setText(volley.getLimitNum());
                        editInput.setSelection(volley.getLimitNum().length());
                    }
                }

                @Override
                public void error(String result) {

                }

                @Override
                public void cookieError() {

                }
            });
        } else {
            // The text is parsed to an int, e.g. "50" is sent as 50. A number too large for an int
            // is not sent.
            try {
                volley.setParam(activityId, new Integer(num).intValue());
            } catch (NumberFormatException e) {
                // No callback will run on this path, so the loading window shown by confirm is
                // dismissed here before returning.
                dismissPopupWindow();
                Toast.makeText(getActivity(), getString(R.string.live_limit_is_illegal), Toast.LENGTH_SHORT).show();
                return;
            }
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    // The reply can arrive after the fragment has left its activity, when
                    // getActivity() would be null and getString would throw, so the callback
                    // returns early.
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), getString(R.string.configure_success), Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells a launcher that used a request code that the value changed.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();

                }

                @Override
                public void error(String result) {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cookieError() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
                }
            });
        }

        volley.start();
    }

    /**
     * Same two modes as httpRequestLimit, but the title is sent as typed, with no parsing, so no
     * path here skips the callbacks.
     */
    private void httpRequestEventName(boolean isObtain, String activityId, String name) {
        final HttpLiveTitle volley = new HttpLiveTitle(getActivity(), "server.example");
        if (isObtain) {
            volley.setParam(activityId);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (volley.getTitle() != null) {
                        editInput.setText(volley.getTitle());
                        editInput.setSelection(volley.getTitle().length());
                    }
                }

                @Override
                public void error(String result) {

                }

                @Override
                public void cookieError() {

                }
            });
        } else {
            // Sends the title for activityId; success, error and session-error handling match the
            // limit request.
            volley.setParam(activityId, name);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), getString(R.string.configure_success), Toast.LENGTH_SHORT).show();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();

                }

                @Override
                public void error(String result) {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cookieError() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
                }
            });
        }

        volley.start();
    }

    /**
     * Same shape as httpRequestEventName, for the event summary.
     */
    private void httpRequestEventSummary(boolean isObtain, String activityId, String content) {
        final HttpLiveSummary volley = new HttpLiveSummary(getActivity(), "server.example");
        if (isObtain) {
            volley.setParam(activityId);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (volley.getContent() != null) {
                        editInput.setText(volley.getContent());
                        editInput.setSelection(volley.getContent().length());
                    }
                }

                @Override
                public void error(String result) {

                }

                @Override
                public void cookieError() {

                }
            });
        } else {
            volley.setParam(activityId, content);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), getString(R.string.configure_success), Toast.LENGTH_SHORT).show();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();

                }

                @Override
                public void error(String result) {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cookieError() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
                }
            });
        }

        volley.start();
    }

    /**
     * sn and name are final because the send success callback uses them after this method returns.
     */
    private void httpRequestBoxName(boolean isObtain, final String sn, final String name) {
        final HttpBoxName volley = new HttpBoxName(getActivity(), "server.example");
        if (isObtain) {
            volley.setParam(sn);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (volley.getName() != null) {
                        editInput.setText(volley.getName());
                        editInput.setSelection(volley.getName().length());
                    }
                }

                @Override
                public void error(String result) {

                }

                @Override
                public void cookieError() {

                }
            });
        } else {
            // The new name is sent for sn; on success it is also written to the application model
            // and shared preferences before the host closes.
            volley.setParam(sn, name);
            volley.setCallBack(new HttpBase.CallBack() {
                @Override
                public void success() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    if (listener != null) {
                        // Updates the application's cached model for this box; if it has none for
                        // the sn, only the stored name below changes.
                        BoxModel boxModel = LiveBoxApplication.getBoxModel(listener.getBoxSn());
                        if (boxModel != null) {
                            boxModel.setName(name);
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.configure_success), Toast.LENGTH_SHORT).show();
                    // Stored under the sn right away, so the name is kept even though
                    // onDestroyView writes it again.
                    SharedPrefUtils.setBoxName(sn, name);
                    // Set before finish so that onDestroyView, which runs as the host closes, also
                    // writes the field text under the sn.
                    isNameSet = true;
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

                @Override
                public void error(String result) {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void cookieError() {
                    if (!isAdded()) return;
                    dismissPopupWindow();
                    Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
                }
            });
        }

        volley.start();
    }

    /**
     * Host-side values the fragment reads: the create flag, the event id, the box sn, the type
     * constant from LiveTextActivity and the starting text. It extends IFragmentListener, whose
     * setHandler the fragment calls in onAttach.
     */
    public interface LiveTextListener extends IFragmentListener {
        boolean isFromCreateEvent();

        String getActivityId();

        String getBoxSn();

        int getFragmentType();

        String getContent();
    }
}
