/*
 * Sends a list of events as one ACTION_SET message. The list is turned into a JSON array with one
 * object per event, holding begin, end and path, and the message goes to
 * ActionListener.queueSendMessageList. A null obj sends nothing.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.entity.Function;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings Wonderful Moment Event Implementation Class
 */
public class EventSetAction extends BaseAction {
    private final String PARAM_BEGIN = "begin";
    private final String PARAM_END = "end";
    private final String PARAM_PATH = "path";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            // Unchecked cast: obj must be a List of EventEntity, otherwise a ClassCastException is
            // raised here or when the elements are read.
            List<EventEntity> eventList = (List<EventEntity>) obj;
            actionListener.queueSendMessageList(createMessage(eventList));
        }
    }

    /**
     * Create message entity
     */
    private BTMessage createMessage(List<EventEntity> eventList) {
        BTMessage bt = new BTMessage();
        bt.protocolVersion = BTMessage.SERVER_VERSION;
        bt.type = Function.ACTION_SET;
        bt.content = createContent(eventList);
        // High byte, then low byte, of the character length of the JSON array text. An empty list
        // gives "[]", length 2.
        bt.contentLen[0] = (byte) ((bt.content.toString().length() >> 8) & 0xff);
        bt.contentLen[1] = (byte) ((bt.content.toString().length()) & 0xff);
        return bt;
    }

    /**
     * Create message entity contents
     */
    private JSONArray createContent(List<EventEntity> eventList) {

        // Array order follows list order. For example, beginTs 5000 and endTs 9000 become begin 5
        // and end 9.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < eventList.size(); i++) {
            EventEntity info = eventList.get(i);
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put(PARAM_BEGIN, eventList.get(i).beginTs / 1000);
                jsonObj.put(PARAM_END, eventList.get(i).endTs / 1000);
                jsonObj.put(PARAM_PATH, eventList.get(i).pushUrl);
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = null;
                break;
            }
        }
        return jsonArray;
    }
}
