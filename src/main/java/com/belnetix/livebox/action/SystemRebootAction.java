/*
 * Queues a SYSTEM_REBOOT message each time clientAction runs; the argument is ignored and the body
 * is an empty JSON object. There is no null check and no guard against repeats, so every call
 * queues another message. The two length bytes are always 0x00 and 0x02, the length of "{}".
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemRebootAction extends BaseAction{

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        actionListener.queueSendMessageList(createMessage());
    }

    private BTMessage createMessage() {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.SYSTEM_REBOOT;
        message.content = createContent();
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent() {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject;
    }

}
