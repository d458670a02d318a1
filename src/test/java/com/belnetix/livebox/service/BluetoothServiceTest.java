/*
 * Drives BluetoothService through the video settings screen, which is opened from the box settings
 * screen. Scanning, connecting and retrying are judged by the popup the screen shows: searching,
 * connecting, not found, or none once the box is linked. The tests vary whether the box accepts a
 * link, inject a failed service discovery and refused writes through Robolectric's GATT shadows,
 * and destroy the service while it is scanning. A non-null box.time serves as the sign that the
 * link works and the box has been polled.
 */
package com.belnetix.livebox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;

import com.belnetix.livebox.BoxTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.stub.BoxStandIn;
import com.belnetix.livebox.ui.LiveBoxSetActivity;
import com.belnetix.livebox.ui.VideoSetActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest extends BoxTest {

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private VideoSetActivity openVideoSet() {
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lyVideoSet).performClick();
        return open(VideoSetActivity.class, nextStarted(settings));
    }

    /** The phone's latest GATT client to the box. */
    private BluetoothGatt gatt() {
        // Each connection attempt adds a GATT client to the device's shadow list, so the last
        // entry is the current link.
        List<BluetoothGatt> gatts = shadowOf(box.getDevice()).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void settingsScreenFindsAndConnectsTheBoxAfterARetry() {
        VideoSetActivity screen = openVideoSet();
        waitFor(() -> text(R.string.searching).equals(popupText()));

        // The box does not advertise: the scan ends and the screen offers a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Idling the main looper for ten seconds runs the scan's timeout at once, with no
        // real-time wait.
        assertEquals(text(R.string.live_box_not_found_notice), popupText());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtSearch).performClick();
        assertEquals(text(R.string.searching), popupText());

        advertiseWhenScanned();
        // advertiseWhenScanned returns right after advertising, so the popup must already have
        // moved from searching to connecting.
        assertEquals(text(R.string.connecting), popupText());
        waitFor(() -> popupText() == null);
        // Connected: the screen has the box's quality polled.
        waitFor(() -> box.time != null);
    }

    @Test
    public void screenScansAgainWhenTheLinkNeverComesUp() {
        box.connectable = false;
        openVideoSet();
        advertiseWhenScanned();
        assertEquals(text(R.string.connecting), popupText());

        // The failed link is reported for the box being connected, so the screen asks again.
        waitFor(() -> text(R.string.searching).equals(popupText()));
        box.connectable = true;
        box.advertise();
        waitFor(() -> popupText() == null);
    }

    @Test
    public void reconnectsEndWhenTheLinkKeepsTimingOut() {
        box.connectable = false;
        box.failStatus = 133;
        openVideoSet();
        advertiseWhenScanned();

        // Three reconnects, then the disconnect stands and the screen scans again.
        waitFor(() -> text(R.string.searching).equals(popupText()));
        // 4 is the first connection attempt plus the three reconnects; the new scan must not have
        // opened any further client.
        assertEquals(4, shadowOf(box.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void failedDiscoveryWithCachedUuidsDropsTheLink() {
        openVideoSet();
        advertiseWhenScanned();
        waitFor(() -> box.time != null && popupText() == null);

        // Cached UUIDs that include the box's service make this a failed discovery on a device
        // whose services are already known.
        shadowOf(gatt().getDevice()).setUuids(new ParcelUuid[] {new ParcelUuid(BoxStandIn.SERVICE)});
        // The failure goes straight to the app's own GATT callback, as the Bluetooth stack would
        // deliver it.
        shadowOf(gatt()).getGattCallback().onServicesDiscovered(gatt(), BluetoothGatt.GATT_FAILURE);
        waitFor(() -> text(R.string.searching).equals(popupText()));
    }

    @Test
    public void refusedWritesAreSentAgain() throws InterruptedException {
        VideoSetActivity screen = openVideoSet();
        advertiseWhenScanned();
        waitFor(() -> box.time != null && popupText() == null);

        // The GATT is busy for a while: the quality request goes out once it takes writes again.
        shadowOf(gatt()).setWriteCharacteristicResult(1);
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 2, 0);
        // For 300 ms of real time every write returns 1, so the quality request from row 2 cannot
        // go out in that time. Once writes return 0 it must be sent again, until box.quality reads
        // 3.
        Thread.sleep(300);
        shadowOf(gatt()).setWriteCharacteristicResult(0);
        waitFor(() -> box.quality == 3);
    }

    @Test
    public void destroyedServiceScansNoMore() {
        openVideoSet();
        waitFor(() -> text(R.string.searching).equals(popupText()));

        destroyService();
        // Destroying the service must remove its LE scan callback, so an advertisement made
        // afterwards opens no GATT client.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        box.advertise();
        assertTrue(shadowOf(box.getDevice()).getBluetoothGatts().isEmpty());
    }
}
