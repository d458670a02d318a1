/*
 * Queues an UPDATE message whose JSON body carries the path and version from an UpgradeInfo.
 * clientAction casts its argument and skips null. createMessage sets the header and the two-byte
 * body length, and createContent fills the body. Neither field is checked before sending.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeAction extends BaseAction {

    private final String PARAM_PATH = "path";
    private final String PARAM_VERSION = "version";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            UpgradeInfo upgradeInfo = (UpgradeInfo) object;
            actionListener.queueSendMessageList(createMessage(upgradeInfo));
        }
    }

    private BTMessage createMessage(UpgradeInfo upgradeInfo) {
        BTMessage message = new BTMessage();
        message.protocolVersion = BTMessage.SERVER_VERSION;
        message.type = Function.UPDATE;
        // With path "a" and version "2" the body is {"path":"a","version":"2"}, 26 characters, so
        // contentLen is 0x00 and 0x1A.
        message.content = createContent(upgradeInfo);
        //设置content length;
        message.contentLen[0] = (byte) (message.content.toString().length() >> 8 & 0xFF);
        message.contentLen[1] = (byte) (message.content.toString().length() & 0xFF);
        return message;
    }

    private JSONObject createContent(UpgradeInfo upgradeInfo) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PARAM_PATH, upgradeInfo.path);
            jsonObject.put(PARAM_VERSION, upgradeInfo.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Holder filled by the caller. toString prints a null field as null inside the quotes, for
     * example path='null'.
     */
    public static class UpgradeInfo {
        public String path;
        public String version;

        @Override
        public String toString() {
            return "UpgradeInfo{" +
                    "path='" + path + '\'' +
                    ", version='" + version + '\'' +
                    '}';
        }
    }


}
