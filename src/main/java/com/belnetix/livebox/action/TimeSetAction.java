/*
 * Sends a timestamp in a TIME_SET message whose body holds it under the ts key. clientAction
 * parses the argument's string form as a long, so either a Long or a numeric String works. A null
 * argument sends nothing.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSetAction extends BaseAction {

    private final String PARAM_TS = "ts";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            // A non-numeric value such as "abc" throws NumberFormatException here, which is not
            // caught, and nothing is queued.
            long ts = Long.valueOf(object.toString());
            actionListener.queueSendMessageList(createMessage(ts));
        }
    }

    private BTMessage createMessage(long ts) {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.TIME_SET;
        // A ts of 12345 gives {"ts":12345}, 12 characters, so the length bytes are 0x00 and 0x0C.
        message.content = createContent(ts);
        //设置content length;
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent(long ts) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PARAM_TS, ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
