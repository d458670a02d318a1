/*
 * Tests pull-to-refresh on the box list after a real sign-in with one box on the server. Each test
 * changes the server, simulates a pull, and compares the adapter's box names with what the server
 * holds. Covered cases: new boxes, an emptied list, and an expired session that is resolved by
 * signing in again and passing the login result back to the list.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.ui.adapter.BoxListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxListRefreshTest extends CloudTest {

    private static final String MOBILE = "13800138000";

    private BoxListActivity boxList;

    @Before
    public void signedInWithOneBox() {
        server.addUser(MOBILE, "livebox");
        server.addBox(MOBILE, "00:11:22:33:AA:BB", "Studio box");
        // The list is built from the intent the login screen started, so it opens as it would
        // after signing in.
        boxList = Robolectric.buildActivity(BoxListActivity.class, nextStarted(signIn(null, MOBILE, "livebox")))
                .setup().get();
        // The first load must be complete before any test changes the server.
        waitFor(() -> rows().equals(Arrays.asList("Studio box")));
    }

    @Test
    public void pullShowsTheServersBoxes() throws Exception {
        server.addBox(MOBILE, "00:11:22:33:AA:CC", "Hall box");
        pull();
        waitFor(() -> rows().equals(Arrays.asList("Studio box", "Hall box")));
        // The spinner is stopped once the reload has been handled.
        assertFalse(((SwipeRefreshLayout) boxList.findViewById(R.id.refreshLayout)).isRefreshing());
    }

    @Test
    public void emptyListLeavesNoOldRows() throws Exception {
        server.user(MOBILE).boxes.clear();
        pull();
        waitForToast(boxList.getString(R.string.user_do_not_have_box));
        // The earlier row is removed, not kept, when the server returns no boxes.
        assertEquals(Arrays.asList(), rows());
        assertEquals(View.VISIBLE, boxList.findViewById(R.id.txtEmpty).getVisibility());
    }

    @Test
    public void expiredSessionLogsInAgainAndReloads() throws Exception {
        server.expireSessions();
        server.addBox(MOBILE, "00:11:22:33:AA:CC", "Hall box");
        pull();
        // A pull with an expired session starts the login screen from the list.
        Intent relogin = nextStarted(boxList);
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());

        LoginActivity login = signIn(relogin, MOBILE, "livebox");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Signing in again returns a result without starting another list, and the existing list
        // stays open.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(boxList.isFinishing());

        // Only after the login result reaches the list does it reload and show both boxes.
        shadowOf(boxList).receiveResult(relogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        waitFor(() -> rows().equals(Arrays.asList("Studio box", "Hall box")));
    }

    /**
     * The user drags the list down and lets go. Robolectric draws nothing, so the spinner's
     * animation, whose end hands a pull to the listener, never ends: hand it on here.
     */
    private void pull() throws ReflectiveOperationException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) boxList.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Move events go to y 150, 400, 650 and 900, an 800-pixel drag from the touch-down point,
        // before the finger lifts at 900.
        for (int y = 150; y <= 900; y += 250) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // The layout must be refreshing after the drag, which shows the gesture was recognised
        // before the listener is called directly.
        assertTrue(layout.isRefreshing());
        // The listener is read from the support library's private field by reflection, so this
        // depends on that field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private List<String> rows() {
        ListAdapter adapter = ((ListView) boxList.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Names come from the adapter items, not from drawn views, so the check does not
            // depend on row layout.
            names.add(((BoxListAdapter.ViewContent) adapter.getItem(i)).boxName);
        }
        return names;
    }
}
