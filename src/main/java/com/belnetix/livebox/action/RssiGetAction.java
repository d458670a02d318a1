/*
 * Queues RSSI_GET requests with an empty JSON body, once per clientAction call or repeatedly from
 * a Timer. runTask cancels any running timer, then schedules a new task with no initial delay and
 * a 5000 ms period. Each run calls clientAction on the Timer's thread with the listener given to
 * the constructor. stopTask cancels and clears both objects.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RssiGetAction extends BaseAction {

    private final int DEFAULT_PERIOD = 5 * 1000;//5s

    private TimerTask task;
    private Timer timer;

    private ActionListener actionListener;

    public RssiGetAction() {

    }

    /**
     * Only this constructor sets the listener that runTask's timer uses.
     */
    public RssiGetAction(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        actionListener.queueSendMessageList(createMessage());
    }

    private BTMessage createMessage() {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.RSSI_GET;
        message.content = createContent();
        // The body is always "{}", so the length bytes are 0x00 and 0x02.
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent() {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject;
    }

    public void runTask(){
        // A cancelled Timer and an already scheduled TimerTask cannot be scheduled again, so both
        // are recreated after the old ones are stopped.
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
