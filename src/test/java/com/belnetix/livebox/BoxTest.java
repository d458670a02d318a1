package com.belnetix.livebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.stub.BoxStandIn;
import com.belnetix.livebox.ui.LiveBoxSetActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The cloud replacement, a box stand-in and a running BluetoothService; every screen a test opens
 * is closed after it, so no subscriber outlives its test on the shared EventBus.
 */
public abstract class BoxTest extends CloudTest {

    protected static final String MAC = "00:11:22:33:AA:BB";

    protected BoxStandIn box;
    private ServiceController<BluetoothService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startBox() {
        box = new BoxStandIn(MAC);
        // The phone sees no Wi-Fi network until a test lists some.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        service = Robolectric.buildService(BluetoothService.class).create();
    }

    @After
    public void closeAll() {
        Collections.reverse(opened);
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Stops the service, as stopService would.
     */
    protected void destroyService() {
        service.destroy();
        service = null;
    }

    /**
     * Starts and shows the screen the intent names.
     */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * The box's settings screen, as the box page starts it.
     */
    protected LiveBoxSetActivity openSettings() {
        return open(LiveBoxSetActivity.class, settingsIntent());
    }

    protected static Intent settingsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LiveBoxSetActivity.class)
                .putExtra("extra.addr", MAC).putExtra("extra.name", "Hall");
    }

    /**
     * Closes the screen as the back key would, in Android's order: it pauses, the screen below
     * gets its result, then it stops and is destroyed.
     */
    protected void close(Activity activity, Activity below) {
        activity.finish();
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                controller.pause();
                shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                controller.stop().destroy();
            }
        }
    }

    /**
     * The box advertises once the phone is scanning.
     */
    protected void advertiseWhenScanned() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        box.advertise();
    }

    /**
     * Text of the popup shown last, or null when none is showing.
     */
    protected static String popupText() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return null;
        }
        TextView text = popup.getContentView().findViewById(R.id.txtMessage);
        if (text == null) {
            text = popup.getContentView().findViewById(R.id.txtNotice);
        }
        return text.getText().toString();
    }
}
