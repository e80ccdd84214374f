/*
 * Robolectric tests for MainActivity. Each test starts from a fresh launch that fakes the
 * installed WebView package and stubs the service worker controller. The tests then check the
 * first URL loaded, the padding of the content view for window insets, and the cookie and database
 * settings. They also check how ehRotaDeConta sorts URLs, which main-frame navigations the
 * bridge's WebViewClient hands to an external viewer, script injection on every page load, and how
 * renderer crashes are counted over time.
 */
package com.dorreto.braspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.WebViewListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The device's WebView provider gives a service worker controller; Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Every call returns a new stub whose settings getter yields null and whose client setter
         * ignores its argument, so the activity's service worker setup has an object to call
         * during launch.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private Intent launcher;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // The device's WebView package, which the bridge checks before it loads the app.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Cookies are turned off before launch, so webViewKeepsCookiesAndDatabase passes only if
        // the activity turns them back on itself.
        CookieManager.getInstance().setAcceptCookie(false);
        // The intent comes from the package manager rather than being built by hand, so
        // launcherStartsTheBridgeOnTheSite can check that the manifest's launcher entry resolves
        // to MainActivity.
        launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorreto.braspro");
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a non-redirect GET with a
     * gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The client is read again on each call, so after launch() is called a second time it belongs
     * to the new activity.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void launcherStartsTheBridgeOnTheSite() {
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("https://dorreto.com", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void contentPadsForBarsAndKeyboardAndConsumesTheInsets() {
        View content = activity.findViewById(android.R.id.content);
        assertEquals(0xFF06194C, ((ColorDrawable) content.getBackground()).getColor());
        // The status bar is 24 px at the top, the navigation bar 48 px at the bottom and the
        // keyboard 300 px at the bottom.
        WindowInsets.Builder insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300));
        assertTrue(content.dispatchApplyWindowInsets(insets.build()).isConsumed());
        // The bottom padding is 300 rather than 48 + 300 = 348, so the keyboard inset wins over
        // the navigation bar instead of adding to it.
        assertEquals(Insets.of(0, 24, 0, 300), Insets.of(content.getPaddingLeft(),
                content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
        // With the keyboard hidden, the bottom padding falls back to the navigation bar's 48.
        content.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.NONE).build());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    public void webViewKeepsCookiesAndDatabase() {
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.getSettings().getDatabaseEnabled());
    }

    @Test
    public void accountRoutesOnTheSiteAreRecognised() {
        // Matching ignores case and accepts the www host and path prefixes such as painel-x. It
        // rejects other subdomains, other hosts and look-alike segments such as contas, and
        // returns false for null.
        for (String url : new String[] {"https://dorreto.com/entrar", "https://www.dorreto.com/conta/dados",
                "https://dorreto.com/CADASTRO", "https://dorreto.com/painel-x", "https://dorreto.com/wp-login.php"}) {
            assertTrue(url, MainActivity.ehRotaDeConta(Uri.parse(url)));
        }
        for (String url : new String[] {"https://dorreto.com/contato", "https://dorreto.com/contas",
                "https://loja.dorreto.com/entrar", "https://example.com/entrar"}) {
            assertFalse(url, MainActivity.ehRotaDeConta(Uri.parse(url)));
        }
        assertFalse(MainActivity.ehRotaDeConta(null));
    }

    @Test
    public void mainFrameAccountRouteOpensInTheBrowser() {
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://dorreto.com/entrar", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://dorreto.com/entrar"), opened.getData());
        // The new-task flag is required on the started view intent.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A subframe load of the same route and a main-frame load of an unrelated page both stay
        // in the WebView, and no further activity is started.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://dorreto.com/entrar", false)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://dorreto.com/contato", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyLoadedPageRunsTheNativeScript() throws Exception {
        String script;
        try (InputStream stream = activity.getAssets().open("public/braspro-nativo.js")) {
            script = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The bridge's listener list is fetched by reflection so the test can fire onPageLoaded
        // directly.
        List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(activity.getBridge(), "getWebViewListeners");
        for (int load = 0; load < 2; load++) {
            // Evaluating a different script first proves that each assertion sees a script
            // injected by this load, not one left over from the previous pass.
            webView.evaluateJavascript("other", null);
            listeners.forEach(listener -> listener.onPageLoaded(webView));
            assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void thirdRendererLossWithinAMinuteFinishes() {
        // The losses happen at T, T and T+50 s; only the third, which is within 60 s of the first,
        // finishes the activity. Each call returns true, telling the WebView that the crash was
        // handled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(client().onRenderProcessGone(webView, null));
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(activity.isFinishing());

        // Eleven seconds later the first two losses are 61 s old, and a relaunched activity
        // survives a single new loss.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        launch();
        assertTrue(client().onRenderProcessGone(webView, null));
        assertFalse(activity.isFinishing());
    }
}
