/*
 * Tests DMHubConfig as read from the example app's manifest meta-data: the bulk upload limit and
 * its fallback, endpoint lookup by app id, and that init without an app id sends nothing.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;

public class DMHubConfigTest extends AppTestBase {
    private static final String ENDPOINT = "http://127.0.0.1:" + PORT;

    /**
     * Robolectric's internal package info is mutable, so a put here is seen by the next config
     * built from the meta-data.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void aBulkLimitAboveFiftyFallsBackToForty() throws Exception {
        metaData().putInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 50);
        assertEquals(50, DMHubConfig.getInstance(app).getBulkUploadLimit());

        // Clears the static fields so that the next getInstance builds a new config from the
        // changed limit instead of returning the one holding 50.
        forgetProcessState();
        metaData().putInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 51);
        assertEquals(40, DMHubConfig.getInstance(app).getBulkUploadLimit());
    }

    @Test
    public void endpointsAreLookedUpByAppIdWithTheConfiguredOneAsFallback() {
        DMHubConfig config = DMHubConfig.getInstance(app);
        assertEquals(ENDPOINT, config.getEndpoint(null));
        assertEquals(ENDPOINT, config.getEndpoint("unknown-app"));

        // The test expects updateAppId to refuse a non-http endpoint, and an unchanged app id,
        // with null. On a real change it returns the previous app id and endpoint.
        assertNull(config.updateAppId("other-app", "ftp://127.0.0.1"));
        assertNull(config.updateAppId(APP_ID, "http://127.0.0.1:1"));
        assertArrayEquals(new String[] {APP_ID, ENDPOINT}, config.updateAppId("other-app", "http://127.0.0.1:2"));
        assertEquals("other-app", config.getAppId());
        assertEquals("http://127.0.0.1:2", config.getEndpoint(""));
        assertEquals(ENDPOINT, config.getEndpoint(APP_ID));
    }

    @Test
    public void withoutAnAppIdInitStartsNothing() {
        metaData().remove("com.selmeno.dmhubsdk.config.DMHubSDKAppId");
        DMHubSDK.init(app);
        DMHubSDK.track("dropped");
        deliver();

        assertNull(DMHubConfig.getInstance(app).getEndpoint(APP_ID));
        assertTrue(collector.posts().isEmpty());
    }
}
