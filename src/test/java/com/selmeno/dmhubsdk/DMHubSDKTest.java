/*
 * Tests the public DMHubSDK calls end to end against the collector. Covered are init, which runs
 * only in the process named after the package; tracked events and their common fields; view
 * durations; identities and the device info they trigger; an HTTPS endpoint that uses the given
 * socket factory; and GeTui callbacks. Each test calls init, then either moves the clock with
 * deliver or runs due work with settle, and then reads back what the collector was posted.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import stubs.DMHubCollector;

public class DMHubSDKTest extends AppTestBase {

    @Test
    public void initInTheAppProcessReportsFirstOpenAndOpen() {
        DMHubSDK.init(app);
        deliver();

        assertEquals(1, events("first_open_mobile_app").size());
        assertEquals("Example App", events("open_mobile_app").get(0).get("targetName"));
        // Every post carries the manifest's app id in its appid query.
        assertTrue(collector.posts().stream().allMatch(post -> post.appId().equals(APP_ID)));
    }

    @Test
    public void initInAnotherProcessStartsNothing() {
        // This is the pid of the test JVM itself, not of the process ExampleApp started under the
        // package name, so init finds itself in another process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        DMHubSDK.init(app);
        DMHubSDK.track("dropped");
        DMHubSDK.setIdentity("mobile", "13800000000");
        deliver();

        assertTrue(collector.posts().isEmpty());
        // When init starts nothing, the identity is not kept either.
        assertNull(DMHubSDK.currentIdentity());
    }

    @Test
    public void trackedEventsArriveWithTheirPropertiesAndCommonFields() throws Exception {
        // Java's \d matches only ASCII digits, so the date below must not be written with the
        // Arabic locale's own digits.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        DMHubSDK.init(app);
        DMHubSDK.track("plain");
        DMHubSDK.track("with_json", new JSONObject().put("price", 5));
        DMHubSDK.trackMap("with_map", Collections.singletonMap("color", "red"));
        // An empty event name; the last check expects it never to be posted.
        DMHubSDK.track("");
        deliver();

        Map<String, Object> plain = events("plain").get(0);
        // The collector's parser reads every number as a Double, so price 5 comes back as 5.0.
        assertEquals(5.0, events("with_json").get(0).get("price"));
        assertEquals("red", events("with_map").get(0).get("color"));
        assertFalse(((String) plain.get("targetId")).isEmpty());
        assertEquals(plain.get("targetId"), plain.get("targetName"));
        assertEquals(APP_ID, plain.get("appName"));
        // The date must be in UTC, in whole seconds, with a trailing Z.
        assertTrue(((String) plain.get("date")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals("android", plain.get("platform"));
        assertTrue(events("").isEmpty());
    }

    @Test
    public void anExitViewReportsTheTimeSinceItsOpen() throws Exception {
        DMHubSDK.init(app);
        DMHubSDK.trackOpenView("Home");
        // settle runs the queued open before the 50 ms sleep begins, so at least that much lies
        // between the open and the exit.
        settle();
        Thread.sleep(50);
        DMHubSDK.trackExitView("Home");
        deliver();

        assertEquals(1, events("open_mobile_view").size());
        Map<String, Object> exit = events("exit_mobile_view").get(0);
        assertEquals("Home", exit.get("targetName"));
        assertTrue((Double) exit.get("viewDuration") >= 50);
    }

    @Test
    public void anIdentityIsStoredAndCarriedByLaterEventsAndDeviceInfo() {
        DMHubSDK.init(app);
        DMHubSDK.setIdentity("mobile", "13800000000");
        // A 65-character type that the test expects to be refused, leaving the mobile identity in
        // place.
        DMHubSDK.setIdentity("t".repeat(65), "refused");
        settle();
        DMHubSDK.track("after_login");
        deliver();

        assertEquals("mobile", DMHubSDK.currentIdentity().getType());
        assertEquals("13800000000", DMHubSDK.currentIdentity().getValue());
        Map<String, Object> event = events("after_login").get(0);
        assertEquals("mobile", event.get("identityType"));
        assertEquals("13800000000", event.get("identityValue"));
        // c_transform comes back as 1.0 because the collector reads numbers as doubles.
        assertEquals(1.0, event.get("c_transform"));
        List<Map<String, Object>> deviceInfos = posted(DMHubCollector.DEVICE_INFO);
        // The test expects a second device info post after setIdentity, carrying the new identity
        // value.
        assertEquals(2, deviceInfos.size());
        assertEquals("13800000000", deviceInfos.get(1).get("identityValue"));
    }

    @Test
    public void clearIdentityReturnsTheClearedOneAndResetFlushesFirst() {
        DMHubSDK.init(app);
        DMHubSDK.setIdentity("mobile", "13800000000");
        settle();
        DMHubSDK.DMHubIdentity cleared = DMHubSDK.clearIdentity();
        DMHubSDK.track("anonymous");
        settle();

        assertEquals("mobile", cleared.getType());
        assertEquals("13800000000", cleared.getValue());
        assertNull(DMHubSDK.currentIdentity());

        // settle does not move the clock, so the anonymous event is still queued here. The test
        // expects reset to post it, without the cleared identity's fields.
        DMHubSDK.reset();
        settle();
        Map<String, Object> event = events("anonymous").get(0);
        assertFalse(event.containsKey("identityType"));
        assertFalse(event.containsKey("c_transform"));
    }

    @Test
    public void theGivenSocketFactoryIsUsedForAnHttpsEndpoint() {
        List<String> connections = Collections.synchronizedList(new ArrayList<>());
        DMHubSDK.init(app);
        // Initializes a second app id whose https endpoint is on PORT. The event tracked next is
        // expected to be uploaded there through the given factory.
        DMHubTracker.initialize(app, "secure-app", "https://127.0.0.1:" + PORT);
        DMHubSDK.setSSLSocketFactory(new RefusingSocketFactory(connections));
        DMHubSDK.track("secure");
        deliver();

        assertTrue(connections.contains("127.0.0.1:" + PORT));
        // The factory recorded the connection and refused it, so the event never reached the
        // collector.
        assertTrue(events("secure").isEmpty());
    }

    @Test
    public void aGeTuiClientIdIsPostedAsPushInfo() {
        DMHubSDK.init(app);
        DMHubSDK.onGeTuiReceiveClientId("getui-client-1");
        settle();

        assertFirstPushInfo("getui", "getui-client-1", "example-getui-key");
    }

    @Test
    public void geTuiPayloadsGiveClickAndReceivedEvents() {
        DMHubSDK.init(app);
        // Only task-1 has an arrival callback before its data. The test expects the click to come
        // from c_7_0_spring_sale, and a received event from each of the two payloads.
        DMHubSDK.onGeTuiNotificationMessageArrived("task-1", "message-1");
        DMHubSDK.onGeTuiReceiveMessageData("task-1", "message-1",
                "{\"c_7_0_spring_sale\":\"Spring sale\"}".getBytes(StandardCharsets.UTF_8));
        DMHubSDK.onGeTuiReceiveMessageData("task-2", "message-2",
                "{\"c_8_1_news\":\"News\"}".getBytes(StandardCharsets.UTF_8));
        deliver();

        Map<String, Object> click = events("click_mobile_app_notification").get(0);
        assertEquals("7", click.get("targetId"));
        // The key c_7_0_spring_sale splits into targetId 7 and batchId spring_sale, as
        // parseSegments does in SdkUtilTest.
        assertEquals("spring_sale", click.get("batchId"));
        assertEquals("example-getui-key", click.get("channelAccount"));
        List<Map<String, Object>> received = events("mobile_app_notification_received");
        assertEquals(2, received.size());
        assertEquals(List.of("7", "8"), List.of(received.get(0).get("targetId"), received.get(1).get("targetId")));
    }

    /** Notes the address of each connection it is asked for, and makes none. */
    private static class RefusingSocketFactory extends SSLSocketFactory {
        /**
         * The test's list. Each connection asked for adds its host and port as host:port.
         */
        private final List<String> connections;

        RefusingSocketFactory(List<String> connections) {
            this.connections = connections;
        }

        private Socket refuse(String host, int port) throws IOException {
            connections.add(host + ":" + port);
            // Throwing instead of returning a socket makes the upload fail.
            throw new IOException("refused by the test's socket factory");
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The layered form, which wraps an existing socket, is refused in the same way and
            // recorded under the host name given.
            return refuse(host, port);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return refuse(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return refuse(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return refuse(host.getHostAddress(), port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return refuse(host.getHostAddress(), port);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Returns no cipher suites, since no socket is ever made.
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }
    }
}
