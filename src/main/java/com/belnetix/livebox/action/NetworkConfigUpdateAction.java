/*
 * Parses an incoming JSON object with optional eth and wlan sections into two NetworkConfigEntity
 * objects and passes both to ActionListener.updateNetworkConfig in one call. The same five keys
 * (ip, mask, gateway, dns1, dns2) are read from each section. A missing section or key leaves the
 * matching fields as the new entity created them.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.NetworkConfigEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network parameter update implementation class
 */
public class NetworkConfigUpdateAction extends BaseAction {

    public static final String PARAM_ETH = "eth";
    public static final String PARAM_WLAN = "wlan";

    /**
     * The field keys are shared by the eth and wlan sections.
     */
    public static final String PARAM_IP = "ip";
    public static final String PARAM_MASK = "mask";
    public static final String PARAM_GW = "gateway";
    public static final String PARAM_DNS1 = "dns1";
    public static final String PARAM_DNS2 = "dns2";

    @Override
    public void clientAction(ActionListener actionListener, Object obj) {
        if (obj != null) {
            // Both entities are created before parsing, so the listener receives two non-null
            // objects even when the JSON has neither section.
            NetworkConfigEntity eth = new NetworkConfigEntity();
            NetworkConfigEntity wlan = new NetworkConfigEntity();
            JSONObject jsonObj = (JSONObject) obj;
            // A single try covers both sections. If one getJSONObject or getString throws, for
            // example because eth is not an object, the exception is printed and
            // updateNetworkConfig is not called at all, even if eth was already read.
            try {
                JSONObject ethObj;
                if (jsonObj.has(PARAM_ETH)) {
                    ethObj = jsonObj.getJSONObject(PARAM_ETH);
                    if (ethObj.has(PARAM_IP)) {
                        eth.ip = ethObj.getString(PARAM_IP);
                    }
                    if (ethObj.has(PARAM_MASK)) {
                        eth.mask = ethObj.getString(PARAM_MASK);
                    }
                    if (ethObj.has(PARAM_GW)) {
                        eth.gateWay = ethObj.getString(PARAM_GW);
                    }
                    if (ethObj.has(PARAM_DNS1)) {
                        eth.dns1 = ethObj.getString(PARAM_DNS1);
                    }
                    if (ethObj.has(PARAM_DNS2)) {
                        eth.dns2 = ethObj.getString(PARAM_DNS2);
                    }
                }

                JSONObject wlanObj;
                if (jsonObj.has(PARAM_WLAN)) {
                    wlanObj = jsonObj.getJSONObject(PARAM_WLAN);
                    if (wlanObj.has(PARAM_IP)) {
                        wlan.ip = wlanObj.getString(PARAM_IP);
                    }
                    if (wlanObj.has(PARAM_MASK)) {
                        wlan.mask = wlanObj.getString(PARAM_MASK);
                    }
                    if (wlanObj.has(PARAM_GW)) {
                        wlan.gateWay = wlanObj.getString(PARAM_GW);
                    }
                    if (wlanObj.has(PARAM_DNS1)) {
                        wlan.dns1 = wlanObj.getString(PARAM_DNS1);
                    }
                    if (wlanObj.has(PARAM_DNS2)) {
                        wlan.dns2 = wlanObj.getString(PARAM_DNS2);
                    }
                }
                // Reached only after both sections parse without error. An empty JSON object still
                // produces this call, with two entities in their initial state.
                actionListener.updateNetworkConfig(eth, wlan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
