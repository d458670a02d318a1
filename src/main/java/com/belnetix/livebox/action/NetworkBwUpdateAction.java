/*
 * Forwards the upward_bw value of an incoming JSON object to ActionListener.updateBw.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server returns the uplink bandwidth to this implementation class
 */
public class NetworkBwUpdateAction extends BaseAction {

    private static final String PARAM_UPWARD_BW = "upward_bw";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            JSONObject jsonObj = (JSONObject) obj;
            // If the key is missing, the listener is not called. If the value is not an integer,
            // the JSONException is printed and the listener is not called either.
            if (jsonObj.has(PARAM_UPWARD_BW)) {
                try {
                    int bw = jsonObj.getInt(PARAM_UPWARD_BW);
                    actionListener.updateBw(bw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
