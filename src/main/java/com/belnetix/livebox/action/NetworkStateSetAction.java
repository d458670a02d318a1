/*
 * Builds a NETWORK_STATE_SET message from a NetworkStateInfo and queues it on the listener.
 * clientAction casts its argument and passes it to createMessage. createMessage sets the header
 * and calls createContent for the JSON body, then stores the body's character count as two bytes.
 * A null argument sends nothing.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkStateSetAction extends BaseAction {

    /**
     * Values for networkType. The int is copied into the body unchecked, so any other number is
     * sent as given.
     */
    public static final int NETWORK_TYPE_CARD = 1;
    public static final int NETWORK_TYPE_WIFI = 2;

    private final String PARAM_NETWORK_TYPE = "network_type";
    private final String PARAM_SSID = "ssid";
    private final String PARAM_SECURITY = "security";
    private final String PARAM_PASSWORD = "password";


    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            // The argument must be a NetworkStateInfo; any other type throws ClassCastException
            // here.
            NetworkStateInfo info = (NetworkStateInfo) object;
            actionListener.queueSendMessageList(createMessage(info));
        }
    }

    private BTMessage createMessage(NetworkStateInfo info) {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.NETWORK_STATE_SET;
        // The body is built before the length because the length is its JSON text's character
        // count, high byte first. For example, 300 characters gives 0x01 then 0x2C; past 65535
        // only the low 16 bits survive.
        message.content = createContent(info);
        //设置content length;
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);

        return message;
    }

    private JSONObject createContent(NetworkStateInfo info) {
        Map<String, Object> data = new HashMap<>();

        data.put(PARAM_NETWORK_TYPE, info.networkType);
        data.put(PARAM_SSID, info.ssid);
        // With no password the key is left out of the body.
        if (info.password != null) {
            data.put(PARAM_PASSWORD, info.password);
        }
        data.put(PARAM_SECURITY, info.security);

        JSONObject content = new JSONObject(data);
        return content;
    }


    public static class NetworkStateInfo {
        public int networkType;
        public String ssid;
        public String password;
        public int security;
    }


}
