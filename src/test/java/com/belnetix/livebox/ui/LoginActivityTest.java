/*
 * Tests the login screen against the CloudTest server, with one account added before each test.
 * The right password opens the box list and stores a cookie named CloudServer.SESSION_COOKIE. A
 * wrong one shows the server's message and keeps the screen open. Building the screen leaves a
 * config file whose server address is the test server's.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.stub.CloudServer;
import com.belnetix.livebox.utils.FileUtils;
import com.belnetix.livebox.utils.IniUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends CloudTest {

    private static final String MOBILE = "13800138000";

    @Before
    public void account() {
        server.addUser(MOBILE, "livebox");
    }

    @Test
    public void rightPasswordOpensBoxListWithSessionCookie() {
        LoginActivity login = signIn(null, MOBILE, "livebox");

        assertEquals(BoxListActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The stored cookie has the form name=value, so the prefix checks its name.
        assertTrue(SharedPrefUtils.getCookie().startsWith(CloudServer.SESSION_COOKIE + "="));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = signIn(null, MOBILE, "wrong");

        waitForToast("wrong password");
        // A null next intent means no activity was started after the refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void configFilePathIsTheFileWithTheServerAddress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        String path = FileUtils.getConfigFilePath(login);
        // The config file lives under external storage at a fixed relative path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "etah/livebox/config.ini").getPath(), path);
        assertTrue(new File(path).isFile());
        // IniUtils reads the address from that file, and it must match the test server's own
        // address.
        assertEquals(server.address(), new IniUtils().getServerAddress());
    }
}
