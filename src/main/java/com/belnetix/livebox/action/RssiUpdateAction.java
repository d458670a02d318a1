/*
 * Reads the rssi integer from an incoming JSON body and hands it to the listener. Without the key
 * nothing happens; a non-integer value prints the JSONException and skips the listener.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class RssiUpdateAction extends BaseAction {

    private static final String PARAM_RSSI = "rssi";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            JSONObject content = (JSONObject) object;
            if (content.has(PARAM_RSSI)) {
                try {
                    int rssi = content.getInt(PARAM_RSSI);
                    actionListener.updateRssi(rssi);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
