package com.belnetix.livebox.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scans for Wi-Fi networks periodically and hands the results to a listener.
 */
public class WifiModel {

    private static final long SCAN_PERIOD = 5000;

    private final WifiManager wifiManager;
    private IUpdateWifiEvent updateWifiEvent;
    private Timer timer;

    private WifiModel(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public static WifiModel newInstance(WifiManager wifiManager) {
        return new WifiModel(wifiManager);
    }

    public void setUpdateWifiEvent(IUpdateWifiEvent updateWifiEvent) {
        this.updateWifiEvent = updateWifiEvent;
    }

    /**
     * Scans now and every SCAN_PERIOD ms; the listener is called on the timer's thread.
     */
    public void startTask() {
        timer = new Timer("WifiModel", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                wifiManager.startScan();
                updateWifiEvent.updateWifiResult(wifiManager.getScanResults());
            }
        }, 0, SCAN_PERIOD);
    }

    public void stopTask() {
        timer.cancel();
    }

    public interface IUpdateWifiEvent {
        void updateWifiResult(List<ScanResult> scanResultList);
    }
}
