/*
 * Robolectric tests that check the timer activity's WebView setup and behaviour. The activity is
 * launched once per test, and its WebView and WebViewClient are taken from the content view. The
 * tests then check the startup state, the serving of local assets, navigation filtering, back
 * handling through page script, and teardown.
 */
package app.telrara.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class TimerActivityTest {
    /**
     * Origin the activity loads its page from; requests on other hosts or schemes are expected to
     * be refused.
     */
    private static final String BASE = "https://appassets.androidplatform.net";

    /**
     * setup() drives the activity through create, start and resume, so the WebView has already
     * loaded its page before any test runs.
     */
    private final ActivityController<TimerActivity> controller =
            Robolectric.buildActivity(TimerActivity.class).setup();
    private final TimerActivity activity = controller.get();
    /**
     * Assumes the WebView is the first child of the content frame; any other layout makes this
     * cast fail during construction.
     */
    private final WebView view = (WebView) ((ViewGroup) activity
            .findViewById(android.R.id.content)).getChildAt(0);
    private final WebViewClient client = view.getWebViewClient();

    /**
     * Dynamic proxy in which every interface method returns the parsed Uri, so getUrl() is the
     * only call that gives a usable value.
     */
    private static WebResourceRequest request(final String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Checks the start URL, the web settings, keep-screen-on and the status bar colour, all
     * without user interaction.
     */
    @Test public void launch() {
        assertEquals(BASE + "/index.html", shadowOf(view).getLastLoadedUrl());
        final WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(settings.getBlockNetworkLoads());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xff191a1b, activity.getWindow().getStatusBarColor());
    }

    /**
     * The index page must match the bytes on disk. A nested path, an unknown file, another host
     * and plain http each get a 404 with an empty body.
     */
    @Test public void servesFlatAssetsOnly() throws Exception {
        final WebResourceResponse page =
                client.shouldInterceptRequest(view, request(BASE + "/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        try (InputStream stream = page.getData()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")),
                    stream.readAllBytes());
        }
        for (final String url : new String[] {BASE + "/a/index.html", BASE + "/nope.js",
                "https://example.com/index.html", "http://appassets.androidplatform.net/index.html"}) {
            final WebResourceResponse missing = client.shouldInterceptRequest(view, request(url));
            assertEquals(url, 404, missing.getStatusCode());
            assertEquals(url, -1, missing.getData().read());
        }
    }

    /**
     * A false result lets the WebView load a same-origin URL, while true cancels foreign https and
     * tel links.
     */
    @Test public void cancelsForeignNavigation() {
        assertFalse(client.shouldOverrideUrlLoading(view, request(BASE + "/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")));
    }

    /**
     * Back pressing is handed to page script. A "true" reply keeps the activity, and "false"
     * finishes it.
     */
    @Test public void backAsksThePage() {
        activity.onBackPressed();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.telraRaBack()"));
        assertSame(activity, shadowOf(view).getLastEvaluatedJavascriptCallback());
        activity.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    /**
     * Destroying the activity must destroy its WebView too.
     */
    @Test public void destroyDestroysTheWebView() {
        controller.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
