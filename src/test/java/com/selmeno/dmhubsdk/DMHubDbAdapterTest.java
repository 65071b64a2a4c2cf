/*
 * Tests the event database on its own, without init. Events are stored per app id and read in
 * batches of at most fifty, each as the last id, a JSON array and the remaining count. They are
 * deleted up to a sent id, expired by time, and recovered after an open failure.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMHubDbAdapterTest {

    /**
     * Clears static state so that getInstance makes a new adapter rather than returning one from
     * an earlier test.
     */
    private DMHubDbAdapter openAdapter() throws Exception {
        AppTestBase.forgetProcessState();
        return DMHubDbAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventsGoOutFiftyAtATimeAndAreDeletedUpToTheSentId() throws Exception {
        DMHubDbAdapter adapter = openAdapter();
        for (int i = 0; i < 60; i++) {
            adapter.insertEvent(new JSONObject().put("n", i), "app-a", false);
        }
        // The first app-b event gives 1 even though 60 app-a events are stored, so the count is
        // kept per app id.
        assertEquals(1, adapter.insertEvent(new JSONObject().put("n", 0), "app-b", false));

        String[] batch = adapter.getEvents("app-a", true);
        JSONArray events = new JSONArray(batch[1]);
        assertEquals(50, events.length());
        assertEquals(49, events.getJSONObject(49).getInt("n"));
        // batch[2] is app-a's stored count, 60, not the 50 in this batch.
        assertEquals("60", batch[2]);

        adapter.deleteSentEvents(batch[0], "app-a", true);
        batch = adapter.getEvents("app-a", true);
        assertEquals(50, new JSONArray(batch[1]).getJSONObject(0).getInt("n"));
        // Deleting the first 50 of 60 leaves 10, and the next batch starts at n = 50.
        assertEquals("10", batch[2]);
        assertEquals("1", adapter.getEvents("app-b", true)[2]);
    }

    @Test
    public void eventsAtOrBeforeTheCutoffExpire() throws Exception {
        DMHubDbAdapter adapter = openAdapter();
        adapter.insertEvent(new JSONObject().put("n", 0), "app-a", false);

        adapter.deleteExpiredEvents(System.currentTimeMillis() - 60_000);
        assertEquals("1", adapter.getEvents("app-a", true)[2]);
        adapter.deleteExpiredEvents(System.currentTimeMillis());
        assertNull(adapter.getEvents("app-a", true));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedGivesNoEventsAndIsResetOnTheNextInsert() throws Exception {
        DMHubDbAdapter adapter = openAdapter();
        // A directory at the database path keeps it from being opened as a file.
        assertTrue(adapter.getDatabaseFile().mkdirs());

        assertNull(adapter.getEvents("app-a", true));
        assertEquals(-3, adapter.insertEvent(new JSONObject().put("n", 0), "app-a", false));
        // The insert after the failed one gets 1, so the database was started again and is empty.
        assertEquals(1, adapter.insertEvent(new JSONObject().put("n", 1), "app-a", false));
    }
}
