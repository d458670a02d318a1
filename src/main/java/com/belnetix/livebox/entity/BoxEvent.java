/*
 * Groups plain message classes, each with public fields set by its constructor. Nearly all carry
 * an addr string plus values. The Get classes hold only addr, while the Set and Update classes
 * also hold states, levels, formats or settings. StateEnableSet turns a page constant into a set
 * of boolean flags, one flag per kind of status.
 */
package com.belnetix.livebox.entity;

import java.util.List;

public class BoxEvent {
    // 用于Box 的状态更新，
    public static class LiveStateUpdate {
        public boolean isOpen;

        public String addr;

        /**
         * Arguments go isOpen first, then addr; several other classes here take addr first.
         */
        public LiveStateUpdate(boolean isOpen, String addr) {
            this.isOpen = isOpen;

            this.addr = addr;
        }
    }

    // 获取直播状态
    public static class LiveStateGet {
        public String addr;

        public LiveStateGet(String addr) {
            this.addr = addr;
        }
    }


    // 设置直播状态
    public static class LiveStateSet {
        public boolean isOpen;

        public String addr;

        public LiveStateSet(boolean isOpen, String addr) {
            this.isOpen = isOpen;

            this.addr = addr;
        }
    }

    public static class BluetoothConnectStateUpdate {
        public int leStatus;
        public String addr;

        /**
         * leStatus is an int whose values are not defined in this class.
         */
        public BluetoothConnectStateUpdate(int leStatus, String addr) {
            this.leStatus = leStatus;
            this.addr = addr;
        }

        @Override
        public String toString() {
            return "BluetoothConnectStateUpdate{" +
                    "leStatus=" + leStatus +
                    ", addr='" + addr + '\'' +
                    '}';
        }
    }

    public static class BluetoothConnectStateGet {
        public String addr;

        public BluetoothConnectStateGet(String addr) {
            this.addr = addr;
        }
    }
    public static class BluetoothConnectStateSet {
        public boolean connect;
        public String addr;

        public BluetoothConnectStateSet(boolean connect, String addr) {
            this.connect = connect;
            this.addr = addr;
        }

        @Override
        public String toString() {
            return "BluetoothConnectStateSet{" +
                    "connect=" + connect +
                    ", addr='" + addr + '\'' +
                    '}';
        }
    }

    // 转码状态信息
    public static class CodingStateUpdate {
        public String addr;
        public int state;

        /**
         * Arguments go addr first, then state, unlike LiveStateUpdate; check the order when
         * building one.
         */
        public CodingStateUpdate(String addr, int state) {
            this.addr = addr;
            this.state = state;
        }

        @Override
        public String toString() {
            return "CodingStateUpdate{" +
                    "addr='" + addr + '\'' +
                    ", state=" + state +
                    '}';
        }
    }

    // 取转码
    public static class CodingStateGet {
        public String addr;

        public CodingStateGet(String addr) {
            this.addr = addr;
        }
    }

    // 信号状态更新
    public static class SignalStateUpdate {
        public int state;

        public String addr;

        /**
         * Takes addr first, though the field state is declared before it.
         */
        public SignalStateUpdate(String addr, int state) {
            this.addr = addr;
            this.state = state;
        }

        @Override
        public String toString() {
            return "SignalStateUpdate{" +
                    "addr='" + addr + '\'' +
                    ", state=" + state +
                    '}';
        }
    }


    // 获取信号
    public static class SignalStateGet {
        public String addr;
        public SignalStateGet(String addr) {
            this.addr = addr;
        }
    }

    // 设备版本更新
    public static class DeviceVersionUpdate {
        public String swVersion;
        public String hwVersion;
        public String sn;
        public String addr;

        /**
         * All four arguments are Strings, so the compiler will not catch a swap; the order is sw
         * version, hw version, sn, addr.
         */
        public DeviceVersionUpdate(String swVersion, String hwVersion, String sn, String addr) {
            this.swVersion = swVersion;
            this.hwVersion = hwVersion;
            this.sn = sn;
            this.addr = addr;
        }
    }

    // 获取版本信息
    public static class DeviceVersionGet {
        public String addr;

        public DeviceVersionGet(String addr) {
            this.addr = addr;
        }
    }

    public static class RssiGet {
        public String addr;

        public RssiGet(String addr) {
            this.addr = addr;
        }
    }

    // 信号强度更新
    public static class RssiUpdate
    {
        public int rssiLevel;
        public String addr;

        /**
         * Value first, addr last, as in BatteryUpdate, and unlike SignalStateUpdate.
         */
        public RssiUpdate(int rssiLevel, String addr) {
            this.rssiLevel = rssiLevel;
            this.addr = addr;
        }
    }

