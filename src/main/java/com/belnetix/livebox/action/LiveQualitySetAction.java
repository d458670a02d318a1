/*
 * Sends a requested live quality as a LIVE_QUALITY_SET message whose content is {"quality": n}.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Set live quality implementation class
 */
public class LiveQualitySetAction extends BaseAction {

    private final String PARAM_QUALITY = "quality";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            // obj must be an Integer; it is unboxed here, and any other type throws
            // ClassCastException. A null obj sends nothing.
            int quality = (Integer) obj;
            actionListener.queueSendMessageList(createMessage(quality));
        }
    }

    /**
     * Create message entity
     */
    private BTMessage createMessage(int quality) {
        BTMessage bt = new BTMessage();
        bt.protocolVersion = BTMessage.SERVER_VERSION;
        bt.type = Function.LIVE_QUALITY_SET;
        bt.content = createContent(quality);
        // Character length as two bytes, high byte first. For quality 2 the text {"quality":2} has
        // 13 characters, giving 0x00 and 0x0D.
        bt.contentLen[0] = (byte) ((bt.content.toString().length() >> 8) & 0xff);
        bt.contentLen[1] = (byte) ((bt.content.toString().length()) & 0xff);
        return bt;
    }

    /**
     * Create message entity contents
     */
    private JSONObject createContent(int quality) {
        // Builds the JSON from a one-entry map, so the content holds only the quality key.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(PARAM_QUALITY, quality);

        JSONObject json = new JSONObject(map);
        return json;
    }

}
