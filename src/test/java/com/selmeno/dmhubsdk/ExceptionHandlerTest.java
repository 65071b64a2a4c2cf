/*
 * Tests that an uncaught exception on another thread is posted as mobile_app_crashed and then
 * handed on to the default handler that was set before init.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExceptionHandlerTest extends AppTestBase {

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        DMHubSDK.init(app);
        IllegalStateException crash = new IllegalStateException("x".repeat(300));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        settle();

        String reason = (String) events("mobile_app_crashed").get(0).get("crashedReason");
        // toString gives the class name, a colon and the 300-character message, so the reason is
        // its first 255 characters.
        assertEquals(crash.toString().substring(0, 255), reason);
        assertEquals(List.of(crash), handedOn);
    }
}
