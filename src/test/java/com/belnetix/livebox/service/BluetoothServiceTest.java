package com.belnetix.livebox.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnetix.livebox.BoxTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.ui.LiveBoxSetActivity;
import com.belnetix.livebox.ui.VideoSetActivity;

import java.time.Duration;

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

    @Test
    public void settingsScreenFindsAndConnectsTheBoxAfterARetry() {
        VideoSetActivity screen = openVideoSet();
        waitFor(() -> text(R.string.searching).equals(popupText()));

        // The box does not advertise: the scan ends and the screen offers a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(text(R.string.live_box_not_found_notice), popupText());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtSearch).performClick();
        assertEquals(text(R.string.searching), popupText());

        advertiseWhenScanned();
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
}
