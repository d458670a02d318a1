/*
 * Tests the box settings screen and the screens it opens (network, video quality, signal format,
 * version and upgrade, unbind, reboot) against BoxTest's server and box object. Tests set fields
 * on the box before a screen opens and read them afterwards, so each change is checked both on the
 * box and in the text or row marks the screen shows. A typical test opens settings, clicks a row,
 * builds the screen from the intent settings started, calls advertiseWhenScanned, and polls with
 * waitFor because the box answers asynchronously. The tests about leaving a screen early tear it
 * down inside synchronized (server), then wait half a second so any late reply meets a destroyed
 * activity.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnetix.livebox.BoxTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.stub.BoxStandIn;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.widget.SwipeSwitch;
import com.jauker.widget.BadgeView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The box's settings and their sub-screens, driving the box stand-in through BluetoothService.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBoxSetActivityTest extends BoxTest {

    /**
     * A second box address for the two-box test; MAC from BoxTest is the first box.
     */
    private static final String OTHER = "00:11:22:33:AA:CC";
    private static final String MOBILE = "13800138000";
    private static final String PASSWD = "secret1";

    /**
     * Reads resource strings from the application, so comparisons follow whatever text the app
     * itself shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String textOf(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row afresh from the adapter with no recycled view, so the result tracks the
     * adapter's current state even when the ListView has not laid out its rows.
     */
    private static boolean rowMarked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.imgChoose).getVisibility() == View.VISIBLE;
    }

    /** Text of the badge shown on the version row, null without one. */
    private static String badgeText(LiveBoxSetActivity settings) {
        // The badge is looked for among the siblings of the version row's arrow, and a hidden
        // BadgeView counts as no badge.
        ViewGroup group = (ViewGroup) settings.findViewById(R.id.imgArrowRight6).getParent();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof BadgeView && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return ((BadgeView) group.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void networkModeAndWifiReachTheBox() {
        // A single WPA2 scan result, so the wifi list on the network screen should end up with
        // exactly one row.
        ScanResult studio = new ScanResult();
        studio.SSID = "Studio";
        studio.BSSID = "00:aa:bb:cc:dd:01";
        studio.capabilities = "[WPA2-PSK-CCMP][ESS]";
        studio.level = -40;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(studio));

        LiveBoxSetActivity settings = openSettings();
        // Nothing stored yet, and the network screen treats that as the network card.
        assertEquals(text(R.string.network_card), textOf(settings, R.id.txtNetWorkMode));
        settings.findViewById(R.id.lyNetWorkSet).performClick();
        NetworkSetActivity screen = open(NetworkSetActivity.class, nextStarted(settings));
        // The screen is ready once no popup text remains.
        advertiseWhenScanned();
        waitFor(() -> popupText() == null);

        View chooseNetwork = screen.findViewById(R.id.lyChooseNetwork);
        ListView wifiList = (ListView) screen.findViewById(R.id.listViewWifi);
        screen.findViewById(R.id.switchNetwork).performClick();
        // Flipping the switch moves the box to networkType 2; the chooser then shows and the list
        // fills from the one scan result.
        waitFor(() -> box.networkType == 2 && chooseNetwork.getVisibility() == View.VISIBLE && wifiList.getCount() == 1);

        wifiList.performItemClick(null, 0, 0);
        // A row click opens a password dialog; its positive button sends the SSID and password to
        // the box.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editWifiPasswd)).setText("secret123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the box's SSID and the screen's status text, because the screen shows
        // connected only after the box reports back.
        waitFor(() -> "Studio".equals(box.ssid) && text(R.string.connected).equals(textOf(screen, R.id.txtStatus)));
        assertEquals("secret123", box.password);
        assertEquals("Studio", textOf(screen, R.id.txtWifiName));

        // Flipping back returns the box to networkType 1 and hides the chooser.
        screen.findViewById(R.id.switchNetwork).performClick();
        waitFor(() -> box.networkType == 1 && chooseNetwork.getVisibility() == View.GONE);
    }

    @Test
    public void chosenVideoModeReachesTheBoxAndIsMarked() {
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lyVideoSet).performClick();
        VideoSetActivity screen = open(VideoSetActivity.class, nextStarted(settings));
        advertiseWhenScanned();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rowMarked(list, 1));

        // Choosing row 2 leaves 3 in box.quality, as asserted below.
        list.performItemClick(null, 2, 0);
        // The notice popup shows straight after the click, before the box has answered.
        assertEquals(text(R.string.live_quality_setting_notice), popupText());
        waitFor(() -> rowMarked(list, 2) && popupText() == null);
        assertEquals(3, box.quality);
        // The marked row again: the box's answer closes the window all the same.
        list.performItemClick(null, 2, 0);
        waitFor(() -> popupText() == null);

        close(screen, settings);
        // After close, settings labels the chosen quality; row 2 reads "High (1080p)".
        assertEquals("High (1080p)", textOf(settings, R.id.txtVideoMode));
    }

    @Test
    public void signalModeAndFormatReachTheBoxAndComeBack() {
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lySignalFormatSet).performClick();
        SignalFormatSetActivity screen = open(SignalFormatSetActivity.class, nextStarted(settings));
        advertiseWhenScanned();
        View choose = screen.findViewById(R.id.lyChooseSignalFormat);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The screen starts in automatic mode: row 0 is marked and the format chooser is hidden.
        waitFor(() -> rowMarked(list, 0) && popupText() == null);
        assertEquals(View.GONE, choose.getVisibility());

        screen.findViewById(R.id.switchSignalFormat).performClick();
        // The switch puts the box into signalMode 1 and shows the format list; row 2 then sets
        // signalFormat 3.
        waitFor(() -> box.signalMode == 1 && choose.getVisibility() == View.VISIBLE);
        list.performItemClick(null, 2, 0);
        waitFor(() -> box.signalFormat == 3 && rowMarked(list, 2) && popupText() == null);

        close(screen, settings);
        assertEquals(text(R.string.mode_manual), textOf(settings, R.id.txtSignalFormatMode));
    }

    @Test
    public void modeChangeSendsTheFormatTheBoxReported() {
        // With format 3 already on the box, the mode switch must send back the same 3, which is
        // row 2, rather than another format.
        box.signalFormat = 3;
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lySignalFormatSet).performClick();
        SignalFormatSetActivity screen = open(SignalFormatSetActivity.class, nextStarted(settings));
        advertiseWhenScanned();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> rowMarked(list, 2) && popupText() == null);

        screen.findViewById(R.id.switchSignalFormat).performClick();
        waitFor(() -> box.signalMode == 1 && popupText() == null);
        assertEquals(3, box.signalFormat);
    }

    @Test
    public void wifiScanEndsWithTheNetworkScreen() {
        // With networkType 2 set beforehand, the network screen opens in wifi mode and runs a scan
        // on a thread named "WifiModel".
        box.networkType = 2;
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lyNetWorkSet).performClick();
        NetworkSetActivity screen = open(NetworkSetActivity.class, nextStarted(settings));
        advertiseWhenScanned();
        waitFor(() -> wifiScanRunning());

        close(screen, settings);
        // Closing the screen must end that scan thread.
        waitFor(() -> !wifiScanRunning());
    }

    private static boolean wifiScanRunning() {
        // Checks every live thread in the JVM for that name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "WifiModel".equals(t.getName()));
    }

    @Test
    public void switchMadeInCodeCanBeMeasured() {
        // Built with only a context and no layout attributes, the switch must still report a
        // positive width from an unspecified measure.
        SwipeSwitch made = new SwipeSwitch(RuntimeEnvironment.getApplication());
        made.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(made.getMeasuredWidth() > 0);
    }

    private DeviceVersionActivity openVersion(LiveBoxSetActivity settings) {
        settings.findViewById(R.id.lyDeviceVersion).performClick();
        DeviceVersionActivity screen = open(DeviceVersionActivity.class, nextStarted(settings));
        advertiseWhenScanned();
        // The screen is ready once it shows the box's own software version.
        waitFor(() -> box.swVersion.equals(textOf(screen, R.id.txtSwVersion)));
        return screen;
    }

    @Test
    public void boxIsUpgradedToTheCloudsVersion() {
        // An earlier visit cached the version the box ran then: the settings mark a newer one.
        SharedPrefUtils.BoxVersion earlier = new SharedPrefUtils.BoxVersion();
        // A cached 0.9.0 is older than the server's 1.1.0, so settings shows the new-version
        // badge.
        earlier.swVersion = "0.9.0";
        SharedPrefUtils.setBoxVersion(MAC, earlier);
        server.setLatestVersion(1, "1.1.0");
        LiveBoxSetActivity settings = openSettings();
        waitFor(() -> text(R.string.new_version).equals(badgeText(settings)));
        DeviceVersionActivity screen = openVersion(settings);
        // Hardware version "1.0" and a serial equal to the box's MAC are what the box reports.
        assertEquals("1.0", textOf(screen, R.id.txtHwVersion));
        assertEquals(MAC, textOf(screen, R.id.txtSn));

        screen.findViewById(R.id.btnCheckUpdate).performClick();
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.progressBar);
        // During download the button reads upgrading and the progress bar has moved.
        waitFor(() -> text(R.string.upgrading).equals(textOf(screen, R.id.btnCheckUpdate)) && progress.getProgress() > 0);
        byte[] pack = server.file("/lrvp/upgrade/1/1.1.0.bin");
        // The size label ends with the full package length, e.g. " / 2048Byte" for a 2048-byte
        // package.
        assertTrue(textOf(screen, R.id.txtDownloadSize).endsWith(" / " + pack.length + "Byte"));
        waitFor(() -> text(R.string.upgrade_success).equals(textOf(screen, R.id.btnCheckUpdate)));
        assertEquals("1.1.0", box.swVersion);
        // The box received exactly the bytes the server serves for that version.
        assertArrayEquals(pack, box.upgradePackage);

        // The box runs the cloud's version: back in the settings, the badge goes.
        waitFor(() -> "1.1.0".equals(textOf(screen, R.id.txtSwVersion)));
        close(screen, settings);
        // Back in settings the badge disappears, because the box now runs the cloud's version.
        waitFor(() -> badgeText(settings) == null);
    }

    @Test
    public void versionWithATwoDigitPartIsNewer() {
        // The comparison must be numeric per part: 1.10.0 is newer than 1.9.0, though as plain
        // strings "1.10.0" sorts first because '1' < '9'.
        box.swVersion = "1.9.0";
        server.setLatestVersion(1, "1.10.0");
        DeviceVersionActivity screen = openVersion(openSettings());
        screen.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> "1.10.0".equals(box.swVersion));

        // The other upgrade screen judges the versions the same way.
        box.swVersion = "1.9.0";
        DeviceUpgradeActivity upgrade = open(DeviceUpgradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceUpgradeActivity.class).putExtra("addr", MAC));
        // Clicks on every poll until the button reads ready_for_upgrade.
        waitFor(() -> {
            upgrade.findViewById(R.id.btnUpdate).performClick();
            return text(R.string.ready_for_upgrade).equals(textOf(upgrade, R.id.btnUpdate));
        });
    }

    @Test
    public void settingsLeftBeforeTheUpdateCheckAnswers() {
        SharedPrefUtils.BoxVersion earlier = new SharedPrefUtils.BoxVersion();
        earlier.swVersion = "0.9.0";
        SharedPrefUtils.setBoxVersion(MAC, earlier);
        server.setLatestVersion(1, "1.1.0");
        // The whole settings lifecycle runs while the server's monitor is held, so the update
        // check opened on creation is answered only after destroy.
        synchronized (server) {
            Robolectric.buildActivity(LiveBoxSetActivity.class, settingsIntent()).setup().pause().stop().destroy();
        }
        // Allows half a second for a late reply to reach the destroyed screen; the test passes if
        // nothing is raised.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void upgradeScreensLeftBeforeTheUpdateCheckAnswers() {
        // Nothing newer on the server: each reply would only toast that the box is up to date.
        LiveBoxSetActivity settings = openSettings();
        DeviceVersionActivity screen = openVersion(settings);
        ActivityController<DeviceUpgradeActivity> upgrade = Robolectric.buildActivity(DeviceUpgradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceUpgradeActivity.class).putExtra("addr", MAC)).setup();
        synchronized (server) {
            screen.findViewById(R.id.btnCheckUpdate).performClick();
            // Each poll clears the toasts and clicks; the loop stops at the first click that shows
            // no toast at once.
            waitFor(() -> {
                ShadowToast.reset();
                upgrade.get().findViewById(R.id.btnUpdate).performClick();
                return ShadowToast.shownToastCount() == 0;
            });
            // Both screens are destroyed before the server's monitor is released.
            upgrade.pause().stop().destroy();
            close(screen, settings);
        }
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void recreatedSettingsTakeTheUnbindResult() {
        ActivityController<LiveBoxSetActivity> settings = Robolectric.buildActivity(LiveBoxSetActivity.class, settingsIntent()).setup();
        settings.get().findViewById(R.id.lyUnbindBox).performClick();
        Intent toUnbind = nextStarted(settings.get());
        // Recreates settings while the unbind screen is open, so the result has to reach the new
        // instance.
        settings.recreate();
        assertFalse(settings.get().isFinishing());
        // RESULT_OK from the unbind screen makes settings finish.
        shadowOf(settings.get()).receiveResult(toUnbind, Activity.RESULT_OK, null);
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void upgradeFailsWhenTheBoxCannotFetchThePackage() {
        server.setLatestVersion(1, "1.1.0");
        // With networkStatus 0 the box cannot fetch the package, so the upgrade has to fail.
        box.networkStatus = 0;
        DeviceVersionActivity screen = openVersion(openSettings());

        screen.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> text(R.string.upgrade_fail).equals(textOf(screen, R.id.btnCheckUpdate)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("network unreachable"));
        // The box keeps its starting version 1.0.0.
        assertEquals("1.0.0", box.swVersion);
    }

    @Test
    public void eachBoxPageConnectsItsOwnBoxAndRebootsOnlyIt() {
        // One account owns both boxes, and each box address has its own box object.
        server.addUser(MOBILE, PASSWD);
        server.addBox(MOBILE, MAC, "Hall");
        server.addBox(MOBILE, OTHER, "Studio");
        BoxStandIn other = new BoxStandIn(OTHER);
        signIn(null, MOBILE, PASSWD);
        // The box list is opened only after sign-in has stored a cookie.
        waitFor(() -> !LiveBoxApplication.getCookie().isEmpty());
        BoxListActivity list = open(BoxListActivity.class, null);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        rows.performItemClick(null, 0, 0);
        BoxActivity first = open(BoxActivity.class, nextStarted(list));
        // Advertises again on each poll until the box's time is set, which shows the page reached
        // this box.
        waitFor(() -> {
            box.advertise();
            return box.time != null;
        });
        // The first box page is closed before the second one opens.
        close(first, list);

        rows.performItemClick(null, 1, 0);
        BoxActivity second = open(BoxActivity.class, nextStarted(list));
        waitFor(() -> {
            other.advertise();
            return other.time != null;
        });
        second.findViewById(R.id.txtSettings).performClick();
        LiveBoxSetActivity settings = open(LiveBoxSetActivity.class, nextStarted(second));
        settings.findViewById(R.id.lyRebootBox).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the second box reboots and box.reboots stays 0, so settings talks to the box whose
        // page opened it.
        waitFor(() -> other.reboots == 1);
        assertEquals(0, box.reboots);
    }
}
