/*
 * Drives the forgotten-password flow from the login screen against the CloudTest server, with real
 * clicks on each screen. The login screen starts a first ForgetPasswdActivity, which sends and
 * checks the verification code and then starts a second instance for the new password. Nothing
 * passes results between activities built with buildActivity, so the test hands each result back
 * by hand with receiveResult. It ends by checking that the old password is refused and the new one
 * opens the box list.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belnetix.livebox.CloudTest;
import com.belnetix.livebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswdActivityTest extends CloudTest {

    private static final String MOBILE = "13800138000";

    @Test
    public void newPasswordLogsInAndOldOneDoesNot() {
        // The account starts with the old password, so the two login attempts at the end can tell
        // which password the server now holds.
        server.addUser(MOBILE, "oldpass");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editLoginUser, MOBILE);
        login.findViewById(R.id.textViewForget).performClick();

        // Step 1: the number (carried over from the login screen) and the code the server sent.
        Intent first = nextStarted(login);
        ForgetPasswdActivity step1 = Robolectric.buildActivity(ForgetPasswdActivity.class, first).setup().get();
        step1.findViewById(R.id.textViewVerify).performClick();
        // Waiting for the success toast shows the send request was answered, so the server has a
        // code to return from lastCode.
        waitForToast(step1.getString(R.string.send_verify_code_success));
        type(step1, R.id.editVerifyCode, server.lastCode(MOBILE));
        step1.findViewById(R.id.btnNext).performClick();

        // Step 2: the new password, twice.
        Intent second = nextStarted(step1);
        ForgetPasswdActivity step2 = Robolectric.buildActivity(ForgetPasswdActivity.class, second).setup().get();
        type(step2, R.id.editPasswd, "newpass");
        type(step2, R.id.editPasswdAgain, "newpass");
        step2.findViewById(R.id.btnConfirm).performClick();
        // Confirm finishes the screen only after the server answers, so the test polls isFinishing
        // instead of checking right after the click.
        waitFor(step2::isFinishing);

        // Replays step two's result into step one with the intent step one started, so its result
        // handling runs and, as asserted, it finishes with RESULT_OK.
        shadowOf(step1).receiveResult(second, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
        assertTrue(step1.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(step1).getResultCode());
        shadowOf(login).receiveResult(first, Activity.RESULT_OK, shadowOf(step1).getResultIntent());

        type(login, R.id.editLoginPasswd, "oldpass");
        login.findViewById(R.id.btnLogin).performClick();
        // The server refuses the old password with the message "wrong password", which the login
        // screen shows as a toast.
        waitForToast("wrong password");
        type(login, R.id.editLoginPasswd, "newpass");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(BoxListActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    /**
     * setText fires the field's text watchers much as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
