/*
 * Tests PreferenceStore on the app's shared preferences. Covered are how refreshIds extends the
 * base id into a session path, recovery from an unreadable stored path, how identities change the
 * ids, app version changes, and when push and device info count as changed.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PreferenceStoreTest extends AppTestBase {
    private PreferenceStore store;

    @Before
    public void openStore() {
        store = PreferenceStore.getInstance(app, DMHubConfig.getInstance(app));
    }

    @Test
    public void eachRefreshRollsTheSessionPathOn() {
        store.refreshIds(1000);
        String device = store.getDeviceId();
        String utm = store.getBaseId();
        assertTrue(utm.startsWith(device + ".1000."));
        // After one refresh at 1000, the path is the base id, then 1000 twice, then a count of 1.
        assertEquals(utm + ".1000.1000.1", store.getSessionPath());

        store.refreshIds(2000);
        store.refreshIds(3000);
        // After refreshes at 1000, 2000 and 3000, the path holds the previous time 2000, the
        // latest 3000 and the count 3, while the base id stays the same.
        assertEquals(utm + ".2000.3000.3", store.getSessionPath());
        assertEquals(device + ".1000.2000.3000.3", store.getSessionPathLong());
        assertEquals(utm, store.getBaseId());
    }

    @Test
    public void anUnreadableStoredSessionPathIsReplacedByFirstRunIds() {
        // Writes 1.2 under b2 before the store reads it; the test expects the store to ignore this
        // value and make new ids.
        app.getSharedPreferences("com.selmeno.dmhubsdk.info", Context.MODE_PRIVATE).edit().putString("b2", "1.2").commit();

        String utm = store.getBaseId();
        assertTrue(store.getSessionPath().startsWith(utm + "."));
        store.refreshIds(5000);
        // A refresh at 5000 after the first-run ids brings the count to 2.
        assertTrue(store.getSessionPath().endsWith(".5000.2"));
    }

    @Test
    public void replacingACompleteIdentityStartsNewIds() {
        store.refreshIds(1000);
        store.refreshIds(2000);

        DMHubSDK.DMHubIdentity previous = store.setIdentity("mobile", "13800000000");
        assertEquals("", previous.getType());
        assertTrue(store.getSessionPath().endsWith(".2"));
        assertNull(store.setIdentity("mobile", "13800000000"));

        previous = store.setIdentity("mobile", null);
        assertEquals("13800000000", previous.getValue());
        assertEquals("", store.getIdentity().getType());
        // Replacing a complete identity starts new ids, so the count is back to 1.
        assertTrue(store.getSessionPath().endsWith(".1"));
    }

    @Test
    public void aChangedAppVersionReturnsThePreviousOne() {
        assertNull(store.updateAppVersion("1.0", 1));
        assertNull(store.updateAppVersion("1.0", 1));
        // A change of either the version name or the code returns the previous pair, with the code
        // as a string.
        assertArrayEquals(new String[] {"1.0", "1"}, store.updateAppVersion("1.1", 1));
        assertArrayEquals(new String[] {"1.1", "1"}, store.updateAppVersion("1.1", 2));
    }

    @Test
    public void pushInfoIsStaleUntilTheSameRegistrationIsCached() throws Exception {
        // With no push id saved, nothing is stale. A saved id stays stale until
        // savePushRegistration caches the same pushId.
        assertFalse(store.isPushRegistrationStale("jpush"));
        store.savePushId("jpush", "jpush-reg-1");
        assertTrue(store.isPushRegistrationStale("jpush"));

        store.savePushRegistration("jpush", new JSONObject().put("appKey", "example-jpush-key").put("pushId", "jpush-reg-1"));
        assertFalse(store.isPushRegistrationStale("jpush"));
        assertFalse(store.isPushRegistrationStale("other"));

        store.setIdentity("mobile", "13800000000");
        assertTrue(store.isPushRegistrationStale("jpush"));
    }

    @Test
    public void deviceInfoIsChangedUntilTheSameIdsAreCached() throws Exception {
        // With nothing cached, a map holding only mac is not a change, while one with androidId
        // is.
        assertFalse(store.isDeviceInfoChanged(Map.of("mac", "0A:1B:2C:3D:4E:5F")));
        assertTrue(store.isDeviceInfoChanged(Map.of("androidId", "a1")));

        store.saveCachedDeviceInfo(new JSONObject().put("utm", store.getBaseId()).put("androidId", "a1"));
        assertFalse(store.isDeviceInfoChanged(Map.of("androidId", "a1")));
        assertTrue(store.isDeviceInfoChanged(Map.of("androidId", "b2")));
    }
}
