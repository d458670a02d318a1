/*
 * Converts the open flag of an incoming JSON object into a boolean for
 * ActionListener.updateLiveState.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server returns to the implementation class of the live state
 */
public class LiveStateUpdateAction extends BaseAction {

    private final String PARAM_OPEN = "open";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            JSONObject jsonObj = (JSONObject) obj;
            // Missing key: the listener is not called.
            if (jsonObj.has(PARAM_OPEN)) {
                try {
                    int open = jsonObj.getInt(PARAM_OPEN);
                    // Only the value 1 maps to true; 0, 2 or any other integer maps to false. A
                    // non-integer value is printed as a JSONException.
                    actionListener.updateLiveState(open == 1 ? true : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
