/*
 * Reports the quality value of an incoming JSON object through ActionListener.updateLiveQuality.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server returns the live quality to this implementation class.
 */
public class LiveQualityUpdateAction extends BaseAction {

    private final String PARAM_QUALITY = "quality";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            JSONObject jsonObj = (JSONObject) obj;
            // Without the quality key, nothing is reported. A value that is not an integer causes
            // a JSONException, which is printed, and the listener is not called.
            if (jsonObj.has(PARAM_QUALITY)) {
                try {
                    int quality = jsonObj.getInt(PARAM_QUALITY);
                    actionListener.updateLiveQuality(quality);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
