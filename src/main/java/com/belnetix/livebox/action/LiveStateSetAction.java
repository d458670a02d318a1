/*
 * Sends a request to change the live state as a LIVE_STATE_SET message whose content is {"open":
 * n}.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Set live state implementation class
 */
public class LiveStateSetAction extends BaseAction {
    private final String PARAM_OPEN = "open";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            // obj is unboxed from an Integer, so any other type throws ClassCastException. A null
            // obj sends nothing.
            int open = (Integer) obj;
            // Send message
            actionListener.queueSendMessageList(createMessage(open));
        }
    }

    /**
     * Create message entity
     */
    private BTMessage createMessage(int open) {
        BTMessage bt = new BTMessage();
        // Unlike the other builders shown, this one does not assign protocolVersion.
        bt.type = Function.LIVE_STATE_SET;
        bt.content = createContent(open);
        // Two-byte big-endian character count. open 1 gives {"open":1}, which has 10 characters,
        // so the bytes are 0x00 and 0x0A.
        bt.contentLen[0] = (byte) ((bt.content.toString().length() >> 8) & 0xff);
        bt.contentLen[1] = (byte) ((bt.content.toString().length()) & 0xff);
        return bt;
    }

    /**
     * Create message entity contents
     */
    private JSONObject createContent(int open) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(PARAM_OPEN, open);

        JSONObject json = new JSONObject(map);
        return json;
    }

}
