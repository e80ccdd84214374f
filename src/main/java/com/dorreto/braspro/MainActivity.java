/*
 * Runs a Capacitor bridge activity and sets up its WebView once in onCreate, after super has built
 * the bridge. It draws edge to edge in a brand blue, with padding for the system bars, cutout and
 * keyboard. It keeps storage and cookies, sends account paths on the site host to the device
 * browser, and injects a bundled script on each loaded page. It rebuilds the activity when the
 * renderer dies, and finishes it after repeated crashes. Cookies are flushed on pause and stop.
 */
package com.dorreto.braspro;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    private static final long RENDER_CRASH_WINDOW_MS = 60_000L;
    private static final int BRAND_BLUE = Color.parseColor("#06194C");
    /**
     * Static so the crash count and window start outlive recreate(), which builds a new activity
     * instance in the same process.
     */
    private static long firstRendererCrash = 0L;
    private static int rendererCrashes = 0;

    /**
     * Yields null both when there is no bridge and when reaching it throws, so every caller must
     * null-check.
     */
    private WebView webView() {
        try {
            return getBridge() == null ? null : getBridge().getWebView();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the bridge and its WebView used by the configure steps below only exist
        // after super.onCreate.
        super.onCreate(savedInstanceState);
        configureInsets();
        configureWebViewSettings();
        configureWebViewListener();
        configureContaForaDoApp();
    }

    // Rotas de conta (entrar/registro/painel/divulgadora/etc.) do site sao
    // abertas no navegador do aparelho, fora do WebView do app.
    private final static Pattern CONTA = Pattern.compile(
            "^/(entrar|login|sair|logout|registro|registrar|cadastr[a-z-]*|" +
            "painel[a-z-]*|divulg[a-z-]*|minha-conta|meu-painel|conta|" +
            "recuperar-senha|redefinir-senha|excluir-conta|wp-login\\.php|wp-admin)(/|$)",
            Pattern.CASE_INSENSITIVE
    );

    static boolean ehRotaDeConta(Uri uri) {
        if (uri == null) {
            return false;
        }

        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("dorreto.com") && !host.equals("www.dorreto.com")) {
            return false;
        }

        String path = uri.getPath() == null ? "" : uri.getPath();
        return CONTA.matcher(path).find();
    }

    private void configureContaForaDoApp() {
        try {
            if (getBridge() != null) {
                Bridge bridge = getBridge();
                // Subclasses the bridge's own client so every navigation not diverted here still
                // gets Capacitor's handling through super.
                bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            // Only main-frame navigations are diverted; iframes and subresources
                            // keep loading in the WebView. Returning true cancels the WebView
                            // load. If startActivity throws, the catch falls through and the page
                            // loads in the WebView.
                            if (request != null && request.isForMainFrame() && ehRotaDeConta(request.getUrl())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return true;
                            }
                        } catch (Throwable ignored) {
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    private void configureInsets() {
        final View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        content.setBackgroundColor(BRAND_BLUE);
        // Light icons (false) so they stay visible on the dark blue.
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightNavigationBars(false);

        // Below API 35 the bars get explicit colors; the transparent status bar lets the blue
        // content background show through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(BRAND_BLUE);
            } catch (Throwable ignored) {
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of nav bar and keyboard, e.g. bars 48 and keyboard
            // 900 gives 900, lifting content above the keyboard. CONSUMED stops child views from
            // padding again.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces a first inset pass instead of waiting for the next layout change.
        ViewCompat.requestApplyInsets(content);
    }

    private void configureWebViewSettings() {
        WebView view = webView();
        if (view == null) {
            return;
        }

        WebSettings settings = view.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are allowed only on this WebView.
        cookies.setAcceptThirdPartyCookies(view, true);
        cookies.flush();
    }

    private void configureWebViewListener() {
        try {
            if (getBridge() != null) {
                getBridge().addWebViewListener(new BridgeWebViewListener());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stays null until the asset is read successfully; a failed read is retried on the next page
     * load.
     */
    private String recursosNativosJs = null;

    // Injeta, a cada pagina carregada, o script de recursos nativos
    // (lido uma vez dos assets) usando evaluateJavascript.
    private void injetarRecursosNativos(WebView view) {
        if (view == null) {
            return;
        }
        try {
            if (recursosNativosJs == null) {
                InputStream stream = getAssets().open("public/braspro-nativo.js");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int read;
                while ((read = stream.read(data)) != -1) {
                    buffer.write(data, 0, read);
                }
                stream.close();
                recursosNativosJs = buffer.toString("UTF-8");
            }
            view.evaluateJavascript(recursosNativosJs, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The window opens at the first crash after a gap of over 60s. Crashes at 0s, 20s and 50s give
     * counts 1, 2, 3: recreate, recreate, then finish. A crash at 70s resets the count to 1.
     */
    private boolean recoverRenderer() {
        long now = SystemClock.elapsedRealtime();
        if (now - firstRendererCrash > RENDER_CRASH_WINDOW_MS) {
            firstRendererCrash = now;
            rendererCrashes = 0;
        }

        rendererCrashes++;

        try {
            if (rendererCrashes >= 3) {
                finish();
            } else {
                recreate();
            }
        } catch (Throwable ignored) {
        }

        // Returns true even if recreate or finish threw, reporting the crash as handled to the
        // WebView.
        return true;
    }

    @Override
    public void onPause() {
        // Writes in-memory cookies to storage before the process may be killed in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * Inner class so its callbacks can reach the activity's recovery and injection methods.
     */
    private class BridgeWebViewListener extends WebViewListener {
        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            return recoverRenderer();
        }

        @Override
        public void onPageLoaded(WebView webview) {
            injetarRecursosNativos(webview);
        }
    }
}
