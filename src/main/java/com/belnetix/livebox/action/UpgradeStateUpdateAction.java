/*
 * Reports upgrade progress, state and a description from an incoming JSON body to the listener.
 * Each key is optional: a missing progress or state becomes 0, which for state matches
 * STATE_PROGRESSING, and a missing des becomes an empty string. If a present value has the wrong
 * type, the JSONException is printed and nothing is reported.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeStateUpdateAction extends BaseAction {

    /**
     * Named values for state; the int that is read is passed on without being checked against
     * these.
     */
    public static final int STATE_FAIL = -1;
    public static final int STATE_PROGRESSING = 0;
    public static final int STATE_SUCCESS = 1;

    private final String PARAM_PROGRESS = "progress";
    private final String PARAM_STATE = "state";
    private final String PARAM_DES = "des";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            JSONObject jsonObject = (JSONObject) object;

            int progress = 0;
            int state = 0;
            String des = "";

            try {
                if (jsonObject.has(PARAM_PROGRESS)) {
                    progress = jsonObject.getInt(PARAM_PROGRESS);
                }
                if (jsonObject.has(PARAM_STATE)) {
                    state = jsonObject.getInt(PARAM_STATE);
                }
                if (jsonObject.has(PARAM_DES)) {
                    des = jsonObject.getString(PARAM_DES);
                }
                actionListener.updateUpgrade(progress, state, des);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
