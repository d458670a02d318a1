/*
 * Turns calls made on any thread into callbacks on the main thread: each send method posts a
 * message code, and handleMessage routes it to an empty hook that a subclass overrides.
 */
package com.belnetix.livebox.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * Main-thread handler between a host activity's toolbar and its fragment. Its own message codes
 * are below 100; subclasses use 100 and up and call super.handleMessage first.
 */
public class BaseHandler<T> extends Handler {

    private static final int WHAT_CONFIRM = 1;
    private static final int WHAT_CANCEL = 2;
    private static final int WHAT_UPDATE_LIST = 4;

    /**
     * Bound to the main looper, so the hooks run on the UI thread even when the handler is built
     * or messaged from another thread.
     */
    public BaseHandler() {
        super(Looper.getMainLooper());
    }

    public void sendMessageConfirm() {
        sendEmptyMessage(WHAT_CONFIRM);
    }

    public void sendMessageCancel() {
        sendEmptyMessage(WHAT_CANCEL);
    }

    /**
     * The list travels as the message object and is cast back to List<T> when it is handled.
     */
    public void sendMessageUpdateList(List<T> list) {
        obtainMessage(WHAT_UPDATE_LIST, list).sendToTarget();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // Codes not listed here fall through with nothing done, which leaves them to the subclass.
        switch (msg.what) {
            case WHAT_CONFIRM:
                confirm();
                break;
            case WHAT_CANCEL:
                cancel();
                break;
            case WHAT_UPDATE_LIST:
                updateList((List<T>) msg.obj);
                break;
        }
    }

    protected void confirm() {
    }

    protected void cancel() {
    }

    protected void back() {
    }

    protected void updateList(List<T> list) {
    }
}
