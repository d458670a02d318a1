/*
 * Walks the launcher flow once against CloudServer and prints each screen it reaches instead of
 * asserting on it. It seeds one account with one box, runs the splash screen, types the
 * credentials into the login screen and waits for the box list to fill. It then launches the
 * splash screen again and hands its next intent straight to BoxListActivity, with no login step.
 * Robolectric never starts a follow-on activity by itself, so each one is built here from the
 * intent that nextStarted captured. A run fails only when one of the waits in CloudTest times out.
 */
package com.belnetix.livebox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnetix.livebox.ui.BoxListActivity;
import com.belnetix.livebox.ui.LoadActivity;
import com.belnetix.livebox.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=AppStart): runs the launcher under Robolectric against
 * the cloud replacement and prints the screens it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends CloudTest {

    @Test
    public void start() {
        // Seeded before any screen starts, so the login can succeed and the box list has a row for
        // showBoxList to wait for.
        server.addUser("13800138000", "livebox");
        server.addBox("13800138000", "00:11:22:33:AA:BB", "Studio box");
        System.out.println("Cloud replacement on https://" + server.address());

        // setup() runs the whole create, start and resume sequence, so the splash screen has done
        // its startup work before nextStarted polls it for the intent it fired.
        Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        print(load, "splash");
        Intent next = nextStarted(load);
        // Built from the captured intent, so the login screen gets whatever extras the splash
        // screen put on it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        print(login, "login button enabled: " + login.findViewById(R.id.btnLogin).isEnabled());

        ((EditText) login.findViewById(R.id.editLoginUser)).setText("13800138000");
        ((EditText) login.findViewById(R.id.editLoginPasswd)).setText("livebox");
        System.out.println("  signing in as 13800138000");
        login.findViewById(R.id.btnLogin).performClick();
        showBoxList(nextStarted(login));

        System.out.println("Starting again, with the login stored:");
        load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        print(load, "splash");
        // With the login now stored, the splash screen's next intent is taken to be the box
        // list's.
        showBoxList(nextStarted(load));
    }

    /**
     * Builds the box list from the intent and waits until its adapter has at least one row, since
     * the list can still be empty right after setup. It then asks the adapter for each row and
     * collects the box names into one printed line.
     */
    private void showBoxList(Intent intent) {
        BoxListActivity boxList = Robolectric.buildActivity(BoxListActivity.class, intent).setup().get();
        ListView listView = (ListView) boxList.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter().getCount() > 0);
        StringBuilder rows = new StringBuilder("boxes:");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Passing null as convertView gets a fresh row for every position, whether or not the
            // ListView has laid that row out.
            View row = listView.getAdapter().getView(i, null, listView);
            rows.append(" [").append(((TextView) row.findViewById(R.id.txtBoxName)).getText()).append("]");
        }
        print(boxList, rows.toString());
    }

    private static void print(Activity activity, String what) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + what + ")");
    }
}
