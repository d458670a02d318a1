/*
 * Drives the registration screen under Robolectric against the cloud server that CloudTest
 * provides. Each test fills the four input fields with fill, taps the verify-code link or the
 * register button, and then checks the toast, the activity's result and what the server recorded.
 * A fresh RegisterActivity is built before every test, so field text and listeners never carry
 * over between tests. The last test uses VerifyCodeUtils directly to check that its countdown runs
 * to its end again after a second send.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;
import com.belnetix.livebox.utils.VerifyCodeUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends CloudTest {

    private static final String MOBILE = "13800138000";

    private RegisterActivity register;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // clicks on them are handled.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @Test
    public void registersWithTheCodeTheServerSent() {
        // Requesting a code needs only the mobile number, so the other three fields are left
        // blank.
        fill(MOBILE, "", "", "");
        register.findViewById(R.id.textViewVerify).performClick();
        waitForToast(register.getString(R.string.send_verify_code_success));

        // The code typed in is whatever the server recorded for this number, so the test never
        // needs to know how codes are generated.
        fill(MOBILE, "secret1", "secret1", server.lastCode(MOBILE));
        register.findViewById(R.id.btnRegister).performClick();
        // Success shows first as the activity finishing; it is then confirmed by a RESULT_OK
        // result and a user stored on the server.
        waitFor(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertNotNull(server.user(MOBILE));
    }

    @Test
    public void badInputShowsItsToastAndSendsNothing() {
        // A one-element array lets the lambda count. Every request that enters the Volley queue
        // after this point is counted.
        final int[] sent = {0};
        VolleyUtil.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent[0]++;
        });

        // Each validation toast is asserted right after its click with no waiting, and sent[0] is
        // still 0 at the end, so none of the three bad inputs queued a request.
        register.findViewById(R.id.textViewVerify).performClick();
        assertToast(R.string.mobile_number_is_empty);
        fill("12345", "secret1", "secret1", "123456");
        register.findViewById(R.id.btnRegister).performClick();
        assertToast(R.string.mobile_number_is_illegal);
        fill(MOBILE, "secret1", "secret2", "123456");
        register.findViewById(R.id.btnRegister).performClick();
        assertToast(R.string.twice_input_passwd_is_not_same);
        assertEquals(0, sent[0]);

        // The code request is the only counted request: a wrong code ("000000") leaves the count
        // at 1 and creates no user.
        register.findViewById(R.id.textViewVerify).performClick();
        waitForToast(register.getString(R.string.send_verify_code_success));
        fill(MOBILE, "secret1", "secret1", "000000");
        register.findViewById(R.id.btnRegister).performClick();
        assertToast(R.string.verify_code_is_wrong);
        assertEquals(1, sent[0]);
        assertNull(server.user(MOBILE));
    }

    @Test
    public void aSecondCodeCountsDownToTheEndAgain() {
        VerifyCodeUtils codes = new VerifyCodeUtils(MOBILE, register);
        int[] requested = {0};
        int[] over = {0};
        codes.setOnVerifyCodeListener(new VerifyCodeUtils.OnVerifyCodeListener() {
            public void onRequestSuccess(String verifyCode) { requested[0]++; }
            public void onRequestFail() { }
            public void updateTime(int invalidDuration) { }
            public void timeOver() { over[0]++; }
        });
        for (int i = 1; i <= 2; i++) {
            codes.send();
            // A per-iteration copy of i, because the lambda needs an effectively final value.
            int sent = i;
            waitFor(() -> requested[0] == sent);
            // Ninety simulated seconds on the main looper must cover the whole countdown. timeOver
            // having fired i times after round i shows that the second send counts down to the end
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            assertEquals(i, over[0]);
        }
    }

    /**
     * All four fields are set on every call, so values from an earlier step never linger; an empty
     * string clears a field.
     */
    private void fill(String mobile, String passwd, String passwdAgain, String code) {
        ((EditText) register.findViewById(R.id.editPhone)).setText(mobile);
        ((EditText) register.findViewById(R.id.editPasswd)).setText(passwd);
        ((EditText) register.findViewById(R.id.editPasswdAgain)).setText(passwdAgain);
        ((EditText) register.findViewById(R.id.editVerifyCode)).setText(code);
    }

    private void assertToast(int text) {
        // Compares the resource's text with the latest toast Robolectric recorded.
        assertEquals(register.getString(text), ShadowToast.getTextOfLatestToast());
    }
}
