/*
 * Checks that the Bluetooth link carries a configuration reply longer than 255 bytes, and a Wi-Fi
 * name and password with non-ASCII characters, in both directions. The flow goes from the settings
 * screen to the network screen, then to the other-network screen. Long IPv6 name servers are
 * stored on the box so that its reply grows. The connection dialog must show those values back,
 * and the typed SSID and password must reach the box unchanged.
 */
package com.belnetix.livebox.entity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belnetix.livebox.BoxTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.ui.LiveBoxSetActivity;
import com.belnetix.livebox.ui.NetworkSetActivity;
import com.belnetix.livebox.ui.OtherNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Frames carry their JSON's length in bytes, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class BTMessageTest extends BoxTest {

    /**
     * Reads a TextView out of the most recently shown AlertDialog, so a dialog must already have
     * been shown.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void longReplyAndNonAsciiSsidGetThrough() {
        box.networkType = 2;
        box.ssid = "Studio";
        // IPv6 name servers make the configuration reply longer than 255 bytes.
        box.wlan.put("dns1", "2001:4860:4860:0000:0000:0000:0000:8888");
        box.wlan.put("dns2", "2001:4860:4860:0000:0000:0000:0000:8844");
        box.eth.put("dns2", "2606:4700:4700:0000:0000:0000:0000:1111");
        LiveBoxSetActivity settings = openSettings();
        settings.findViewById(R.id.lyNetWorkSet).performClick();
        NetworkSetActivity screen = open(NetworkSetActivity.class, nextStarted(settings));
        advertiseWhenScanned();

        // The tap is repeated on every poll, because a tap made before the box has answered shows
        // no matching value. The wait ends once the dialog's wlan dns2 equals what the box holds.
        waitFor(() -> {
            screen.findViewById(R.id.lyConnected).performClick();
            return box.wlan.get("dns2").equals(dialogText(R.id.txtWlanDns2));
        });
        // Read from the same dialog once the wait is over, so the eth values arrived in the same
        // long reply.
        assertEquals(box.eth.get("dns2"), dialogText(R.id.txtEthDns2));

        screen.findViewById(R.id.lyOtherNetwork).performClick();
        OtherNetworkActivity other = Robolectric.buildActivity(OtherNetworkActivity.class, nextStarted(screen)).setup().get();
        ((EditText) other.findViewById(R.id.editSsid)).setText("咖啡馆 5G");
        ((EditText) other.findViewById(R.id.editPasswd)).setText("café-2024");
        other.findViewById(R.id.txtConfirm).performClick();
        // Robolectric passes no results between activities, so the other-network screen's result
        // intent is handed to the network screen by hand as RESULT_OK.
        shadowOf(screen).receiveResult(other.getIntent(), Activity.RESULT_OK, shadowOf(other).getResultIntent());

        TextView wifiName = (TextView) screen.findViewById(R.id.txtWifiName);
        // Both the box's stored SSID and the screen's label must show the multi-byte name, so it
        // must survive the trip in each direction.
        waitFor(() -> "咖啡馆 5G".equals(box.ssid) && "咖啡馆 5G".equals(wifiName.getText().toString()));
        assertEquals("café-2024", box.password);
        assertEquals(screen.getString(R.string.connected), ((TextView) screen.findViewById(R.id.txtStatus)).getText().toString());
    }
}
