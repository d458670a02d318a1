/*
 * Holds one box's sn, display name, live flag and connection state. The three constructors chain,
 * so each one sets sn first, then adds the name and then the live flag.
 */
package com.belnetix.livebox.model;

public class BoxModel {
    /**
     * These are the values meant for connectState, but setConnectState accepts any int without
     * checking. A new instance starts at 0, which is STATE_CONNECTING.
     */
    public static final int STATE_CONNECTING = 0;
    public static final int STATE_UNBIND = 1;
    public static final int STATE_BIND_CONNECT_SUCCESS = 2;
    public static final int STATE_BIND_CONNECT_FAIL = 3;
    public static final int STATE_BIND_NO_SIGNAL = 4;

    private String sn;
    private String name;
    private boolean isLiveOpen;
    private int connectState;
    private int signalStrength;
    private int batteryLeft;
    private int duration;

    public BoxModel(String sn) {
        this.sn = sn;
    }

    public BoxModel(String sn, String name) {
        this(sn);
        this.name = name;
    }

    public BoxModel(String sn, String name, boolean isLiveOpen) {
        this(sn, name);
        this.isLiveOpen = isLiveOpen;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLiveOpen(boolean liveOpen) {
        isLiveOpen = liveOpen;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    public boolean isLiveOpen() {
        return isLiveOpen;
    }

}