    // 电池更新
    public static class BatteryUpdate
    {
        public int batteryLevel;
        public int availableTime;
        public String addr;

        /**
         * Order is batteryLevel, availableTime, addr; the two int arguments can be swapped without
         * a compile error.
         */
        public BatteryUpdate(int batteryLevel, int availableTime, String addr) {
            this.batteryLevel = batteryLevel;
            this.availableTime = availableTime;
            this.addr = addr;
        }
    }

    public static class BatteryGet
    {
        public String addr;

        public BatteryGet(String addr) {
            this.addr = addr;
        }
    }


    public static class SignalFormatSet {
        public String addr;
        public int mode;
        public int signalFormat;

        /**
         * Same fields and argument order as SignalFormatUpdate, so the two can be converted field
         * by field.
         */
        public SignalFormatSet(String addr, int mode, int signalFormat) {
            this.addr = addr;
            this.mode = mode;
            this.signalFormat = signalFormat;

        }
    }

    public static class SignalFormatGet {
        public String addr;

        public SignalFormatGet(String addr) {
            this.addr = addr;
        }
    }

    public static class SignalFormatUpdate {
        public String addr;
        public int mode;
        public int signalFormat;

        public SignalFormatUpdate(String addr, int mode, int signalFormat) {
            this.addr = addr;
            this.mode = mode;
            this.signalFormat = signalFormat;

        }
    }

    // 升级状态更新
    public static class UpgradeStateUpdate
    {
        public int progress;


        public int state;

        public String des;

        public String addr;

        /**
         * Order is progress, state, des, addr; toString prints all but addr.
         */
        public UpgradeStateUpdate(int progress, int state, String des, String addr) {
            this.progress = progress;
            this.state = state;
            this.des = des;

            this.addr = addr;
        }

        @Override
        public String toString() {
            return "UpgradeStateUpdate{" +
                    "progress=" + progress +
                    ", state=" + state +
                    ", des='" + des + '\'' +
                    '}';
        }
    }

    public static class Upgrade {
        public String addr;
        public String path;
        public String version;

        /**
         * Three String arguments in the order addr, path, version; a swap would still compile.
         */
        public Upgrade(String addr, String path, String version) {
            this.addr = addr;
            this.path = path;
            this.version = version;
        }
    }

    // 获取网络带宽
    public static class NetWorkBwGet {
        public String addr;

        public NetWorkBwGet(String addr) {
            this.addr = addr;
        }
    }

    public static class NetWorkBwUpdate {
        public String addr;
        public int upwardBw;

        /**
         * Addr first, then upwardBw, the opposite order from RssiUpdate.
         */
        public NetWorkBwUpdate(String addr, int upwardBw) {
            this.addr = addr;
            this.upwardBw = upwardBw;
        }
    }

    // 获取网络信息
    public static class NetworkConfigGet {
        public String addr;

        public NetworkConfigGet(String addr) {
            this.addr = addr;
        }
    }

    // 通知网络信息
    public static class NetworkConfigUpdate {
        public String addr;
        public NetworkConfigEntity ethNetConfig;
        public NetworkConfigEntity wlanNetConfig;

        /**
         * Carries two NetworkConfigEntity objects side by side, eth first and wlan second.
         */
        public NetworkConfigUpdate(String addr, NetworkConfigEntity ethNetConfig, NetworkConfigEntity wlanNetConfig) {
            this.addr = addr;
            this.ethNetConfig = ethNetConfig;
            this.wlanNetConfig = wlanNetConfig;
        }
    }

    // 网络状态更新
    public static class NetworkStateUpdate {
        public String addr;

        public int networkType;

        public int status;

        public String ssid;

        /**
         * Argument order (networkType, ssid, status, addr) differs from the field order, so pass
         * by position with care.
         */
        public NetworkStateUpdate(int networkType, String ssid, int status, String addr) {
            this.networkType = networkType;
            this.addr = addr;
            this.ssid = ssid;
            this.status = status;
        }
    }

    public static class NetworkStateGet {
        public String addr;

        public NetworkStateGet(String addr) {
            this.addr = addr;
        }
    }

    public static class NetworkStateSet {
        public int networkType;

        public int security;

        public String ssid;
        public String password;

        public String addr;

        /**
         * Argument order is networkType, ssid, security, password, addr; security sits between the
         * two Strings.
         */
        public NetworkStateSet(int networkType, String ssid,
                               int security, String password, String addr) {
            this.networkType = networkType;
            this.security = security;

            this.ssid = ssid;
            this.password = password;

            this.addr = addr;
        }

        /**
         * Sets only networkType. ssid, password and addr stay null and security stays 0.
         */
        public NetworkStateSet(int networkType) {
            this.networkType = networkType;
        }
    }

