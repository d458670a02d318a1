/*
 * Polls the network connection state by building NETWORK_STATE_GET messages whose content is an
 * empty JSON object and handing each one to ActionListener.queueSendMessageList. runTask fires
 * once immediately and then every 5 seconds on a Timer thread, using the listener from the
 * one-argument constructor, so an instance built without a listener should not run it. stopTask
 * cancels the polling.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Access to the network connection state implementation class
 */
public class NetworkStateGetAction extends BaseAction {
    private ActionListener actionListener;
    private Timer timer;
    private TimerTask task;
    /**
     * Interval between runs in milliseconds, 5 seconds.
     */
    private final int DEFAULT_PERIOD = 5 * 1000;

    public NetworkStateGetAction() {

    }

    public NetworkStateGetAction(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        // Sends through the listener parameter; obj is ignored.
        actionListener.queueSendMessageList(createMessage());
    }

    /**
     * Create message entity
     */
    private BTMessage createMessage() {
        BTMessage bt = new BTMessage();
        bt.protocolVersion = BTMessage.SERVER_VERSION;
        bt.type = Function.NETWORK_STATE_GET;
        bt.content = createContent();
        // Splits the character length of the JSON text into two bytes, high byte first. "{}" gives
        // 0x00 and 0x02, and lengths over 65535 keep only their low 16 bits.
        bt.contentLen[0] = (byte) ((bt.content.toString().length() >> 8) & 0xff);
        bt.contentLen[1] = (byte) ((bt.content.toString().length()) & 0xff);
        return bt;
    }

    /**
     * Create message entity contents
     */
    private JSONObject createContent() {
        Map<String, String> map = new HashMap<String, String>();

        JSONObject json = new JSONObject(map);
        return json;
    }

    public void runTask() {
        // Removes any existing schedule so that calling runTask twice does not double the request
        // rate.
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
        // Cancelling and nulling both fields makes later calls do nothing until runTask starts a
        // new timer.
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
