/*
 * Runs SmartPushService against the stub push server. Registration must give the game's
 * IMsgReceiver a 32-character token. A type 5 push reaches onMessage with its content, while a
 * push of another type becomes a notification whose tap opens SmartPushActivity with the push's
 * url and taskId. After newProcess, registering again must return the same token. When the network
 * goes and comes back, pushes for the token are refused and then delivered again.
 */
package com.altetix.sdk.push.api;

import static com.altetix.sdk.SdkTestSupport.network;
import static com.altetix.sdk.SdkTestSupport.newApp;
import static com.altetix.sdk.SdkTestSupport.newProcess;
import static com.altetix.sdk.SdkTestSupport.push;
import static com.altetix.sdk.SdkTestSupport.runService;
import static com.altetix.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.altetix.sdk.push.ui.SmartPushActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SmartPushServiceTest {
    /**
     * Every token and message the receiver is given, in arrival order.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<String>();
    private final List<String> messages = new CopyOnWriteArrayList<String>();
    private final IMsgReceiver receiver = new IMsgReceiver() {
        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onDeviceToken(String deviceToken) {
            tokens.add(deviceToken);
        }
    };

    /**
     * Clears earlier tokens, registers the receiver, starts the service and waits for a token, so
     * callers can read tokens.get(0).
     */
    private ServiceController<SmartPushService> register(Application app) throws Exception {
        tokens.clear();
        SmartPush.registerReceiver(receiver);
        ServiceController<SmartPushService> service = runService(app, () -> SmartPush.registerService(app));
        waitFor(() -> !tokens.isEmpty());
        return service;
    }

    @Test
    public void tokenAndPushesReachTheGame() throws Exception {
        Application app = newApp();
        ServiceController<SmartPushService> service = register(app);
        String token = tokens.get(0);
        assertEquals(32, token.length());

        // The stub answers 200 when it can send to the token; a type 5 push reaches onMessage as
        // its content.
        assertEquals(200, push(token, "{\"type\":5,\"content\":\"hello\"}"));
        waitFor(() -> messages.contains("hello"));

        // A push of any other type becomes a notification, and its tap intent carries url and
        // taskId for SmartPushActivity.
        push(token, "{\"type\":1,\"title\":\"News\",\"content\":\"A new event\",\"url\":\"https://example.org/e\",\"taskId\":\"t7\"}");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SmartPushActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.org/e", tap.getStringExtra("url"));
        assertEquals("t7", tap.getStringExtra("taskId"));
        // Still one message: the notification push didn't also reach onMessage.
        assertEquals(1, messages.size());

        service.destroy();
        // In-memory state is forgotten but stored data stays; register clears tokens, so the list
        // must hold just the stored token again.
        newProcess();
        service = register(app);
        assertEquals(List.of(token), tokens);
        service.destroy();
    }

    @Test
    public void reconnectsWhenTheNetworkComesBack() throws Exception {
        Application app = newApp();
        ServiceController<SmartPushService> service = register(app);
        String token = tokens.get(0);

        network(app, false);
        // The stub returns 404 once it holds no connection for the token; polling allows for the
        // time the close takes to reach it.
        waitFor(() -> push(token, "{\"type\":5,\"content\":\"lost\"}") == 404);
        network(app, true);
        // After the network returns, the stub accepts the same token again.
        waitFor(() -> push(token, "{\"type\":5,\"content\":\"back\"}") == 200);
        waitFor(() -> messages.contains("back"));
        // A push that was refused while offline is not delivered later.
        assertFalse(messages.contains("lost"));
        service.destroy();
    }
}
