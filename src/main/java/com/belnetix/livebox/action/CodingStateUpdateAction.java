/*
 * Passes the status value from an incoming JSON object to ActionListener.updateCodingState.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coding state update implementation class.
 */
public class CodingStateUpdateAction extends BaseAction {
    private final String PARAM_STATUS = "status";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            JSONObject jsonObj = (JSONObject) obj;
            try {
                // When the key is absent, nothing is reported. A non-integer value raises
                // JSONException, which is printed, and the listener is not called.
                if (jsonObj.has(PARAM_STATUS)) {
                    int state = jsonObj.getInt(PARAM_STATUS);
                    actionListener.updateCodingState(state);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
