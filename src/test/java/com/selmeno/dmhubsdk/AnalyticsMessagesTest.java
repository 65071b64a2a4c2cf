/*
 * Tests the upload queue against the collector on PORT. A batch the backend does not accept must
 * stay queued and arrive exactly once when a later retry succeeds. Reaching the bulk limit must
 * post at once, without waiting for the flush interval.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.DMHubCollector;

public class AnalyticsMessagesTest extends AppTestBase {

    @Test
    public void aBatchTheBackendDoesNotTakeStaysQueuedForTheRetry() throws Exception {
        // With the collector stopped, nothing listens on PORT, so the first flush cannot deliver
        // the event.
        collector.stop();
        DMHubSDK.init(app);
        DMHubSDK.track("kept");
        deliver(); // no server: the batch stays, retried a minute later

        // A server on the same port answers 200 with the body "busy", and the test expects the SDK
        // to treat that as a failed upload.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        busy.createContext("/", exchange -> {
            byte[] body = "busy".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        passTime(61_000); // neither "success" nor JSON: retried two minutes later
        busy.stop(0);

        collector = new DMHubCollector(PORT, APP_ID);
        collector.start();
        // This passes the two-minute retry delay, so the kept batch is expected to arrive now, and
        // only once.
        passTime(121_000);
        assertEquals(1, events("kept").size());

        DMHubSDK.track("next");
        deliver();
        assertEquals(1, events("kept").size());
        assertEquals(1, events("next").size());
    }

    @Test
    public void reachingTheBulkLimitSendsAtOnce() {
        DMHubSDK.init(app);
        for (int i = 0; i < 37; i++) {
            DMHubSDK.track("bulk");
        }
        settle();
        // 37 bulk events plus first_open_mobile_app and open_mobile_app make 39 queued, one under
        // 40, so settle alone posts nothing.
        assertTrue(events("bulk").isEmpty());

        DMHubSDK.track("bulk"); // with first_open_mobile_app and open_mobile_app, 40 are queued
        settle();
        // settle runs due work without moving the clock, so these 38 can only have been sent
        // because the limit was reached.
        assertEquals(38, events("bulk").size());
    }
}
