package com.altetix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.altetix.sdk.push.api.SmartPush;
import com.altetix.sdk.push.api.SmartPushService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;
import unnamed.DataRecorder;
import unnamed.GeneralConfig;
import unnamed.LoginRecordManager;
import unnamed.PushDeviceInfo;

/**
 * What the tests share: the stub servers on their default ports, and the part Android and the
 * game app's manifest play for the SDK.
 */
public final class SdkTestSupport {
    public static final StubServer stub = startStub();

    private static StubServer startStub() {
        try {
            return new StubServer().start(6226, 6225);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The game app with its meta-data, in a process where the SDK hasn't run yet.
     */
    public static Application newApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.versionName = "1.2.3";
        ApplicationInfo info = packageInfo.applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt("NGDS_APP_ID", 1001);
        info.metaData.putString("NGDS_APP_KEY", "test-key");
        newProcess();
        return app;
    }

    /**
     * Forgets what the SDK holds in memory, as a restarted process would; stored data stays.
     */
    public static void newProcess() throws Exception {
        setStatic(SmartPush.class, "firstRegistration", true);
        setStatic(PushDeviceInfo.class, "instance", null);
        setStatic(GeneralConfig.class, "instance", null);
        setStatic(LoginRecordManager.class, "instance", null);
        setStatic(DataRecorder.class, "uploader", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Android's part around the game's call (SmartPush.registerService or bindDevice): the service
     * is ready to bind, then created, bound and handed the start intent.
     */
    public static ServiceController<SmartPushService> runService(Application app, Runnable gameCall) {
        ServiceController<SmartPushService> controller = Robolectric.buildService(SmartPushService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartPushService.class), controller.get().onBind(null));
        gameCall.run();
        controller.withIntent(startedIntent(app)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /**
     * The intent the game's last call started the service with; Robolectric also lists binds.
     */
    public static Intent startedIntent(Application app) {
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        return start;
    }

    /**
     * The device goes offline, or online on a mobile network, and Android says so.
     */
    public static void network(Application app, boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Asks the stub push server to send a push; returns its HTTP status.
     */
    public static int push(String token, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:6226/push?token=" + token).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /**
     * How many more files the process holds open after the calls ran 50 times. Files that nothing
     * holds any more are let go first, so that their closing doesn't hide a leak.
     */
    public static int filesLeftOpen(Callable<?> calls) throws Exception {
        System.gc();
        Thread.sleep(200);
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            calls.call();
        }
        return new File("/proc/self/fd").list().length - before;
    }
}
