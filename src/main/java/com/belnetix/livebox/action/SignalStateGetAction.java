/*
 * Queues SIGNAL_STATE_GET requests, whose body is an empty JSON object, one at a time via
 * clientAction or every 5000 ms via runTask. runTask first stops any timer it started earlier, so
 * at most one repeating task runs per instance, and then fires immediately. The timer runs on its
 * own thread and uses the listener stored by the constructor, which the no-argument constructor
 * leaves unset.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SignalStateGetAction extends BaseAction {
    private final int DEFAULT_PERIOD = 5 * 1000;//5s

    private TimerTask task;
    private Timer timer;

    private ActionListener actionListener;

    public SignalStateGetAction() {

    }

    public SignalStateGetAction(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        // Each call builds a new message; the object argument is not read.
        actionListener.queueSendMessageList(createMessage());
    }

    private BTMessage createMessage() {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.SIGNAL_STATE_GET;
        message.content = createContent();
        // "{}" is two characters, so contentLen becomes 0x00, 0x02.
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

    /**
     * Both fields are cancelled and nulled, so a second stopTask or a later runTask finds nothing
     * left to cancel.
     */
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
