/*
 * Runs the SDK as a game would, inside Robolectric, against the stub server at localhost:6226, as
 * a single test. It puts the app id and key into the manifest meta-data, registers a receiver,
 * then binds and starts SmartPushService by hand as Android would. It waits until the device token
 * comes, asks the stub to push a message to that token, and waits for the message. Last it records
 * a session and a payment and polls the stub until a login record shows up. The receiver callbacks
 * write token and message, and the wait loops read them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.altetix.sdk.push.api.IMsgReceiver;
import com.altetix.sdk.push.api.SmartPush;
import com.altetix.sdk.push.api.SmartPushService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A game app using the SDK, with Robolectric as its Android, against the stub servers
 * (stubs/StubServer.java) on this machine. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameApp {
    private static final String STUB = "http://localhost:6226";
    /**
     * Volatile because the receiver callbacks write these and the polling conditions read them;
     * null means nothing has come yet, which is what each wait checks.
     */
    private volatile String token;
    private volatile String message;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the meta-data of the game's manifest.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        // Put as an int, as a numeric manifest value would be; AppConfig turns it into the text
        // "1001" with String.valueOf.
        info.metaData.putInt("NGDS_APP_ID", 1001);
        info.metaData.putString("NGDS_APP_KEY", "example-key");

        // The game: a receiver for the token and the messages, then the push service.
        SmartPush.registerReceiver(new IMsgReceiver() {
            @Override
            public void onMessage(String pushed) {
                System.out.println("game: pushed message \"" + pushed + "\"");
                message = pushed;
            }

            @Override
            public void onDeviceToken(String deviceToken) {
                System.out.println("game: device token " + deviceToken);
                token = deviceToken;
            }
        });
        // Android's part: the service that the game starts and binds.
        ServiceController<SmartPushService> service = Robolectric.buildService(SmartPushService.class);
        // Set before registerService, so a bind to SmartPushService is answered with this
        // controller's own service binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartPushService.class), service.get().onBind(null));
        SmartPush.registerService(app);
        // Takes the intent the application last started and runs the service's onCreate and
        // onStartCommand with it, with startId 1.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The token reaches the receiver only when the main looper runs, so the looper is driven
        // until the callback has set it.
        runMainLooperUntil(() -> token != null);

        // The game's operator pushes a message to this device.
        request("POST", "/push?token=" + token, "{\"type\":5,\"content\":\"Welcome back, hero!\"}");
        runMainLooperUntil(() -> message != null);

        // The game records a session and a payment.
        SmartPush.recordServer("s1", "Dragon Valley");
        SmartPush.recordChannel("c1", "Web store");
        SmartPush.onActivityResume(app);
        SmartPush.recordLogin(app, "player-42");
        SmartPush.recordPay(app, "player-42", 6.0f, "card", "CNY", 60, "order-1", 5);
        SmartPush.onActivityPause(app);
        // Each check is a real GET to the stub; an IOException from it ends the wait at once
        // instead of retrying.
        runMainLooperUntil(() -> request("GET", "/data/records", null).contains("\"login\""));
        System.out.println("stub server received records: " + request("GET", "/data/records", null));
        service.destroy();
    }

    /**
     * Android's main looper, run until the condition holds (ten seconds at most).
     */
    private static void runMainLooperUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first idle, so one that already holds returns
        // without running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("nothing came: is the stub server (java stubs/StubServer.java) up?");
            }
            // Runs the tasks queued on Robolectric's main looper, where the receiver callbacks are
            // delivered; the sleep gives the SDK's background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A null body sends no request body. getInputStream throws on an error status, so any failed
     * request ends up as an IOException for the caller.
     */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(STUB + path).openConnection();
        connection.setRequestMethod(method);
        if (null != body) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
