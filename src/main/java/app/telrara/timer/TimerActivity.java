/*
 * Hosts one full-screen WebView that runs a bundled web timer page from the app's assets through a
 * virtual https host, with network fetches blocked. onCreate sets the window colours and keeps the
 * screen on, then routes every page request through AssetClient. AssetClient maps flat file names
 * on that host to asset files and answers anything else with an empty 404. Back presses go to the
 * page's script first, and the activity, as the script's ValueCallback, finishes only when the
 * page does not report handling them.
 */
package app.telrara.timer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public final class TimerActivity
        extends Activity
        implements ValueCallback<String> {
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + HOST + "/index.html";

    private WebView timer;

    @Override protected void onCreate(
            final Bundle state
    ) {
        super.onCreate(state);
        final Window window = getWindow();
        window.setStatusBarColor(Color.rgb(0x19, 0x1a, 0x1b));
        window.setNavigationBarColor(Color.rgb(0x1b, 0x1c, 0x1e));
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.timer = new WebView(this);
        this.timer.setBackgroundColor(Color.rgb(0x14, 0x15, 0x16));
        final WebSettings settings = this.timer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
        );
        this.timer.setWebViewClient(new AssetClient());
        setContentView(this.timer);
        // START points at HOST, so this load passes local() and shouldInterceptRequest serves it
        // as the asset "index.html".
        this.timer.loadUrl(START);
    }

    // Only https requests to the virtual asset host count as local.
    private static boolean local(
            final Uri source
    ) {
        return "https".equals(source.getScheme())
                && HOST.equals(source.getHost());
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0])
        );
    }

    private static final class AssetClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(
                final WebView view,
                final WebResourceRequest request
        ) {
            // Returning true cancels the navigation, so a link to any other scheme or host is
            // dropped and never opened.
            return !local(request.getUrl());
        }

        @Override public WebResourceResponse shouldInterceptRequest(
                final WebView view,
                final WebResourceRequest request
        ) {
            final Uri source = request.getUrl();
            final String path = source.getPath();
            // Serve only flat file names from the assets root.
            if (!local(source) || path == null
                    || !path.matches("/[A-Za-z0-9.-]+")) {
                return missing();
            }
            // For example, "/app.js" becomes the asset name "app.js", while "/css/a.css" has a
            // second slash, fails the pattern above, and gets a 404.
            final String asset = path.substring(1);
            try {
                final InputStream stream =
                        view.getContext().getAssets().open(asset);
                // The file extension alone picks the MIME type, and any other name, including
                // index.html, falls through to text/html.
                final String mime = asset.endsWith(".js")
                        ? "application/javascript"
                        : asset.endsWith(".css")
                        ? "text/css"
                        : asset.endsWith(".png")
                        ? "image/png"
                        : asset.endsWith(".webmanifest")
                        ? "application/manifest+json"
                        : "text/html";
                return new WebResourceResponse(
                        mime,
                        mime.startsWith("image/") ? null : "UTF-8",
                        stream
                );
            } catch (final IOException exception) {
                // Opening an asset that does not exist throws, which turns into the same empty 404
                // as a rejected path.
                return missing();
            }
        }
    }

    // Lets the page handle back first; finishes when it does not.
    @Override public void onBackPressed() {
        // The result comes back JSON-encoded, so onReceiveValue sees "true" only when the page
        // defines telraRaBack and it returns exactly true.
        this.timer.evaluateJavascript(
                "typeof window.telraRaBack === 'function'"
                        + " && window.telraRaBack()",
                this
        );
    }

    @Override public void onReceiveValue(
            final String handled
    ) {
        // Any other result, such as false, null or a different value, closes the activity.
        if (!"true".equals(handled)) {
            finish();
        }
    }

    @Override protected void onDestroy() {
        if (this.timer != null) {
            this.timer.stopLoading();
            this.timer.destroy();
        }
        super.onDestroy();
    }
}
