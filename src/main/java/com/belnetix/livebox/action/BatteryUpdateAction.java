/*
 * Converts an incoming battery JSON object into a call to ActionListener.updateBattery.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server returns to the implementation class of the energy level information
 */
public class BatteryUpdateAction extends BaseAction {

    private final String PARAM_DURATION = "duration";
    private final String PARAM_LEFT = "left";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        // A null obj is ignored; any other obj must be a JSONObject.
        if (obj != null) {
            JSONObject jsonObj = (JSONObject) obj;
            int duration = 0;
            int left = 0;
            try {
                if (jsonObj.has(PARAM_DURATION)) {
                    duration = jsonObj.getInt(PARAM_DURATION);
                }
                if (jsonObj.has(PARAM_LEFT)) {
                    left = jsonObj.getInt(PARAM_LEFT);
                }
                // Missing keys count as 0, and both divisions truncate: left 875 and duration 125
                // give updateBattery(87, 2). A JSONException, such as a non-numeric value, is
                // printed and the listener is not called.
                actionListener.updateBattery(left / 10, duration / 60);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
