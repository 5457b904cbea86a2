/*
 * Tests SmartPush.bindDevice against the stub servers under Robolectric. A bind made offline,
 * before any token exists, is not sent; once a token has arrived, the push alarm replays it to
 * /device/bind and the daily device report is marked. A repeat bind for the same player sends
 * nothing more, while a new player is sent. Empty arguments are logged and start no service,
 * setDebugMode decides whether that log appears, and repeated DailyCollectCache calls must not
 * keep files open. Each test starts from newApp, which clears in-memory SDK state but keeps stored
 * data.
 */
package com.altetix.sdk.push.api;

import static com.altetix.sdk.SdkTestSupport.idle;
import static com.altetix.sdk.SdkTestSupport.network;
import static com.altetix.sdk.SdkTestSupport.newApp;
import static com.altetix.sdk.SdkTestSupport.filesLeftOpen;
import static com.altetix.sdk.SdkTestSupport.runService;
import static com.altetix.sdk.SdkTestSupport.startedIntent;
import static com.altetix.sdk.SdkTestSupport.stub;
import static com.altetix.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import unnamed.DailyCollectCache;
import unnamed.PushDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {

    /**
     * Counts the binds among everything the stub took at /device/bind that carry this token and
     * player, and asserts each one has app id 1001 from newApp's meta-data.
     */
    private static int bindsOf(String token, String playerId) throws Exception {
        int count = 0;
        JSONArray binds = new JSONArray(stub.received("/device/bind"));
        for (int i = 0; i < binds.length(); i++) {
            JSONObject bind = binds.getJSONObject(i);
            if (token.equals(bind.getString("device_token")) && playerId.equals(bind.getString("player_id"))) {
                assertEquals("1001", bind.getString("app_id"));
                count++;
            }
        }
        return count;
    }

    /**
     * The game's bind, and Android handing its start intent to the running service.
     */
    private static void bind(Application app, ServiceController<SmartPushService> service, String token,
                             String playerId) {
        SmartPush.bindDevice(app, token, playerId);
        // startId 2 follows the 1 that runService used.
        service.withIntent(startedIntent(app)).startCommand(0, 2);
        idle();
    }

    @Test
    public void bindReachesTheDataServerOncePerPlayer() throws Exception {
        Application app = newApp();
        // The game binds at its first start, offline: there is no token to send yet.
        network(app, false);
        // The service gets the bind's start intent while offline, so no token exists yet.
        ServiceController<SmartPushService> service = runService(app, () -> SmartPush.bindDevice(app, "0a0b", "knight"));
        network(app, true);
        PushDeviceInfo deviceInfo = PushDeviceInfo.getInstance(app);
        // waitFor keeps running the main looper until the push connection has stored a token.
        waitFor(() -> deviceInfo.getDeviceToken() != null);
        String token = deviceInfo.getDeviceToken();
        // The bind made before the token existed has not been sent.
        assertEquals(0, bindsOf(token, "knight"));

        // The push alarm replays the saved player's bind, as the token still needs uploading.
        app.sendBroadcast(new Intent("cn.obvotor.android.intent.alarm").setClass(app, SmartPushReceiver.class));
        idle();
        // The alarm's receiver started the service; its start intent is handed over here.
        service.withIntent(startedIntent(app)).startCommand(0, 2);
        // Waits for both the single upload and the cleared needsUpload flag, so the checks below
        // don't run while the upload is still pending.
        waitFor(() -> bindsOf(token, "knight") == 1 && !deviceInfo.needsUpload());
        // Slot 0 and tag device_report are what ReportManager.markReported writes.
        assertTrue(DailyCollectCache.INSTANCE.hasDaily(app, 0, "device_report"));

        // Binding the same player again must add nothing, while a new player is sent; knight's
        // count is checked only after mage's bind has arrived.
        bind(app, service, token, "knight");
        bind(app, service, token, "mage");
        waitFor(() -> bindsOf(token, "mage") == 1);
        assertEquals(1, bindsOf(token, "knight"));
        service.destroy();
    }

    @Test
    public void emptyPlayerOrTokenIsLoggedAndSendsNothing() throws Exception {
        Application app = newApp();
        SmartPush.bindDevice(app, "0a0b", "");
        SmartPush.bindDevice(app, "", "knight");
        // Neither call starts the service.
        assertNull(shadowOf(app).getNextStartedService());
        // One log line per rejected call, under the tag SmartPushApi.
        assertEquals(2, ShadowLog.getLogsForTag("SmartPushApi").size());
        assertTrue(ShadowLog.getLogsForTag("SmartPushApi").get(0).msg.endsWith("Illegal argument"));
    }

    @Test
    public void debugModeOffSilencesThePushLog() throws Exception {
        Application app = newApp();
        // With debug mode off the rejected call must write no log line; once it is back on, the
        // same call logs once.
        SmartPush.setDebugMode(false);
        SmartPush.bindDevice(app, "", "knight");
        assertTrue(ShadowLog.getLogsForTag("SmartPushApi").isEmpty());
        SmartPush.setDebugMode(true);
        SmartPush.bindDevice(app, "", "knight");
        assertEquals(1, ShadowLog.getLogsForTag("SmartPushApi").size());
    }

    @Test
    public void dailyCacheClosesWhatItOpens() throws Exception {
        Application app = newApp();
        DailyCollectCache.INSTANCE.saveDaily(app, 0, "device_report", "1");
        DailyCollectCache.INSTANCE.saveByKey(app, "kept", "1");
        // The daily cache's reads, writes and remove run 50 times; fewer than 10 extra descriptors
        // means the calls aren't each keeping a file open.
        assertTrue(filesLeftOpen(() -> {
            assertTrue(DailyCollectCache.INSTANCE.hasDaily(app, 0, "device_report"));
            // Slot 1 was never saved, so get returns null and remove has nothing to delete.
            assertNull(DailyCollectCache.INSTANCE.getDaily(app, 1, "device_report"));
            assertEquals("1", DailyCollectCache.INSTANCE.getByKey(app, "kept"));
            DailyCollectCache.INSTANCE.removeDaily(app, 1, "device_report");
            return null;
        }) < 10);
    }
}
