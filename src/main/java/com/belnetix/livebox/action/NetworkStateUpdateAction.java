/*
 * Reads a network status JSON body and passes its network type, ssid and connection status to the
 * listener. network_type is required: if it is missing or not an integer, the JSONException is
 * printed and the listener is not called. A missing ssid becomes an empty string, and a missing
 * status becomes 0, the same value as STATUS_UN_CONNECT.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateUpdateAction extends BaseAction {

    public static final int STATUS_UN_CONNECT = 0;
    public static final int STATUS_CONNECT = 1;

    public static final String PARAM_NETWORK_TYPE = "network_type";
    public static final String PARAM_SSID = "ssid";
    public static final String PARAM_STATUS = "status";


    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            JSONObject jsonObject = (JSONObject) object;
            try {
                int networkType = jsonObject.getInt(PARAM_NETWORK_TYPE);
                String ssid = "";
                if (jsonObject.has(PARAM_SSID)) {
                    ssid = jsonObject.getString(PARAM_SSID);
                }
                int status = 0;
                if (jsonObject.has(PARAM_STATUS)) {
                    status = jsonObject.getInt(PARAM_STATUS);
                }

                actionListener.updateNetworkState(networkType, ssid, status);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
