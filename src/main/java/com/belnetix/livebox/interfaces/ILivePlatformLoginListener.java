/*
 * Callback for a platform login: reports success or an error message, receives updated RTMP and
 * platform values, supplies the platform id and shows or hides a notice popup.
 */
package com.belnetix.livebox.interfaces;

public interface ILivePlatformLoginListener {

    void success();

    void error(String msg);

    void updateRtmpUrl(String rtmpUrl);

    void updateRtmpCode(String rtmpCode);

    void updatePlatformUrl(String platformUrl);

    int getPlatformId();

    void showPopupWindow(String notice);

    void hidePopupWindow();

}
