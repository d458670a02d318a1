/*
 * Sends the chosen signal mode and format as a SIGNAL_FORMAT_SET message. clientAction takes a
 * SignalFormatEntity, createMessage sets the header, and createContent places both ints in the
 * JSON body. The body's text length is then written as two bytes, high first. A null argument
 * sends nothing.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignalFormatSetAction extends BaseAction {

    /**
     * Values for mode; createContent copies whatever int it is given.
     */
    public static int MODE_AUTO = 0;
    public static int MODE_MANUAL = 1;

    private final String PARAM_MODE = "mode";
    private final String PARAM_SIGNAL_FORMAT = "signal_format";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            SignalFormatEntity entity = (SignalFormatEntity) object;
            actionListener.queueSendMessageList(createMessage(entity));

        }
    }

    private BTMessage createMessage(SignalFormatEntity entity) {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.SIGNAL_FORMAT_SET;
        // For example, {"mode":1,"signal_format":3} is 28 characters in either key order, giving
        // length bytes 0x00 and 0x1C.
        message.content = createContent(entity.mode, entity.signalFormat);
        //设置content length;
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent(int mode, int signalFormat) {
        Map<String, Integer> map = new HashMap<>();
        map.put(PARAM_MODE, mode);
        map.put(PARAM_SIGNAL_FORMAT, signalFormat);
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject;
    }

    public static class SignalFormatEntity {
        public int mode;
        public int signalFormat;
    }
}
