/*
 * Declares the callbacks that the action classes use. The Get and Set actions pass each outgoing
 * message to queueSendMessageList, and the Update actions pass values parsed from incoming JSON to
 * the update methods. Every method body here is empty, so a plain instance drops every call, and a
 * subclass must override the methods whose results it needs.
 */
package com.belnetix.livebox.action;

import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.NetworkConfigEntity;

public class ActionListener {
    public void queueSendMessageList(BTMessage bt) {
    }

    public void updateVersion(String swVersion, String hwVersion, String sn) {
    }

    public void updateLiveState(boolean open) {
    }

    public void updateNetworkState(int networkType, String ssid, int status) {
    }

    public void updateNetworkConfig(NetworkConfigEntity eth, NetworkConfigEntity wlan) {
    }

    public void updateBattery(int energy, int time) {
    }

    public void updateRssi(int rssi) {
    }

    public void updateUpgrade(int progress, int state, String desc) {
    }

    public void updateLiveQuality(int quality) {
    }

    public void updateBw(int bw) {
    }

    public void updateSignalState(int state) {
    }

    public void updateCodingState(int state) {
    }

    public void updateSignalFormat(int mode, int signalFormat) {
    }

}
