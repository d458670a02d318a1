/*
 * Passes the status integer from an incoming JSON body to the listener as the signal state. A
 * missing status reports nothing, unlike the network status update where it defaults to 0. A
 * non-integer value prints the JSONException instead.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalStateUpdateAction extends BaseAction {
    private final String PARAM_STATUS = "status";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if(object != null){
            JSONObject jsonObject = (JSONObject) object;
            try {
                if(jsonObject.has(PARAM_STATUS)){
                    int state = jsonObject.getInt(PARAM_STATUS);
                    actionListener.updateSignalState(state);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