    public static class LiveQualityUpdate {
        public String addr;
        public int quality;
        /**
         * Quality first, addr last, matching LiveQualitySet.
         */
        public LiveQualityUpdate(int quality, String addr) {
            this.quality = quality;
            this.addr = addr;
        }
    }

    public static class LiveQualityGet {
        public String addr;

        public LiveQualityGet(String addr) {
            this.addr = addr;
        }
    }

    public static class LiveQualitySet {
        public int quality;
        public String addr;

        public LiveQualitySet(int quality, String addr) {
            this.quality = quality;
            this.addr = addr;
        }
    }

    public static  class SystemReboot {
        public String addr;

        public SystemReboot(String addr) {
            this.addr = addr;
        }
    }


    // 上报直播列表
    public static class LiveEventSet {
        /**
         * Keeps the caller's list by reference; nothing is copied.
         */
        public List<EventEntity> eventList;
        public LiveEventSet(List<EventEntity> eventList) {
            this.eventList = eventList;
        }
    }



    /**
     * Built from one PAGE_ constant. It turns on enableTimerTask and only the status flags that
     * page needs, and leaves the rest false.
     */
    public static class StateEnableSet {
        /* 设置是否需要获取Box 的状态 */
        public boolean enableTimerTask;
        /* 设置是否需要获取电池状态 */
        public boolean enableBattery;
        /* 获取直播状态 */
        public boolean enableLiveState;

        /* 获取直播画质状态 */
        public boolean enableLiveQuality;
        /* 设置是否需要获取信号强度状态 */
        public boolean enableRssi;

        /* 设置是否需要获取网络状态 */
        public boolean enableNetworkState;

        /* 设置是否需要获取信号和转码状态 */
        public boolean enableSignalState;
        public boolean enableCodeState;

        public boolean enableUpgradeState;
        public boolean enableNetworkConfig;
        public boolean enableSignalFormat;

        public boolean enableNetworkBw;

        /**
         * initState does not reset this flag. It still starts false on each new object and is set
         * only for PAGE_VERSION.
         */
        public boolean enableVersion;


        public static final int PAGE_NONE = 0;
        public static final int PAGE_MAIN = 1;
        public static final int PAGE_NETWORK_SET = 2;
        public static final int PAGE_QUALITY_SET = 3;

        public static final int PAGE_UPGRADE = 4;
        public static final int PAGE_VERSION = 5;

        public static final int PAGE_SIGNAL_FORMAT = 6;

        /**
         * Each branch calls initState and then sets its own flags. A page outside 0–6 matches no
         * branch, so every flag stays at its default false, the same result as PAGE_NONE. Example:
         * PAGE_QUALITY_SET yields only enableTimerTask and enableLiveQuality true.
         */
        public StateEnableSet(int page) {
            if (page == PAGE_NONE) {
                initState();

                // With the timer off, every flag is false for this page.
                enableTimerTask = false;
            } else if(page == PAGE_MAIN) {
                // The main page turns on the timer plus eight flags: battery, live state, network
                // state, RSSI, live quality, network bandwidth, signal state and coding state.
                // Upgrade, network config, signal format and version stay off.
                initState();

                enableTimerTask = true;
                enableBattery = true;
                enableLiveState = true;

                enableNetworkState = true;
                enableRssi = true;
                enableLiveQuality = true;
                enableNetworkBw = true;

                enableSignalState = true;
                enableCodeState = true;

            }  else if(page == PAGE_NETWORK_SET){
                // The network settings page turns on only the timer, network state and network
                // config.
                initState();

                enableTimerTask = true;

                enableNetworkState = true;
                enableNetworkConfig = true;
            } else if(page == PAGE_QUALITY_SET){
                initState();

                enableTimerTask = true;
                enableLiveQuality = true;
            } else if(page == PAGE_UPGRADE){
                initState();

                enableTimerTask = true;
                enableUpgradeState = true;
            } else if(page == PAGE_VERSION){
                initState();

                enableTimerTask = true;
                enableVersion = true;
            } else if (page == PAGE_SIGNAL_FORMAT) {
                initState();

                enableTimerTask = true;
                enableSignalFormat = true;
            }
        }

        /**
         * Clears twelve flags so a page branch starts from all-off; enableVersion is not among
         * them.
         */
        private void initState() {
            enableTimerTask = false;
            enableLiveState = false;
            enableLiveQuality = false;

            enableBattery = false;
            enableRssi = false;
            enableSignalState = false;
            enableCodeState = false;
            enableNetworkState = false;
            enableNetworkConfig = false;
            enableNetworkBw = false;

            enableUpgradeState =  false;
            enableSignalFormat = false;
        }
    }


}
