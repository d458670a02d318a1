/*
 * Maps one-byte command IDs to the action objects that handle them, for commands sent down (1 to
 * 19) and reports sent up (0x20 to 0x2B). getInstance builds a single instance on first use, and
 * its constructor registers one action object per handled ID. getActionClass looks up an ID and
 * returns that action object, or null when none is registered. The same action instance is
 * returned for every lookup of its ID, so any state it keeps is shared by all callers.
 */
package com.belnetix.livebox.entity;

import com.belnetix.livebox.action.BaseAction;
import com.belnetix.livebox.action.BatteryGetAction;
import com.belnetix.livebox.action.BatteryUpdateAction;
import com.belnetix.livebox.action.CodingStateGetAction;
import com.belnetix.livebox.action.CodingStateUpdateAction;
import com.belnetix.livebox.action.LiveQualityGetAction;
import com.belnetix.livebox.action.LiveQualitySetAction;
import com.belnetix.livebox.action.LiveQualityUpdateAction;
import com.belnetix.livebox.action.LiveStateGetAction;
import com.belnetix.livebox.action.LiveStateSetAction;
import com.belnetix.livebox.action.LiveStateUpdateAction;
import com.belnetix.livebox.action.NetworkBwGetAction;
import com.belnetix.livebox.action.NetworkBwUpdateAction;
import com.belnetix.livebox.action.NetworkConfigUpdateAction;
import com.belnetix.livebox.action.NetworkStateGetAction;
import com.belnetix.livebox.action.NetworkStateSetAction;
import com.belnetix.livebox.action.NetworkStateUpdateAction;
import com.belnetix.livebox.action.RssiGetAction;
import com.belnetix.livebox.action.RssiUpdateAction;
import com.belnetix.livebox.action.SignalFormatGetAction;
import com.belnetix.livebox.action.SignalFormatSetAction;
import com.belnetix.livebox.action.SignalFormatUpdateAction;
import com.belnetix.livebox.action.SignalStateGetAction;
import com.belnetix.livebox.action.SignalStateUpdateAction;
import com.belnetix.livebox.action.UpgradeAction;
import com.belnetix.livebox.action.UpgradeStateUpdateAction;
import com.belnetix.livebox.action.VersionGetAction;
import com.belnetix.livebox.action.VersionUpdateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Function {
    //以下值为下发时的ID
    public static final byte LIVE_STATE_SET = 1;
    public static final byte LIVE_STATE_GET = 2;
    public static final byte VERSION_GET = 3;
    public static final byte BATTERY_GET = 4;
    public static final byte RSSI_GET = 5;
    /**
     * UPDATE is registered with UpgradeAction and is a downlink command, not a report; report IDs
     * start at 0x20.
     */
    public static final byte UPDATE = 6;
    public static final byte NETWORK_STATE_SET = 7;
    public static final byte NETWORK_STATE_GET = 8;
    public static final byte LIVE_QUALITY_SET = 9;
    public static final byte LIVE_QUALITY_GET = 10;
    public static final byte ACTION_SET = 11;
    public static final byte TIME_SET = 12;
    public static final byte NETWORK_BW_GET = 13;
    public static final byte NETWORK_CONFIG_GET = 14;
    public static final byte SYSTEM_REBOOT = 15;
    public static final byte SIGNAL_STATE_GET = 16;
    public static final byte CODING_STATE_GET = 17;
    public static final byte SIGNAL_FORMAT_SET = 18;
    public static final byte SIGNAL_FORMAT_GET = 19;

    //以下值为上传时的ID
    public static final byte LIVE_STATE_UPDATE = 0x20;
    /**
     * Report IDs fill 0x20 to 0x2B with no gaps, though 0x28 is declared out of numeric order.
     * Keep each value unique when adding one, because getActionClass returns the first registered
     * map that holds the key.
     */
    public static final byte BATTERY_UPDATE = 0x21;
    public static final byte RSSI_UPDATE = 0x22;
    public static final byte VERSION_UPDATE = 0x23;
    public static final byte NETWORK_STATE_UPDATE = 0x24;
    public static final byte NETWORK_CONFIG_UPDATE = 0x28;
    public static final byte UPGRADE_STATE_UPDATE = 0x25;
    public static final byte LIVE_QUALITY_UPDATE = 0x26;
    public static final byte NETWORK_BW_UPDATE = 0x27;
    public static final byte SIGNAL_STATE_UPDATE = 0x29;
    public static final byte CODING_STATE_UPDATE = 0x2A;
    public static final byte SIGNAL_FORMAT_UPDATE = 0x2B;


    /**
     * Null until the first getInstance call, which builds the registry once and keeps it for the
     * life of the class.
     */
    private static Function instance = null;
    /**
     * Each entry is a one-key map, so a lookup walks the list in registration order; the list is
     * filled only in the constructor.
     */
    private List<Map<Byte, BaseAction>> functionList;

    public static Function getInstance() {
        if (instance == null) {
            instance = new Function();
        }

        return instance;
    }

    /**
     * Private, so the registry is reached only through getInstance, and each action here is
     * constructed exactly once.
     */
    private Function() {
        functionList = new ArrayList<Map<Byte, BaseAction>>();

        // Registration order is the scan order of getActionClass; an ID registered twice would
        // resolve to its earlier entry.
        functionList.add(getMap(LIVE_STATE_SET, new LiveStateSetAction()));
        functionList.add(getMap(LIVE_STATE_GET, new LiveStateGetAction()));
        functionList.add(getMap(VERSION_GET, new VersionGetAction()));
        functionList.add(getMap(BATTERY_GET, new BatteryGetAction()));
        functionList.add(getMap(RSSI_GET, new RssiGetAction()));
        functionList.add(getMap(SIGNAL_STATE_GET, new SignalStateGetAction()));
        functionList.add(getMap(CODING_STATE_GET, new CodingStateGetAction()));

        functionList.add(getMap(UPDATE, new UpgradeAction()));
        functionList.add(getMap(NETWORK_STATE_SET, new NetworkStateSetAction()));
        functionList.add(getMap(NETWORK_STATE_GET, new NetworkStateGetAction()));
        functionList.add(getMap(LIVE_QUALITY_SET, new LiveQualitySetAction()));
        functionList.add(getMap(LIVE_QUALITY_GET, new LiveQualityGetAction()));
        functionList.add(getMap(NETWORK_BW_GET, new NetworkBwGetAction()));
        functionList.add(getMap(SIGNAL_FORMAT_SET, new SignalFormatSetAction()));
        functionList.add(getMap(SIGNAL_FORMAT_GET, new SignalFormatGetAction()));

        //上传Action
        functionList.add(getMap(LIVE_STATE_UPDATE, new LiveStateUpdateAction()));
        functionList.add(getMap(BATTERY_UPDATE, new BatteryUpdateAction()));
        functionList.add(getMap(RSSI_UPDATE, new RssiUpdateAction()));
        functionList.add(getMap(VERSION_UPDATE, new VersionUpdateAction()));
        functionList.add(getMap(NETWORK_STATE_UPDATE, new NetworkStateUpdateAction()));
        functionList.add(getMap(NETWORK_CONFIG_UPDATE, new NetworkConfigUpdateAction()));

        functionList.add(getMap(UPGRADE_STATE_UPDATE, new UpgradeStateUpdateAction()));
        functionList.add(getMap(LIVE_QUALITY_UPDATE, new LiveQualityUpdateAction()));
        functionList.add(getMap(NETWORK_BW_UPDATE, new NetworkBwUpdateAction()));
        functionList.add(getMap(SIGNAL_STATE_UPDATE, new SignalStateUpdateAction()));
        functionList.add(getMap(CODING_STATE_UPDATE, new CodingStateUpdateAction()));
        functionList.add(getMap(SIGNAL_FORMAT_UPDATE, new SignalFormatUpdateAction()));
    }

    /**
     * Scans the list in order and returns the action of the first map holding id, or null if none
     * does. For example, 11 (ACTION_SET), 12, 14 and 15 are declared but never registered, so they
     * return null. The byte argument is boxed to Byte, which matches the Byte keys put by getMap.
     */
    public BaseAction getActionClass(byte id) {
        for (int i = 0; i < functionList.size(); i++) {
            if (functionList.get(i).containsKey(id)) {
                return functionList.get(i).get(id);
            }
        }

        return null;
    }

    /**
     * Wraps one ID and its action in a new HashMap; the byte constants are boxed to Byte on the
     * call, matching what getActionClass boxes when it searches.
     */
    private Map<Byte, BaseAction> getMap(Byte key, BaseAction baseAction) {
        Map<Byte, BaseAction> map = new HashMap<Byte, BaseAction>();
        map.put(key, baseAction);

        return map;
    }

    @SuppressWarnings("unused")
    private boolean contain(byte id) {
        for (int i = 0; i < functionList.size(); i++) {
            if (functionList.get(i).containsKey(id)) {
                return true;
            }
        }

        return false;
    }

}
