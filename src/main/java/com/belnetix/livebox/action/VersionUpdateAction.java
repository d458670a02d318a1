/*
 * Reads the hw_version, sw_version and sn strings from an incoming JSON body and reports them to
 * the listener. Absent keys become empty strings. A JSONException from a present key is printed,
 * and the report is skipped.
 */
package com.belnetix.livebox.action;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateAction extends BaseAction {

    private final String PARAM_HW_VERSION = "hw_version";
    private final String PARAM_SW_VERSION = "sw_version";
    private final String PARAM_SN = "sn";

    @Override
    public void clientAction(ActionListener actionListener, Object object) {
        if (object != null) {
            JSONObject content = (JSONObject) object;
            String hwVersion = "";
            String swVersion = "";
            String sn = "";

            try {
                if (content.has(PARAM_HW_VERSION)) {
                    hwVersion = content.getString(PARAM_HW_VERSION);
                }
                if (content.has(PARAM_SW_VERSION)) {
                    swVersion = content.getString(PARAM_SW_VERSION);
                }
                if (content.has(PARAM_SN)) {
                    sn = content.getString(PARAM_SN);
                }
                // The listener takes the software version first, then the hardware version, then
                // sn, which differs from the order they are read above.
                actionListener.updateVersion(swVersion, hwVersion, sn);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
