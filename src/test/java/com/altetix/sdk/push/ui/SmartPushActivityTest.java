/*
 * Opens SmartPushActivity under Robolectric with url, taskId and cacheMode extras. It must load
 * the url in its WebView and finish on the close_webview broadcast. The WebView's cache mode is
 * set from the cacheMode extra and the current network. The activity must finish for an ftp url or
 * an intent with no extras, and leave JavaScript confirms to the WebView's own dialog.
 */
package com.altetix.sdk.push.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartPushActivityTest {

    /**
     * setup runs create, start and resume, so by the time this returns the page is loaded or the
     * activity is finishing.
     */
    private static SmartPushActivity open(String url, int cacheMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartPushActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("taskId", "t1");
        intent.putExtra("cacheMode", cacheMode);
        return Robolectric.buildActivity(SmartPushActivity.class, intent).setup().get();
    }

    /**
     * Null for no network, else a connected one of the given type.
     */
    private static void network(Integer type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets the active network that ConnectivityManager reports; no broadcast is sent, so only
        // activities opened afterwards see the change.
        shadowOf(cm).setActiveNetworkInfo(null == type ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void loadsThePushPageAndClosesOnItsBroadcast() {
        SmartPushActivity activity = open("https://example.org/news", -1);
        assertEquals("https://example.org/news", shadowOf(activity.webView).getLastLoadedUrl());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("close_webview"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheModeFollowsTheNetwork() {
        // Worked cases: mode -2 gives LOAD_DEFAULT on Wi-Fi and LOAD_CACHE_ELSE_NETWORK on mobile,
        // while mode -3 gives LOAD_DEFAULT on mobile and LOAD_CACHE_ELSE_NETWORK with no network.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(WebSettings.LOAD_DEFAULT, open("http://example.org", -2).webView.getSettings().getCacheMode());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, open("http://example.org", -2).webView.getSettings().getCacheMode());
        assertEquals(WebSettings.LOAD_DEFAULT, open("http://example.org", -3).webView.getSettings().getCacheMode());
        network(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, open("http://example.org", -3).webView.getSettings().getCacheMode());
    }

    @Test
    public void finishesWithoutAWebUrlOrExtras() {
        // The ftp url is refused, and an intent with no extras at all finishes too.
        assertTrue(open("ftp://example.org/file", -1).isFinishing());
        assertTrue(Robolectric.buildActivity(SmartPushActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartPushActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void pageConfirmIsLeftToTheWebViewDialog() {
        SmartPushActivity activity = open("https://example.org/quiz", -1);
        // Returning true would claim the confirm while leaving its result pending, so the page hangs.
        assertFalse(shadowOf(activity.webView).getWebChromeClient()
                .onJsConfirm(activity.webView, "https://example.org/quiz", "Sure?", null));
    }
}
