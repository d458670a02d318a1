package com.belnetix.livebox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.belnetix.livebox.stub.CloudServer;
import com.belnetix.livebox.ui.LoginActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the cloud replacement and points the app's server_address setting at it.
 */
public abstract class CloudTest {

    protected CloudServer server;

    @Before
    public void startServer() throws IOException {
        server = new CloudServer(0);
        server.start();
        // Granted up front, as a user would at the first login screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "etah/livebox");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "config.ini"))) {
            writer.write("server_address=" + server.address() + "\n");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock advancing with real time, letting network threads work in
     * between, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Waits for the activity to start another one and returns its intent.
     */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Waits until the latest toast shows the text.
     */
    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the login screen (from the intent, or as the launcher opens it when null), types the
     * account and taps the login button.
     */
    public static LoginActivity signIn(Intent intent, String mobile, String passwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editLoginUser)).setText(mobile);
        ((EditText) login.findViewById(R.id.editLoginPasswd)).setText(passwd);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }
}
