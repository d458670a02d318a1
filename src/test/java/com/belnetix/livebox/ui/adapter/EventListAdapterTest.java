/*
 * Checks that EventListAdapter rows the list reuses act for the event and live state they now
 * show, not for the ones they were built with. Each test builds an adapter over two started
 * events, takes the row made for position 0, hands it back as the convert view for position 1,
 * clicks that row's live checkbox, and checks what the live-control listener received.
 */
package com.belnetix.livebox.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.EventEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventListAdapterTest {

    @Test
    public void recycledRowReportsTheEventItNowShows() {
        EventListAdapter adapter = adapter(false);
        // -1 means the listener has not fired.
        final int[] reported = {-1};
        adapter.setLiveControlListener((isOpen, position) -> reported[0] = position);

        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        // The list hands the row made for event 0 back to show event 1; the user turns live on there.
        row = adapter.getView(1, row, parent);
        row.findViewById(R.id.chBoxEventControl).performClick();

        // The click must report position 1, not position 0, the event the row was first made for.
        assertEquals(1, reported[0]);
    }

    @Test
    public void recycledRowShowsTheLiveStateOfNowAndTakesTheToggle() {
        EventListAdapter adapter = adapter(false);
        final List<Boolean> reported = new ArrayList<>();
        adapter.setLiveControlListener((isOpen, position) -> reported.add(isOpen));

        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        // The box went live meanwhile; the row comes back for event 1 and the user turns live off.
        adapter.setLiveOpen(true);
        // setLiveOpen(true) came after the row was first built; the reused row's switch must still
        // reflect it and reads unchecked.
        CheckBox control = adapter.getView(1, row, parent).findViewById(R.id.chBoxEventControl);
        assertFalse(control.isChecked());
        control.performClick();

        // A single click must produce exactly one report, with isOpen false.
        assertEquals(List.of(false), reported);
    }

    /** Two started events, so each row shows its live switch. */
    private static EventListAdapter adapter(boolean isLiveOpen) {
        // Both tests call this with false; isLiveOpen goes straight to the adapter's constructor.
        Context context = RuntimeEnvironment.getApplication();
        List<EventEntity> events = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            EventEntity event = new EventEntity();
            event.name = "event " + i;
            // Both events are marked as started.
            event.isStart = true;
            events.add(event);
        }
        return new EventListAdapter(context, events, isLiveOpen);
    }
}
