/*
 * Checks that HttpUserLoginIn calls back only once an answer has arrived. Right after start()
 * nothing has been called yet. A seeded account then gives exactly one success. Once the server is
 * stopped, a second start() must produce an error call that carries a non-empty message.
 */
package com.belnetix.livebox.http;

import static org.junit.Assert.assertEquals;

import com.belnetix.livebox.CloudTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUserLoginInTest extends CloudTest {

    @Test
    public void reportsAnErrorOnlyWhenOneArrives() {
        server.addUser("13800138000", "livebox");
        final List<String> calls = new ArrayList<>();
        HttpUserLoginIn login = new HttpUserLoginIn(RuntimeEnvironment.getApplication(), "server.example");
        login.setParam("13800138000", "livebox");
        login.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                calls.add("success");
            }

            @Override
            public void error(String result) {
                calls.add("error:" + result);
            }

            @Override
            public void cookieError() {
                calls.add("cookieError");
            }
        });

        login.start();
        // Still empty right after start(), so the callback is never run from inside start()
        // itself.
        assertEquals(Collections.emptyList(), calls);
        waitFor(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("success"), calls);

        calls.clear();
        // Stopping the server makes the same request fail on the next start().
        server.stop();
        login.start();
        // The error arrives with its message.
        waitFor(() -> calls.stream().anyMatch(call -> call.matches("error:.+")));
    }
}
