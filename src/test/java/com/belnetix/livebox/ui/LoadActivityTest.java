/*
 * Checks the splash screen with no saved login: after a second of main-looper time it starts the
 * login screen, which opens with its login button disabled.
 */
package com.belnetix.livebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.belnetix.livebox.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    @Test
    public void splashWithoutLoginOpensLoginScreen() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // Moves the main looper's clock on by 1000 ms so the splash's pending work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(((Button) login.findViewById(R.id.btnLogin)).isEnabled());
    }
}
