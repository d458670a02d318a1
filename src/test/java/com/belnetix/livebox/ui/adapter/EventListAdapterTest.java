package com.belnetix.livebox.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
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
        Context context = RuntimeEnvironment.getApplication();
        List<EventEntity> events = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            EventEntity event = new EventEntity();
            event.name = "event " + i;
            event.isStart = true;
            events.add(event);
        }
        EventListAdapter adapter = new EventListAdapter(context, events, false);
        final int[] reported = {-1};
        adapter.setLiveControlListener((isOpen, position) -> reported[0] = position);

        ListView parent = new ListView(context);
        View row = adapter.getView(0, null, parent);
        // The list hands the row made for event 0 back to show event 1; the user turns live on there.
        row = adapter.getView(1, row, parent);
        row.findViewById(R.id.chBoxEventControl).performClick();

        assertEquals(1, reported[0]);
    }
}
