/*
 * Tests the box list and the screens it opens against the test server, linking activities by hand.
 * Each started-for-result intent is read from the shadow, the next activity is built from it with
 * Robolectric, and its result is passed back with backTo. Setup signs in before every test.
 * openSettings lists two boxes, Hall then Studio, and opens the first one's settings, storing each
 * step's intent and activity in fields that backTo and rename rely on later. Checks that depend on
 * a server reply poll with waitFor. Synchronized blocks on the server hold a reply back while a
 * screen is torn down, and settle then lets it arrive.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.stub.BoxStandIn;
import com.belnetix.livebox.utils.SharedPrefUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The box jobs, run from the box list: online state, add and bind, open, rename, unbind.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxListActivityTest extends CloudTest {

    private static final String MOBILE = "13800138000";
    private static final String PASSWD = "secret1";
    private static final String BOX = "00:11:22:33:AA:BB";
    private static final String OTHER = "00:11:22:33:AA:CC";

    /**
     * Set by openSettings, or directly by a test, and read again by backTo when results are passed
     * back up the chain.
     */
    private BoxListActivity list;
    private ListView listView;
    private ShadowActivity.IntentForResult toBoxPage;
    private BoxActivity boxPage;
    private ShadowActivity.IntentForResult toSettings;
    private LiveBoxSetActivity settings;
    /**
     * Set by openNameScreen and used by rename, so rename must only follow an openNameScreen call
     * on the same settings screen.
     */
    private ShadowActivity.IntentForResult toText;

    @Before
    public void login() {
        server.addUser(MOBILE, PASSWD);
        signIn(null, MOBILE, PASSWD);
        // A non-empty cookie is the sign that the login reply has been handled, so every test
        // starts with a live session.
        waitFor(() -> !LiveBoxApplication.getCookie().isEmpty());
    }

    @Test
    public void advertisedBoxIsFoundOtherIsNot() {
        server.addBox(MOBILE, BOX, "Hall");
        server.addBox(MOBILE, OTHER, "Studio");
        BoxStandIn box = new BoxStandIn(BOX);
        list = Robolectric.buildActivity(BoxListActivity.class).setup().get();
        listView = (ListView) list.findViewById(R.id.listView);
        // Both boxes come from the server and both rows must be listed before the advertisement,
        // so the found state is the only thing that changes.
        waitFor(() -> listView.getAdapter().getCount() == 2);

        box.advertise();
        // Moves the main looper's clock forward three seconds so any delayed work posted after the
        // advertisement runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals("Hall", row(listView, 0, R.id.txtBoxName));
        // Only the advertised address, Hall in row 0, is marked found; Studio in row 1 keeps the
        // not-found text.
        assertEquals(list.getString(R.string.box_have_found), row(listView, 0, R.id.txtBoxState));
        assertEquals(list.getString(R.string.box_not_found), row(listView, 1, R.id.txtBoxState));
    }

    @Test
    public void backKeyClosesOnlyOnConfirm() {
        list = Robolectric.buildActivity(BoxListActivity.class).setup().get();
        // Both the down and the up event are sent; the list must still be open afterwards and show
        // a confirm dialog instead.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(list.isFinishing());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the positive button so the finish call has taken effect before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void addBoxPairsBindsAndListsIt() {
        BoxStandIn box = new BoxStandIn(BOX);
        shadowOf(box.getDevice()).setCreatedBond(true); // the box accepts pairing
        list = Robolectric.buildActivity(BoxListActivity.class).setup().get();
        listView = (ListView) list.findViewById(R.id.listView);
        list.findViewById(R.id.btnAddBox).performClick();
        ShadowActivity.IntentForResult toAdd = shadowOf(list).getNextStartedActivityForResult();
        // The add screen is built from the intent the list started, as happens for each later
        // step.
        AddBoxActivity add = Robolectric.buildActivity(AddBoxActivity.class, toAdd.intent).setup().get();

        box.advertise();
        // Drains the looper so the scan result posted for the advertisement reaches the add
        // screen's list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) add.findViewById(R.id.listView);
        // A newly seen box is shown by its address.
        assertEquals(BOX, row(found, 0, R.id.txtBoxName));
        shadowOf(found).performItemClick(0);
        ShadowActivity.IntentForResult toBind = shadowOf(add).getNextStartedActivityForResult();
        // Tapping the found row starts the bind screen for that box.
        BindBoxActivity bind = Robolectric.buildActivity(BindBoxActivity.class, toBind.intent).setup().get();

        bind.findViewById(R.id.txtConfirm).performClick(); // an empty pairing code sends nothing
        // With no code entered the device is still unbonded, so no bond was started.
        assertEquals(BluetoothDevice.BOND_NONE, box.getDevice().getBondState());
        ((EditText) bind.findViewById(R.id.editPairCode)).setText("1234");
        bind.findViewById(R.id.txtConfirm).performClick();
        // The system asks for the PIN, as a phone does once bonding starts.
        bind.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, box.getDevice()));
        // The bind screen finishes only after the bond and the server binding complete, so the
        // checks below see both.
        waitFor(bind::isFinishing);
        // The code typed in the field is what answered the pairing request.
        assertArrayEquals("1234".getBytes(), shadowOf(box.getDevice()).getPin());

        assertEquals(BluetoothDevice.BOND_BONDED, box.getDevice().getBondState());
        // The server now holds exactly one box for the user, listed under its address.
        assertEquals(Collections.singletonList(BOX), server.boxes(MOBILE));
        // Results are passed back from bind to add and from add to the list in that order; the
        // list reloads only once it receives its result.
        shadowOf(add).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals(BOX, row(listView, 0, R.id.txtBoxName));
    }

    @Test
    public void renameReachesServerListAndPage() {
        openSettings(0);
        LiveTextActivity text = openNameScreen("Hall");
        EditText input = (EditText) text.findViewById(R.id.editInput);
        // Clearing the field and confirming must be refused with a toast, with no rename sent.
        input.setText("");
        text.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
        rename(text, "Stage");
        // Only the first box changes; the order Hall, Studio is kept, so Studio stays second.
        assertEquals(Arrays.asList("Stage", "Studio"), server.boxes(MOBILE));

        // The second time the name screen shows the current name.
        rename(openNameScreen("Stage"), "Stage 2");
        // Once the result is passed back, the settings screen shows the new name.
        assertEquals("Stage 2", ((TextView) settings.findViewById(R.id.txtLiveName)).getText().toString());
        backTo(boxPage, toSettings, settings);
        assertEquals("Stage 2", boxPage.getSupportActionBar().getTitle());
        // The box page only sets its result when finished, so it is finished before backTo reads
        // that result.
        boxPage.finish();
        backTo(list, toBoxPage, boxPage);
        // Row 0 is re-read until the list has reloaded with the new name.
        waitFor(() -> "Stage 2".equals(row(listView, 0, R.id.txtBoxName)));
    }

    @Test
    public void nameScreenLeftUnconfirmedOrMidRequest() {
        openSettings(0);
        settings.findViewById(R.id.lyBoxName).performClick();
        ActivityController<LiveTextActivity> text = Robolectric.buildActivity(LiveTextActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup();
        ((EditText) text.get().findViewById(R.id.editInput)).setText("Draft");
        // Cancel with a typed draft, then a full teardown, must leave no name stored locally for
        // the box.
        text.get().findViewById(R.id.txtCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        text.pause().stop().destroy();
        assertEquals("", SharedPrefUtils.getBoxName(BOX));

        settings.findViewById(R.id.lyBoxName).performClick();
        text = Robolectric.buildActivity(LiveTextActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup();
        ((EditText) text.get().findViewById(R.id.editInput)).setText("Stage");
        // Holding the server's lock keeps the rename reply back until the name screen is
        // destroyed; settle then lets the late reply be handled without a live screen.
        synchronized (server) {
            text.get().findViewById(R.id.txtConfirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            text.pause().stop().destroy();
        }
        settle();
        // The rename still reached the server even though the screen that sent it is gone.
        assertEquals(Arrays.asList("Stage", "Studio"), server.boxes(MOBILE));
    }

    @Test
    public void tooLargeViewerLimitIsNotSent() {
        list = Robolectric.buildActivity(BoxListActivity.class).setup().get();
        // Opens the text screen directly in viewer-limit mode, with "1" as its starting text.
        LiveTextActivity.startEvent(list, "1", LiveTextActivity.TYPE_LIVE_LIMIT);
        LiveTextActivity text = Robolectric.buildActivity(LiveTextActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) text.findViewById(R.id.editInput)).setText("99999999999");
        text.findViewById(R.id.txtConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text.getString(R.string.live_limit_is_illegal), ShadowToast.getTextOfLatestToast());
        // The load window never showing means no request was started.
        assertFalse(loadWindowShown());
    }

    /**
     * Opens the settings' name screen, which must show the name given.
     */
    private LiveTextActivity openNameScreen(String shown) {
        settings.findViewById(R.id.lyBoxName).performClick();
        toText = shadowOf(settings).getNextStartedActivityForResult();
        // The screen is built from the intent that the settings row started.
        LiveTextActivity text = Robolectric.buildActivity(LiveTextActivity.class, toText.intent).setup().get();
        assertEquals(shown, ((EditText) text.findViewById(R.id.editInput)).getText().toString());
        return text;
    }

    /**
     * Types the new name, confirms, and hands the result to the settings.
     */
    private void rename(LiveTextActivity text, String name) {
        ((EditText) text.findViewById(R.id.editInput)).setText(name);
        text.findViewById(R.id.txtConfirm).performClick();
        // The screen finishes only after the server accepts the name, so the result is ready when
        // it is passed back.
        waitFor(text::isFinishing);
        // Uses toText, which the matching openNameScreen call set.
        backTo(settings, toText, text);
    }

    @Test
    public void unbindNeedsTheSentCode() {
        openSettings(0);
        settings.findViewById(R.id.lyUnbindBox).performClick();
        ShadowActivity.IntentForResult toUnbind = shadowOf(settings).getNextStartedActivityForResult();
        UnbindBoxActivity unbind = Robolectric.buildActivity(UnbindBoxActivity.class, toUnbind.intent).setup().get();
        EditText input = (EditText) unbind.findViewById(R.id.editInput);
        unbind.findViewById(R.id.txtVerifyCode).performClick();
        // Tapping the verify-code button makes the server issue a code; the test waits until one
        // is recorded for the user.
        waitFor(() -> server.lastCode(MOBILE) != null);
        String code = server.lastCode(MOBILE);

        // Picks a six-digit code that differs from the one sent: if the server sent 111111, 222222
        // is typed, otherwise 111111.
        input.setText(code.equals("111111") ? "222222" : "111111");
        unbind.findViewById(R.id.txtConfirm).performClick();
        // The server's refusal text reaches the user as a toast, and both boxes stay bound.
        waitFor(() -> "wrong verify code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Hall", "Studio"), server.boxes(MOBILE));
        input.setText(code);
        unbind.findViewById(R.id.txtConfirm).performClick();
        // The correct code unbinds the box and closes the screen.
        waitFor(unbind::isFinishing);

        assertEquals(Collections.singletonList("Studio"), server.boxes(MOBILE));
        backTo(settings, toUnbind, unbind);
        backTo(boxPage, toSettings, settings);
        // After the settings screen returns, the box page finishes itself because its box is gone.
        assertTrue(boxPage.isFinishing());
        backTo(list, toBoxPage, boxPage);
        // The list reloads and keeps only the remaining box.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Studio", row(listView, 0, R.id.txtBoxName));
    }

    @Test
    public void unbindAfterAnExpiredSessionOrALeftScreen() {
        openSettings(0);
        settings.findViewById(R.id.lyUnbindBox).performClick();
        ActivityController<UnbindBoxActivity> unbind = Robolectric.buildActivity(UnbindBoxActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup();
        unbind.get().findViewById(R.id.txtVerifyCode).performClick();
        waitFor(() -> server.lastCode(MOBILE) != null);
        ((EditText) unbind.get().findViewById(R.id.editInput)).setText(server.lastCode(MOBILE));

        // The session ends on the server after a valid code is already entered, so the next
        // confirm fails only because of the session.
        server.expireSessions();
        unbind.get().findViewById(R.id.txtConfirm).performClick();
        waitForToast(unbind.get().getString(R.string.cookie_expired_notice));
        // The cookie-expired toast comes with no load window left showing.
        assertFalse(loadWindowShown());

        // The old cookie is kept so a new sign-in can be detected by the cookie changing.
        Map<String, String> expired = LiveBoxApplication.getCookie();
        signIn(null, MOBILE, PASSWD);
        waitFor(() -> !expired.equals(LiveBoxApplication.getCookie()));
        // The retry is confirmed and the screen destroyed while the reply is held back; settle
        // then lets the unbind complete on the server.
        synchronized (server) {
            unbind.get().findViewById(R.id.txtConfirm).performClick();
            unbind.pause().stop().destroy();
        }
        settle();
        assertEquals(Collections.singletonList("Studio"), server.boxes(MOBILE));
    }

    /**
     * Lets a reply the test held arrive and be handled.
     */
    private static void settle() {
        // Polls the wall clock through waitFor until 500 ms have passed, giving held replies time
        // to be processed.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static boolean loadWindowShown() {
        // Checks the application's most recent popup window, which the screens use as their load
        // window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    /**
     * Lists two boxes, taps a row and opens that box's settings from its page.
     */
    private void openSettings(int position) {
        // Every test that calls this sees the same two boxes, Hall in row 0 and Studio in row 1.
        server.addBox(MOBILE, BOX, "Hall");
        server.addBox(MOBILE, OTHER, "Studio");
        list = Robolectric.buildActivity(BoxListActivity.class).setup().get();
        listView = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter().getCount() == 2);
        shadowOf(listView).performItemClick(position);
        toBoxPage = shadowOf(list).getNextStartedActivityForResult();
        boxPage = Robolectric.buildActivity(BoxActivity.class, toBoxPage.intent).setup().get();
        // Settings are reached from the box page, not from the list, so the chain is list, box
        // page, settings.
        boxPage.findViewById(R.id.txtSettings).performClick();
        toSettings = shadowOf(boxPage).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(LiveBoxSetActivity.class, toSettings.intent).setup().get();
    }

    /**
     * Hands the finished activity's result back to the one that started it.
     */
    private static void backTo(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
        // The finished activity's result code and intent are delivered against the intent that
        // started it, as the framework would after finish.
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static String row(ListView listView, int position, int id) {
        // Builds a fresh row view with no view to reuse, so the text reflects the adapter's
        // current data.
        TextView text = (TextView) listView.getAdapter().getView(position, null, listView).findViewById(id);
        return text.getText().toString();
    }
}
