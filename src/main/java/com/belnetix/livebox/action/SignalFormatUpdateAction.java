/*
 * Reads mode and signal_format from an incoming JSON body and reports them to the listener
 * together. If either key is absent, nothing is reported. If either value is not an integer, the
 * JSONException is printed and the listener is skipped, so the pair is never reported half-filled.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalFormatUpdateAction extends BaseAction {
    private final String PARAM_MODE = "mode";
    private final String PARAM_SIGNAL_FORMAT = "signal_format";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.has(PARAM_MODE) && jsonObject.has(PARAM_SIGNAL_FORMAT)) {
                try {
                    int mode = jsonObject.getInt(PARAM_MODE);
                    int signalFormat = jsonObject.getInt(PARAM_SIGNAL_FORMAT);
                    actionListener.updateSignalFormat(mode, signalFormat);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
