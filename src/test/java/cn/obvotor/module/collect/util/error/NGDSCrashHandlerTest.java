/*
 * Checks the crash handler against the stub server under Robolectric. After registerService, a
 * crash on another thread must be posted to /data/crashdumps with device and app fields, then
 * passed to the handler that was default before. A crash while the HTTP stub is down must be kept
 * in the error cache and sent when a new handler is made for the app, which then clears the cache.
 * Each test can change the default handler, so restoreHandler puts the JVM's one back afterwards.
 */
package cn.obvotor.module.collect.util.error;

import static com.altetix.sdk.SdkTestSupport.newApp;
import static com.altetix.sdk.SdkTestSupport.runService;
import static com.altetix.sdk.SdkTestSupport.stub;
import static com.altetix.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.altetix.sdk.push.api.SmartPush;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CacheConfig;
import unnamed.CacheStore;

@RunWith(RobolectricTestRunner.class)
public class NGDSCrashHandlerTest {
    /**
     * Read when the test object is built, before any test changes the default handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> reachedPrevious = new CopyOnWriteArrayList<Throwable>();
    /**
     * Records each throwable it gets, so a test can count how often a crash was passed on.
     */
    private final Thread.UncaughtExceptionHandler previous = (thread, error) -> reachedPrevious.add(error);

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static JSONObject reportOf(String text) throws Exception {
        // The stub returns everything posted to this path as a JSON array; the first report whose
        // error_detail contains the text is returned, or null if none does.
        JSONArray reports = new JSONArray(stub.received("/data/crashdumps"));
        for (int i = 0; i < reports.length(); i++) {
            if (reports.getJSONObject(i).getString("error_detail").contains(text)) {
                return reports.getJSONObject(i);
            }
        }
        return null;
    }

    private static void crashGameThread(String text) throws InterruptedException {
        // The exception leaves run, so the JVM hands it to the default uncaught exception handler;
        // join returns only after that handler has finished and the thread has ended.
        Thread game = new Thread(() -> {
            throw new IllegalStateException(text);
        });
        game.start();
        game.join();
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        // Set before registerService, so the crash handler installed after it can pass crashes on
        // to this one.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Application app = newApp();
        // The service is destroyed right away; what is checked next is the crash reporting set up
        // by this call.
        runService(app, () -> SmartPush.registerService(app)).destroy();

        crashGameThread("boom-online");
        // Read straight after the join, so the report must already have been posted before the
        // crashing thread ended.
        JSONObject report = reportOf("boom-online");
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.getString("sdk_version"));
        assertEquals(Build.MODEL, report.getString("phone_model"));
        assertEquals(app.getPackageName(), report.getString("apk_name"));
        // Matches the versionName that newApp sets.
        assertEquals("1.2.3", report.getString("apk_version"));
        // A crash with no cause still carries its own stack frames.
        assertTrue(report.getString("error_detail").startsWith("java.lang.IllegalStateException: boom-online"));
        // The lambda's frame shows the detail holds the stack trace, not only the message.
        assertTrue(report.getString("error_detail").contains("NGDSCrashHandlerTest.lambda$crashGameThread"));
        // Exactly one call: the crash was reported and also passed on, once.
        assertEquals(1, reachedPrevious.size());
    }

    @Test
    public void crashKeptWhileServerIsDownIsSentAtNextStart() throws Exception {
        Application app = newApp();
        NGDSCrashHandler handler = new NGDSCrashHandler(app, previous);
        // With the HTTP stub stopped the post fails; the finally starts it again on 6226 even if
        // the handler throws.
        stub.stopHttp();
        try {
            // Called directly on the test thread, so the test doesn't need a real crash here.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom-offline"));
        } finally {
            stub.startHttp(6226);
        }
        // Nothing reached the server, yet the crash was still passed on.
        assertNull(reportOf("boom-offline"));
        assertEquals(1, reachedPrevious.size());

        // A new handler for the same app, as at the next start; the waits show the kept report
        // arrives and its cache entry is then removed.
        new NGDSCrashHandler(app, previous);
        waitFor(() -> reportOf("boom-offline") != null);
        waitFor(() -> new CacheStore(CacheConfig.ERROR_MSG_CACHE).get(app) == null);
    }
}
