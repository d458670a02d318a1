/*
 * Sends SIGNAL_FORMAT_GET requests with an empty JSON body, either once through clientAction or on
 * a repeating timer. runTask replaces any earlier timer and task with new ones. The new task runs
 * at once and again every 5000 ms after each run ends, on the Timer's own thread, passing the
 * listener from the constructor. stopTask may be called when nothing is running.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SignalFormatGetAction extends BaseAction {
    private final int DEFAULT_PERIOD = 5 * 1000;//5s

    private TimerTask task;
    private Timer timer;

    private ActionListener actionListener;

    public SignalFormatGetAction() {

    }

    public SignalFormatGetAction(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        // The object argument is ignored; the timer passes null.
        actionListener.queueSendMessageList(createMessage());
    }

    private BTMessage createMessage() {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.SIGNAL_FORMAT_GET;
        message.content = createContent();
        // An empty map serializes to "{}", two characters, giving length bytes 0x00 and 0x02.
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent() {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject;
    }

    public void runTask() {
        stopTask();
        task = new TimerTask() {
            @Override
            public void run() {
                clientAction(actionListener, null);
            }
        };
        timer = new Timer();
        timer.schedule(task, 0, DEFAULT_PERIOD);
    }

    public void stopTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
