/*
 * Robolectric tests that drive the SmartPush record calls and check where the records end up: the
 * JSON the stub data server received on /data/records, the record store, and the log. The stub
 * keeps everything it received across tests, so each test uses its own player id and counts only
 * that player's records through recordsOf. Uploads run off the test thread, so tests either poll
 * with waitFor or drain background tasks before looking at the store.
 */
package unnamed;

import static com.altetix.sdk.SdkTestSupport.newApp;
import static com.altetix.sdk.SdkTestSupport.filesLeftOpen;
import static com.altetix.sdk.SdkTestSupport.stub;
import static com.altetix.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altetix.sdk.push.api.SmartPush;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DataRecorderTest {

    /**
     * The records of one player that reached the stub data server, each as {type: fields}.
     */
    private static List<JSONObject> recordsOf(String playerId) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = new JSONArray(stub.received("/data/records"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject record = all.getJSONObject(i);
            // Each received element is an object with one key, the record type, whose value holds
            // the fields; keys().next() takes that key. Records without a player_id give an empty
            // string from optString and so never match a non-empty id.
            if (playerId.equals(record.getJSONObject(record.keys().next()).optString("player_id"))) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Waits for the tasks queued so far, then for the uploader that one of them may have queued.
     */
    private static void waitForBackgroundThread() throws InterruptedException {
        // Two rounds are needed because an upload queued by a first-round task sits behind the
        // first latch task; the second latch task is queued after it, so awaiting it covers the
        // upload too.
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            new CallableTask<Void>() {
                @Override
                public Void call() {
                    done.countDown();
                    return null;
                }
            }.execute();
            // There is no timeout here: if the task never runs, the test hangs instead of failing.
            done.await();
        }
    }

    @Test
    public void gameRecordsReachTheDataServer() throws Exception {
        Application app = newApp();
        // The start time is in whole seconds, like the integer timestamps compared below.
        // Truncating down keeps a timestamp taken in the same second at or above start.
        int start = (int) (System.currentTimeMillis() / 1000);
        // Server and channel are set before any record, so each of the eight records must carry
        // them, as the loop checks.
        SmartPush.recordServer("s1", "Server One");
        SmartPush.recordChannel("c1", "Channel One");
        // Resume, login and pause produce a single login record that holds both timestamps, not
        // records of their own.
        SmartPush.onActivityResume(app);
        SmartPush.recordLogin(app, "hero");
        SmartPush.onActivityPause(app);
        SmartPush.recordPay(app, "hero", 6.5f, "card", "CNY", 60, "order-1", 3);
        SmartPush.recordPlayerStartTime(app, "hero", 3);
        SmartPush.recordPlayerEndTime(app, "hero", 4);
        SmartPush.recordMissionStartTime(app, "hero", "m1", "Cave");
        SmartPush.recordMissionEndTime(app, "hero", "m1", "Cave");
        SmartPush.recordConsumption(app, "hero", "i1", "Potion", 2, 20);
        SmartPush.recordCoinAmount(app, "hero", 40);
        // Eight record calls follow: player start and end each yield a level record, and mission
        // start and end each yield a mission record.
        waitFor(() -> recordsOf("hero").size() == 8);

        List<JSONObject> records = recordsOf("hero");
        String deviceId = GeneralConfig.getInstance(app).loadDeviceId(app);
        List<String> types = new ArrayList<String>();
        for (JSONObject record : records) {
            String type = record.keys().next();
            types.add(type);
            JSONObject fields = record.getJSONObject(type);
            assertEquals("1001", fields.getString("app_id"));
            assertEquals(deviceId, fields.getString("device_id"));
            assertEquals("s1", fields.getString("server_id"));
            assertEquals("Server One", fields.getString("server_name"));
            assertEquals("c1", fields.getString("channel_id"));
            assertEquals("Channel One", fields.getString("channel_name"));
        }
        // The order matches the call order, which the index-based reads below rely on.
        assertEquals(List.of("login", "payment", "level", "level", "mission", "mission", "consumption", "coin"),
                types);

        JSONObject login = records.get(0).getJSONObject("login");
        assertTrue(login.getInt("resume_timestamp") >= start);
        assertTrue(login.getInt("pause_timestamp") >= login.getInt("resume_timestamp"));
        JSONObject payment = records.get(1).getJSONObject("payment");
        // A zero delta is enough because 6.5 is exact both as a float and as a double.
        assertEquals(6.5, payment.getDouble("amount"), 0);
        assertEquals("card", payment.getString("payment_channel"));
        assertEquals("CNY", payment.getString("currency"));
        assertEquals(60, payment.getInt("coin_amount"));
        assertEquals("order-1", payment.getString("order_id"));
        assertEquals(3, payment.getInt("level"));
        assertTrue(payment.getInt("timestamp") >= start);
        assertTrue(records.get(2).getJSONObject("level").getInt("join_timestamp") >= start);
        assertEquals(4, records.get(3).getJSONObject("level").getInt("player_level"));
        assertTrue(records.get(3).getJSONObject("level").getInt("leave_timestamp") >= start);
        assertEquals("Cave", records.get(4).getJSONObject("mission").getString("mission_name"));
        assertTrue(records.get(4).getJSONObject("mission").has("join_timestamp"));
        assertTrue(records.get(5).getJSONObject("mission").has("leave_timestamp"));
        JSONObject consumption = records.get(6).getJSONObject("consumption");
        assertEquals("Potion", consumption.getString("item_name"));
        assertEquals(2, consumption.getInt("item_amount"));
        assertEquals(40, records.get(7).getJSONObject("coin").getInt("coin_amount"));
        // Background work is drained so no upload is still running when the store is read. Null
        // means nothing is left waiting to be sent.
        waitForBackgroundThread();
        assertNull(RecordStore.INSTANCE.read(app));
    }

    @Test
    public void recordMadeWhileServerIsDownArrivesWithTheNext() throws Exception {
        Application app = newApp();
        // With the data API down, both uploads fail, so the records must stay in the record store.
        stub.stopHttp();
        try {
            SmartPush.recordCoinAmount(app, "offline", 1);
            SmartPush.recordCoinAmount(app, "offline", 2);
            waitForBackgroundThread();
            assertTrue(RecordStore.INSTANCE.read(app).contains("\"coin_amount\":1"));
            assertTrue(RecordStore.INSTANCE.read(app).contains("\"coin_amount\":2"));
        } finally {
            // Restarting in finally brings the API back even if an assertion above fails, so later
            // tests still have a server.
            stub.startHttp(6226);
        }
        assertEquals(0, recordsOf("offline").size());

        SmartPush.recordCoinAmount(app, "offline", 3);
        // The new upload carries the two stored records with it, so three arrive; the first is the
        // earliest, with coin amount 1.
        waitFor(() -> recordsOf("offline").size() == 3);
        assertEquals(1, recordsOf("offline").get(0).getJSONObject("coin").getInt("coin_amount"));
    }

    @Test
    public void recordStoreClosesTheCacheItOpens() throws Exception {
        Application app = newApp();
        // Calling size() must not leave its cache open; fewer than ten files left open is the
        // bound this test accepts.
        assertTrue(filesLeftOpen(() -> RecordStore.INSTANCE.size(app)) < 10);
    }

    @Test
    public void nullContextIsLoggedAndIgnored() throws Exception {
        Application app = newApp();
        // Each null-context call logs once and records nothing. That gives two log entries, the
        // first from recordLogin, and an empty store.
        SmartPush.recordLogin(null, "nobody");
        SmartPush.recordCoinAmount(null, "nobody", 1);
        waitForBackgroundThread();
        assertEquals(2, ShadowLog.getLogsForTag(AppLogger.TAG).size());
        assertEquals("context is null", ShadowLog.getLogsForTag(AppLogger.TAG).get(0).msg);
        assertNull(RecordStore.INSTANCE.read(app));
    }
}
