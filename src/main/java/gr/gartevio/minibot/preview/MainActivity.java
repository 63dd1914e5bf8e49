/*
 * Runs the app's web front end in a full-screen WebView and lets its scripts reach native
 * services. onCreate builds the view tree and configures the WebView with clients that serve
 * bundled assets and keep navigation on https pages of HOST under /bot. It registers back handling
 * and loads HOME unless saved WebView state is restored. Shared text and a session string that
 * arrive by intent wait in pendingShare and pendingSession until a page finishes loading, then are
 * pushed into page hooks with retries. Page scripts call speech recognition, text-to-speech,
 * notification and settings helpers through Bridge, and speech events return to the page through
 * callMv on the main thread.
 */
package gr.gartevio.minibot.preview;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Native shell for Mbot: hosts the web app in a WebView and bridges native features to it.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MbotShell";
    /**
     * HOME and the isTrusted checks both derive from HOST, so changing it moves the start page,
     * the asset interception and the scope of bridge access together.
     */
    static final String HOST = "mbot.example";
    static final String HOME = "https://" + HOST + "/bot/";
    /**
     * isOfflineUrl matches this by prefix, so a query or fragment appended to it still counts as
     * the offline page.
     */
    static final String OFFLINE_URL = "file:///android_asset/offline.html";
    /**
     * Global name under which Bridge is visible to page scripts; onDestroy removes the interface
     * under the same name.
     */
    static final String JS_NAME = "MbotApp";

    /**
     * Distinct request codes let onRequestPermissionsResult tell apart the notification prompt,
     * the microphone prompt started by Bridge.listen (REQ_MIC_SHELL) and the one started by a
     * page's own audio capture request (REQ_MIC_WEB). REQ_FILES routes the file chooser result in
     * onActivityResult.
     */
    private static final int REQ_NOTIFICATIONS = 3;
    private static final int REQ_FILES = 7;
    private static final int REQ_MIC_SHELL = 9;
    private static final int REQ_MIC_WEB = 11;
    /**
     * Bundle keys that keep undelivered share text and session strings across activity recreation.
     */
    private static final String KEY_PENDING_SHARE = "mbot.pending.share";
    private static final String KEY_PENDING_SESSION = "mbot.pending.session";
    /**
     * How long handleBack waits for the page's back hook to answer before it runs defaultBack on
     * its own.
     */
    private static final int BACK_TIMEOUT_MS = 600;
    private static final long SPLASH_TIMEOUT_MS = 8_000L;

    /**
     * All deferred work goes through this main-looper handler, so onDestroy can cancel splash
     * timeouts, back timeouts and delivery retries at once with removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set to null in onDestroy; most methods copy it into a local first and stop when it is null.
     */
    private WebView wv;
    private FrameLayout rootV;
    private SharedPreferences prefs;
    private SpeechRecognizer sr;

    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Text that arrived while the speech engine was still initializing; only the newest value is
     * kept and spoken once init succeeds.
     */
    private String ttsPending;
    /**
     * At most one web file chooser is outstanding; a replaced callback is answered with null so
     * the page's earlier chooser completes as cancelled.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Page audio request held while the system microphone prompt is open; answered in
     * onRequestPermissionsResult or denied in onDestroy.
     */
    private PermissionRequest pendingWebPerm;

    private String pendingShare, pendingSession;
    /**
     * Volatile because Bridge methods read it through bridgeTrusted on WebView's bridge thread
     * while the UI thread updates it in onPageStarted and showOffline.
     */
    private volatile String currentUrl;
    private ProgressBar progress;
    /**
     * backInFlight blocks new back presses while the page hook is being asked; backSeq numbers
     * each press so a late reply or timeout from an earlier press is ignored.
     */
    private boolean backInFlight;
    private int backSeq;
    /**
     * Set when the renderer dies, so onSaveInstanceState skips saveState before the pending
     * recreate.
     */
    private boolean rendererGone;
    private boolean destroyed;
    /**
     * Guard flags that keep only one retry chain per kind running, whatever mix of onNewIntent,
     * onResume and onPageFinished triggers delivery.
     */
    private boolean shareDelivering, sessionDelivering;
    /**
     * Held as Object and only cast inside BackApi33, so the OnBackInvokedCallback type is
     * referenced only in that helper and only on API 33 and above.
     */
    private Object backCallback;

    private SplashScreen splashScreen;
    /**
     * Volatile because the splash keep-on-screen condition reads it each time the splash decides
     * whether to stay.
     */
    private volatile boolean pageReady;
    private Runnable splashTimeout;
    /**
     * Together these debounce showOffline so repeated main-frame errors within 1500 ms do not
     * reload the offline page over and over.
     */
    private boolean offlineLoadInFlight;
    private long offlineLoadedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash must be installed before super.onCreate; the result is stored only
        // afterwards.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        splashScreen = splash;
        // The splash stays up until markContentReady sets pageReady, which happens on the first
        // committed or finished page or at the timeout.
        splash.setKeepOnScreenCondition(() -> !pageReady);
        configureSplashExit(splash);
        splashTimeout = this::forceSplashDismiss;
        // Fallback: after eight seconds the splash is released even if no page has committed, for
        // example when the network hangs.
        main.postDelayed(splashTimeout, SPLASH_TIMEOUT_MS);

        prefs = MbotPrefs.get(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        configureWindow();
        // Order matters: buildUi creates wv and rootV, setupWebView configures that wv, and
        // applyTheme then colors both and writes the theme preference.
        boolean dark = resolveInitialDark();
        buildUi(dark);
        setupWebView();
        applyTheme(dark);
        setupBack();
        // Intent extras are read before saved state, and the saved values below only fill fields
        // still null, so a fresh share or session wins over a saved one.
        captureIntent(getIntent());

        if (savedInstanceState != null) {
            try {
                // restoreState returns null when the bundle holds no usable WebView state; getUrl
                // then stays null and HOME is loaded below.
                WebBackForwardList restored = wv.restoreState(savedInstanceState);
                if (restored == null) Log.w(TAG, "WebView state could not be restored; loading home");
            } catch (Exception e) {
                Log.w(TAG, "restoreState failed", e);
            }
            if (pendingShare == null) pendingShare = savedInstanceState.getString(KEY_PENDING_SHARE);
            if (pendingSession == null) pendingSession = savedInstanceState.getString(KEY_PENDING_SESSION);
        }
        // A non-null URL here means the restored history already has a page, so HOME is not loaded
        // again over it.
        currentUrl = wv.getUrl();
        if (currentUrl == null) wv.loadUrl(HOME);
        // NotifyService.start runs on every creation, including the recreate that follows renderer
        // loss.
        NotifyService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on; its share and session extras
        // are captured and removed in captureIntent.
        setIntent(intent);
        captureIntent(intent);
        // Only when a page is ready; otherwise the next onPageFinished schedules deliverPending
        // itself.
        if (pageReady) main.postDelayed(this::deliverPending, 120);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wv != null) {
            try { wv.onResume(); } catch (Exception ignored) {}
        }
        // Retries delivery on return to the foreground, for values captured while paused or left
        // over after an earlier chain gave up.
        if (pageReady && (pendingShare != null || pendingSession != null)) {
            main.postDelayed(this::deliverPending, 120);
        }
    }

    @Override
    protected void onPause() {
        if (wv != null) {
            try { wv.onPause(); } catch (Exception ignored) {}
        }
        // Cookies are flushed to storage on every pause, so the login session survives if the
        // process is killed in the background.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A dead renderer leaves nothing useful to save, and recreate follows, so saveState is
        // skipped.
        if (wv != null && !rendererGone) {
            try { wv.saveState(outState); }
            catch (Exception e) { Log.w(TAG, "saveState failed", e); }
        }
        if (pendingShare != null) outState.putString(KEY_PENDING_SHARE, pendingShare);
        if (pendingSession != null) outState.putString(KEY_PENDING_SESSION, pendingSession);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so callbacks already queued see it and return; the handler is
        // then cleared of all pending work.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        unregisterBack();
        if (fileCb != null) {
            // A null answer completes the page's open file chooser as cancelled instead of leaving
            // it waiting.
            try { fileCb.onReceiveValue(null); } catch (Exception ignored) {}
            fileCb = null;
        }
        if (pendingWebPerm != null) {
            try { pendingWebPerm.deny(); } catch (Exception ignored) {}
            pendingWebPerm = null;
        }
        if (sr != null) {
            try { sr.destroy(); } catch (Exception ignored) {}
            sr = null;
        }
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        ttsReady = false;
        ttsPending = null;

        // wv is cleared before teardown so any callback that runs during destroy finds no WebView
        // to use.
        WebView web = wv;
        wv = null;
        if (web != null) {
            try { web.stopLoading(); } catch (Exception ignored) {}
            try { web.removeJavascriptInterface(JS_NAME); } catch (Exception ignored) {}
            try {
                // The WebView is detached from its parent before destroy is called on it.
                ViewGroup parent = (ViewGroup) web.getParent();
                if (parent != null) parent.removeView(web);
            } catch (Exception ignored) {}
            try { web.clearHistory(); web.removeAllViews(); web.destroy(); }
            catch (Exception e) { Log.w(TAG, "WebView destroy failed", e); }
        }
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    private void configureWindow() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Lets content draw into short-edge display cutouts; the insets listener in buildUi then
        // pads the content clear of them.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        // Works with the insets listener, which turns the keyboard height into bottom padding.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * A stored choice wins; with no stored key the system night mode decides, for example night
     * mode on gives true. The getBoolean default is never used because contains is checked first.
     */
    private boolean resolveInitialDark() {
        return prefs.contains(MbotPrefs.DARK)
                ? prefs.getBoolean(MbotPrefs.DARK, true)
                : (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * When the system splash leaves, its view fades over 180 ms and is removed only after the
     * animation ends.
     */
    private void configureSplashExit(SplashScreen splash) {
        splash.setOnExitAnimationListener(provider -> {
            View view = provider.getView();
            ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
            fade.setDuration(180);
            fade.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    try { provider.remove(); } catch (Exception ignored) {}
                }
            });
            fade.start();
        });
    }

    private void forceSplashDismiss() {
        if (destroyed) return;
        markContentReady();
    }

    /**
     * Idempotent and called on every page commit and finish: it cancels the splash timeout and
     * replaces the keep condition with one that always lets go.
     */
    private void markContentReady() {
        if (destroyed) return;
        pageReady = true;
        if (splashTimeout != null) main.removeCallbacks(splashTimeout);
        if (splashScreen != null) {
            try { splashScreen.setKeepOnScreenCondition(() -> false); } catch (Exception ignored) {}
        }
        Window window = getWindow();
        // Requests a new frame so the splash condition is evaluated again right away instead of
        // waiting for the next draw.
        if (window != null) window.getDecorView().postInvalidateOnAnimation();
    }

    private void applyTheme(boolean dark) {
        // Root, WebView and decor share the background color so no contrasting edge shows behind
        // transparent system bars or during page loads.
        int background = ContextCompat.getColor(this, dark ? R.color.shell_dark : R.color.shell_light);
        if (rootV != null) rootV.setBackgroundColor(background);
        if (wv != null) wv.setBackgroundColor(background);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setBackgroundColor(background);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            // Light bar icons are chosen for dark backgrounds and dark icons for light ones.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // Stored so resolveInitialDark uses it next launch; since onCreate calls applyTheme, the
        // key is written on the first run.
        prefs.edit().putBoolean(MbotPrefs.DARK, dark).apply();
    }

    private void buildUi(boolean dark) {
        int background = ContextCompat.getColor(this, dark ? R.color.shell_dark : R.color.shell_light);
        rootV = new FrameLayout(this);
        rootV.setBackgroundColor(background);
        wv = new WebView(this);
        wv.setBackgroundColor(background);
        rootV.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A thin horizontal bar laid over the top edge of the WebView; it is added after the
        // WebView so it draws above the page.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.teal)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        progress.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
        lp.gravity = Gravity.TOP;
        rootV.addView(progress, lp);

        ViewCompat.setOnApplyWindowInsetsListener(rootV, (v, insets) -> {
            // System bars and cutouts together form the safe area for the side and top padding.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of nav bar and keyboard height, e.g. nav bar 48 px
            // and keyboard 900 px gives 900, so the page shrinks above the keyboard.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consuming the insets stops them reaching the WebView, which would otherwise pad a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(rootV);
        ViewCompat.requestApplyInsets(rootV);
    }

    private int dp(int value) {
        // Rounds to pixels and never returns less than 1, e.g. dp(2) at density 2.625 gives
        // round(5.25) = 5.
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    private void setupWebView() {
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        // Pages cannot open new windows, so every navigation passes through
        // shouldOverrideUrlLoading in this one WebView.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept for the app's session; cookies from other sites in frames
        // are refused.
        cookies.setAcceptThirdPartyCookies(wv, false);

        wv.setWebViewClient(new ShellWebViewClient());
        wv.setWebChromeClient(new ShellChromeClient());
        // The bridge is attached before any page loads; the methods that check bridgeTrusted
        // answer only while currentUrl is an in-scope page.
        wv.addJavascriptInterface(new Bridge(), JS_NAME);
        wv.setDownloadListener(this::handleDownload);
    }

    private final class ShellWebViewClient extends WebViewClient {
        /**
         * In-scope URLs load in place. An out-of-scope subframe load is cancelled, except about:
         * URLs such as about:blank. An out-of-scope main-frame link is handed to openExternal and
         * cancelled here.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isTrusted(uri)) return false;
            if (!request.isForMainFrame()) return !"about".equalsIgnoreCase(uri.getScheme());
            openExternal(uri);
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (isTrusted(uri)) return false;
            openExternal(uri);
            return true;
        }

        // Serve the web app's static files from APK assets. Only GET requests to this
        // host under /bot with a known file name are answered; /bot/api/* calls, unknown
        // paths and every non-GET return null, which falls through to the normal
        // network load.
        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            try {
                if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
                Uri uri = request.getUrl();
                if (uri == null || !HOST.equalsIgnoreCase(uri.getHost())) return null;
                String path = uri.getPath();
                if (path == null) return null;
                if (!path.equals("/bot") && !path.startsWith("/bot/")) return null;

                // "/bot" and "/bot/" map to index.html; "/bot/icons/a.png" maps to "icons/a.png".
                String rel = path.equals("/bot") || path.equals("/bot/") ? "index.html"
                        : path.substring("/bot/".length());
                if (rel.isEmpty()) rel = "index.html";
                // Anything under api/ is left for the network, so API calls are never answered
                // from assets.
                if (rel.startsWith("api/")) return null;

                // Only the listed names get a MIME type; others, e.g. "/bot/logo.png", return null
                // and are fetched from the network.
                String mime;
                if (rel.equals("index.html")) mime = "text/html";
                else if (rel.equals("style.css")) mime = "text/css";
                else if (rel.equals("app.js")) mime = "text/javascript";
                else if (rel.equals("manifest.json")) mime = "application/manifest+json";
                else if (rel.equals("icon.svg")) mime = "image/svg+xml";
                else if (rel.equals("sw.js")) mime = "text/javascript";
                else if (rel.startsWith("icons/") && rel.endsWith(".png")) mime = "image/png";
                else return null;

                // Assets live under web/ in the APK; the opened stream is handed to the WebView,
                // which reads it.
                InputStream in = getAssets().open("web/" + rel);
                // Text, JSON, JavaScript and SVG are declared UTF-8; PNG icons get no encoding.
                String encoding = (mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript")
                        || mime.contains("svg")) ? "utf-8" : null;
                return new WebResourceResponse(mime, encoding, in);
            } catch (IOException missing) {
                // Asset not packaged for this build: fall back to the network.
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl moves at load start, so bridgeTrusted follows the page being loaded. An
            // in-scope load cancels the offline-in-flight mark; an offline load sets it.
            currentUrl = url;
            if (isOfflineUrl(url)) offlineLoadInFlight = true;
            else if (isTrustedUrl(url)) offlineLoadInFlight = false;
            if (progress != null) { progress.setVisibility(View.VISIBLE); progress.setProgress(0); }
        }

        @Override public void onPageCommitVisible(WebView view, String url) {
            // The native-shell class is added at commit so styling applies before load finishes;
            // onPageFinished adds it again, which changes nothing.
            if (isTrustedUrl(url)) injectNativeShell();
            markContentReady();
        }

        @Override public void onPageFinished(WebView view, String url) {
            try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
            if (progress != null) { progress.setProgress(100); progress.setVisibility(View.GONE); }
            if (isTrustedUrl(url)) {
                offlineLoadInFlight = false;
                injectNativeShell();
                // The 250 ms delay gives page scripts time to install their hooks; slower pages
                // are covered by the delivery retries.
                main.postDelayed(MainActivity.this::deliverPending, 250);
            } else if (isOfflineUrl(url)) {
                offlineLoadInFlight = false;
            }
            // The splash is released even for the offline page or an out-of-scope page, so it
            // never hangs on a failed load.
            markContentReady();
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            Uri url = request.getUrl();
            if (url == null) return;
            String scheme = url.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) showOffline();
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse errorResponse) {
            if (!request.isForMainFrame() || errorResponse == null) return;
            // Only 5xx responses count as offline; 4xx pages are shown as the server sent them.
            if (errorResponse.getStatusCode() >= 500) showOffline();
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Crashes of other WebViews are ignored; returning true tells the platform the app
            // handled the loss, so the process is not killed.
            if (view != wv) return true;
            rendererGone = true;
            Log.e(TAG, "WebView renderer gone; recreating activity");
            // Recreating on the next loop turn rebuilds the activity with a fresh WebView;
            // rendererGone makes onSaveInstanceState skip the dead view.
            main.post(() -> {
                if (!isFinishing() && !isDestroyed()) recreate();
            });
            return true;
        }
    }

    private final class ShellChromeClient extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int newProgress) {
            if (progress == null) return;
            // The bar hides at 100 and shows for any value between 1 and 99; 0 leaves visibility
            // unchanged.
            progress.setProgress(newProgress);
            if (newProgress >= 100) progress.setVisibility(View.GONE);
            else if (newProgress > 0) progress.setVisibility(View.VISIBLE);
        }

        @Override public void onPermissionRequest(PermissionRequest request) {
            // Handled on the UI thread because it reads and replaces pendingWebPerm and may start
            // a system permission prompt.
            MainActivity.this.runOnUiThread(() -> {
                Uri origin = request.getOrigin();
                // The origin must be https on HOST; its path is not checked here.
                if (origin == null || !"https".equalsIgnoreCase(origin.getScheme())
                        || !HOST.equalsIgnoreCase(origin.getHost())) {
                    deny(request);
                    return;
                }
                // A request without audio capture is denied outright; one that asks for audio and
                // more gets only audio, since grantAudio grants that single resource.
                boolean wantsMic = false;
                String[] resources = request.getResources();
                if (resources != null) {
                    for (String resource : resources) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) { wantsMic = true; break; }
                    }
                }
                if (!wantsMic) { deny(request); return; }
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    grantAudio(request);
                } else {
                    // Only one page request waits at a time; the older one is denied so it does
                    // not stay unanswered.
                    if (pendingWebPerm != null) deny(pendingWebPerm);
                    pendingWebPerm = request;
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_WEB);
                }
            });
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Geolocation is always refused and the refusal is not remembered, so the prompt
            // callback runs again on each request.
            if (cb != null) cb.invoke(origin, false, false);
        }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                                   FileChooserParams params) {
            if (isFinishing() || isDestroyed()) return false;
            // An earlier chooser still waiting is cancelled with null before the new callback is
            // stored.
            if (fileCb != null) { try { fileCb.onReceiveValue(null); } catch (Exception ignored) {} }
            fileCb = filePathCallback;
            // Accept strings are split on commas, trimmed and deduplicated, e.g. ["image/png,
            // image/jpeg", "image/jpeg"] becomes [image/png, image/jpeg].
            String[] accepted = params.getAcceptTypes();
            ArrayList<String> mimes = new ArrayList<>();
            if (accepted != null) {
                for (String accept : accepted) {
                    if (accept == null) continue;
                    for (String item : accept.split(",")) {
                        String type = item.trim();
                        if (!type.isEmpty() && !mimes.contains(type)) mimes.add(type);
                    }
                }
            }
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimes.size() == 1) pick.setType(mimes.get(0));
            else {
                pick.setType("*/*");
                if (mimes.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
            boolean multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            try {
                startActivityForResult(
                        Intent.createChooser(pick, getString(R.string.choose_files)),
                        REQ_FILES);
                return true;
            } catch (Exception e) {
                // If no picker can be launched the callback is answered with null and false is
                // returned.
                fileCb = null;
                try { filePathCallback.onReceiveValue(null); } catch (Exception ignored) {}
                return false;
            }
        }
    }

    private void grantAudio(PermissionRequest request) {
        try { request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); }
        catch (Exception ignored) {}
    }

    private void deny(PermissionRequest request) {
        try { request.deny(); } catch (Exception ignored) {}
    }

    /**
     * Accepts only https on HOST with path exactly /bot or starting /bot/, so "/bot/x" passes
     * while "/botx" and "/" fail.
     */
    private static boolean isTrusted(Uri uri) {
        if (uri == null) return false;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        if (!HOST.equalsIgnoreCase(uri.getHost())) return false;
        String path = uri.getPath();
        return path != null && (path.equals("/bot") || path.startsWith("/bot/"));
    }

    private static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        // A URL that fails to parse counts as out of scope.
        try { return isTrusted(Uri.parse(url)); } catch (Exception ignored) { return false; }
    }

    private static boolean isOfflineUrl(String url) {
        return url != null && url.startsWith(OFFLINE_URL);
    }

    /**
     * Gate used by delivery and the Bridge methods; it is false after destroy and whenever the
     * current page is out of scope or the offline page.
     */
    private boolean bridgeTrusted() {
        return !destroyed && isTrustedUrl(currentUrl);
    }

    private void showOffline() {
        WebView web = wv;
        if (web == null || destroyed) return;
        long now = SystemClock.elapsedRealtime();
        // Debounce: an error at 1000 ms loads the page, a second at 1800 ms while that load is in
        // flight is ignored, and one at 2600 ms loads it again.
        if (offlineLoadInFlight && now - offlineLoadedAt < 1500) return;
        offlineLoadInFlight = true;
        offlineLoadedAt = now;
        // currentUrl changes before the load begins, so bridge calls stop being accepted at once.
        currentUrl = OFFLINE_URL;
        try { web.loadUrl(OFFLINE_URL); }
        catch (Exception e) {
            offlineLoadInFlight = false;
            Log.w(TAG, "Could not show offline page", e);
        }
    }

    private void openExternal(Uri uri) {
        if (uri == null) return;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        Intent intent;
        if ("intent".equals(scheme)) {
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Links from web content may only reach browsable activities.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Component and selector are cleared, so the system resolves the intent by action,
                // data and category, not by an explicitly named target.
                intent.setComponent(null);
                intent.setSelector(null);
            }
            catch (Exception ignored) { return; }
        } else if ("http".equals(scheme) || "https".equals(scheme) || "mailto".equals(scheme)
                || "tel".equals(scheme) || "sms".equals(scheme)) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            return;
        }
        // When no app handles the link, the failure is only logged.
        try { startActivity(intent); }
        catch (Exception e) { Log.w(TAG, "No activity for " + uri, e); }
    }

    private void handleDownload(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        if (url == null) return;
        // DownloadManager cannot fetch blob: or data: URLs, so the user gets a short notice
        // instead.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, R.string.download_unsupported, Toast.LENGTH_SHORT).show();
            return;
        }
        // Non-https URLs are not downloaded; openExternal opens them only for http and the other
        // listed schemes.
        if (!url.startsWith("https://")) { openExternal(Uri.parse(url)); return; }
        try {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            if (filename == null || filename.isEmpty()) filename = "download";
            // Characters that break file paths become underscores, e.g. "a/b:c.txt" becomes
            // "a_b_c.txt".
            filename = filename.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setTitle(filename);
            request.setDescription(getString(R.string.downloading));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            // The WebView's cookies and user agent are forwarded so the download request carries
            // the same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) request.addRequestHeader("Cookie", cookies);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Without a download service, or if building or enqueuing the request throws, the URL
            // goes to openExternal.
            if (manager == null) { openExternal(Uri.parse(url)); return; }
            manager.enqueue(request);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w(TAG, "DownloadManager failed; opening externally", e);
            openExternal(Uri.parse(url));
        }
    }

    @SuppressWarnings("deprecation")
    private void setupBack() {
        // From API 33 presses arrive through the OnBackInvokedDispatcher callback; on older
        // releases only the onBackPressed override routes them to handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try { backCallback = BackApi33.register(this, this::handleBack); }
            catch (Exception e) { Log.w(TAG, "Could not register back callback", e); }
        }
    }

    private void unregisterBack() {
        if (backCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try { BackApi33.unregister(this, backCallback); } catch (Exception ignored) {}
            backCallback = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * Asks the page first: window.__mbotBack may handle the press and return true. If it returns
     * anything else, throws, or gives no reply within BACK_TIMEOUT_MS, defaultBack runs. Presses
     * during a pending query are dropped.
     */
    private void handleBack() {
        if (destroyed || backInFlight) return;
        WebView web = wv;
        if (web == null) { moveTaskToBack(true); return; }
        backInFlight = true;
        // Each press gets a new number, and the timeout and the script reply act only if their
        // number is still current and the press is still pending, so exactly one of them proceeds.
        int seq = ++backSeq;
        Runnable timeout = () -> {
            if (!backInFlight || seq != backSeq) return;
            backInFlight = false;
            defaultBack();
        };
        main.postDelayed(timeout, BACK_TIMEOUT_MS);
        String script = "(function(){try{var r=window.__mbotBack&&window.__mbotBack();return r===true;}catch(e){return false;}})()";
        try {
            web.evaluateJavascript(script, value -> {
                main.removeCallbacks(timeout);
                if (!backInFlight || seq != backSeq) return;
                backInFlight = false;
                // evaluateJavascript returns the result as JSON text, so "true" means consumed
                // while "false" or "null" fall through to defaultBack.
                boolean consumed = value != null && "true".equals(value.trim());
                if (!consumed) defaultBack();
            });
        } catch (Exception e) {
            main.removeCallbacks(timeout);
            backInFlight = false;
            defaultBack();
        }
    }

    /**
     * On the offline page, or with no history left, the task moves to the background instead of
     * finishing; otherwise the WebView goes back one entry.
     */
    private void defaultBack() {
        WebView web = wv;
        if (web == null) { moveTaskToBack(true); return; }
        if (isOfflineUrl(web.getUrl())) { moveTaskToBack(true); return; }
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    private void captureIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null && text.length() > 0) {
                pendingShare = text.toString();
                // The extra is removed once taken, so a later captureIntent on the same Intent
                // object finds nothing to deliver again.
                intent.removeExtra(Intent.EXTRA_TEXT);
            }
        }
        // A non-empty "session" extra is taken from any intent, not only from ACTION_SEND.
        String session = intent.getStringExtra("session");
        if (session != null && !session.isEmpty()) {
            pendingSession = session;
            intent.removeExtra("session");
        }
    }

    private void deliverPending() {
        if (!bridgeTrusted()) return;
        // Session is started before share; each runs its own retry chain.
        deliverSession(0);
        deliverShare(0);
    }

    /**
     * Calls the page's __mbotOpenSession hook until it returns true. A missing hook gets 10
     * retries 500 ms apart, 11 calls over about 5 s, after which the value is dropped. Leaving
     * scope ends the chain but keeps pendingSession for a later trigger.
     */
    private void deliverSession(int attempt) {
        WebView web = wv;
        String session = pendingSession;
        if (web == null || destroyed || session == null) {
            sessionDelivering = false;
            return;
        }
        if (!bridgeTrusted()) { sessionDelivering = false; return; }
        // Only a fresh start checks and sets the guard; retries with attempt above 0 belong to the
        // running chain and pass straight through.
        if (attempt == 0) {
            if (sessionDelivering) return;
            sessionDelivering = true;
        }
        try {
            web.evaluateJavascript(hookJs("__mbotOpenSession", session), value -> {
                if ("true".equals(value)) {
                    // The value is cleared only if it is still the one sent; if a newer session
                    // arrived meanwhile, a new chain starts for it.
                    if (session.equals(pendingSession)) pendingSession = null;
                    sessionDelivering = false;
                    if (pendingSession != null) deliverSession(0);
                } else if (attempt < 10) {
                    main.postDelayed(() -> deliverSession(attempt + 1), 500);
                } else {
                    if (session.equals(pendingSession)) pendingSession = null;
                    sessionDelivering = false;
                    if (pendingSession != null) deliverSession(0);
                }
            });
        } catch (Exception e) {
            // A throw from evaluateJavascript uses the same retry budget as a false reply.
            if (attempt < 10) main.postDelayed(() -> deliverSession(attempt + 1), 500);
            else {
                sessionDelivering = false;
                if (session.equals(pendingSession)) pendingSession = null;
            }
        }
    }

    /**
     * Same protocol and limits as deliverSession, carrying shared text to the page's __mbotShare
     * hook.
     */
    private void deliverShare(int attempt) {
        WebView web = wv;
        String share = pendingShare;
        if (web == null || destroyed || share == null) {
            shareDelivering = false;
            return;
        }
        if (!bridgeTrusted()) { shareDelivering = false; return; }
        if (attempt == 0) {
            if (shareDelivering) return;
            shareDelivering = true;
        }
        try {
            web.evaluateJavascript(hookJs("__mbotShare", share), value -> {
                if ("true".equals(value)) {
                    if (share.equals(pendingShare)) pendingShare = null;
                    shareDelivering = false;
                    if (pendingShare != null) deliverShare(0);
                } else if (attempt < 10) {
                    main.postDelayed(() -> deliverShare(attempt + 1), 500);
                } else {
                    if (share.equals(pendingShare)) pendingShare = null;
                    shareDelivering = false;
                    if (pendingShare != null) deliverShare(0);
                }
            });
        } catch (Exception e) {
            if (attempt < 10) main.postDelayed(() -> deliverShare(attempt + 1), 500);
            else {
                shareDelivering = false;
                if (share.equals(pendingShare)) pendingShare = null;
            }
        }
    }

    /**
     * The value is embedded as a quoted string literal built by JSONObject.quote. The wrapper
     * returns true only when the hook exists as a function and returns without throwing, so a
     * missing hook reads as "false" to the delivery retries.
     */
    private static String hookJs(String name, String value) {
        return "(function(){try{if(typeof window." + name + "==='function'){window."
                + name + "(" + JSONObject.quote(value) + ");return true;}return false;}catch(e){return false;}})()";
    }

    private void injectNativeShell() {
        // classList.add ignores duplicates, so calling this at both commit and finish leaves one
        // class.
        runJs("(function(){try{document.documentElement.classList.add('native-shell');}catch(e){}})()");
    }

    /**
     * Posted to the main thread so bridge threads and listener callbacks can call it; it does
     * nothing once the activity is destroyed.
     */
    private void runJs(String js) {
        main.post(() -> {
            WebView web = wv;
            if (web == null || destroyed) return;
            try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    private void callMv(String method, String argument) {
        // callMv("final", "hello") runs window.__mv&&window.__mv.final("hello"); a null argument
        // gives an empty call such as end(). Nothing happens if the page has no __mv.
        String js = "window.__mv&&window.__mv." + method + "("
                + (argument == null ? "" : JSONObject.quote(argument)) + ")";
        runJs(js);
    }

    private void startListening() {
        if (destroyed) return;
        // Any speech in progress is stopped before listening starts.
        if (tts != null) try { tts.stop(); } catch (Exception ignored) {}
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, listening continues from onRequestPermissionsResult under
            // REQ_MIC_SHELL, which calls startRecognizer or reports an error.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_SHELL);
            return;
        }
        startRecognizer();
    }

    /**
     * The page receives zero or more "partial" calls, then "final" and "end", or "err" and "end".
     * Every path through the listener's terminal callbacks and the failure branches ends with
     * "end".
     */
    private void startRecognizer() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            callMv("err", getString(R.string.speech_unavailable));
            callMv("end", null);
            return;
        }
        // Each start destroys the previous recognizer and builds a fresh one with a new listener.
        if (sr != null) { try { sr.destroy(); } catch (Exception ignored) {} sr = null; }
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int error) {
                // No-match and speech timeout map to the nothing-heard message; any other code is
                // formatted into the generic error message.
                String message = error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        ? getString(R.string.speech_nothing_heard)
                        : getString(R.string.speech_error, error);
                callMv("err", message);
                callMv("end", null);
            }
            @Override public void onResults(Bundle results) {
                ArrayList<String> values = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // An empty best result ends the session without a "final" call.
                if (values == null || values.isEmpty() || TextUtils.isEmpty(values.get(0))) {
                    callMv("end", null);
                    return;
                }
                callMv("final", values.get(0));
                callMv("end", null);
            }
            @Override public void onPartialResults(Bundle partialResults) {
                ArrayList<String> values = partialResults == null ? null
                        : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values != null && !values.isEmpty() && !TextUtils.isEmpty(values.get(0))) {
                    callMv("partial", values.get(0));
                }
            }
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Recognition language is fixed to Greek (el-GR), with partial results on and 1500 ms
            // of silence ending the input.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "el-GR");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            sr.startListening(intent);
        } catch (Exception e) {
            callMv("err", getString(R.string.speech_unavailable));
            callMv("end", null);
        }
    }

    private void stopListening() {
        // Stopping only ends capture; the listener still delivers results or an error for what was
        // heard.
        if (sr != null) try { sr.stopListening(); } catch (Exception ignored) {}
    }

    /**
     * With no engine, the text is parked in ttsPending and a new engine is created; its init
     * callback speaks it. With an engine still initializing, the newest text replaces the parked
     * one. With a ready engine, say runs at once.
     */
    private void speakOnUi(String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (tts != null) try { tts.stop(); } catch (Exception ignored) {}
        if (tts == null) {
            ttsPending = text;
            tts = new TextToSpeech(this, status -> {
                if (destroyed) return;
                // A failed init tears the engine down and reports "spoken" so the page does not
                // wait forever; the next call creates a new engine.
                ttsReady = status == TextToSpeech.SUCCESS;
                if (!ttsReady) {
                    try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
                    tts = null;
                    ttsPending = null;
                    callMv("spoken", null);
                    return;
                }
                try {
                    tts.setLanguage(Locale.forLanguageTag("el-GR"));
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) {
                            // Only the chunk with id "last" reports "spoken" on completion, so the
                            // page gets one event per text however many chunks it is split into.
                            if ("last".equals(id)) callMv("spoken", null);
                        }
                        @SuppressWarnings("deprecation")
                        @Override public void onError(String id) { callMv("spoken", null); }
                        @Override public void onStop(String id, boolean interrupted) {}
                    });
                } catch (Exception e) { callMv("spoken", null); }
                // ttsPending is read when init finishes, not when the engine was created, so text
                // that arrived during init is the text spoken.
                String pending = ttsPending;
                ttsPending = null;
                if (pending != null) say(pending);
            });
            // An engine that fails inside its constructor has already reported; drop it so the next speak tries again.
            if (!ttsReady && ttsPending == null) { try { tts.shutdown(); } catch (Exception ignored) {} tts = null; }
        } else if (ttsReady) {
            say(text);
        } else {
            ttsPending = text;
        }
    }

    private void say(String text) {
        // Empty text reports "spoken" at once; non-empty text with no ready engine is dropped
        // without an event.
        if (tts == null || !ttsReady || TextUtils.isEmpty(text)) {
            if (TextUtils.isEmpty(text)) callMv("spoken", null);
            return;
        }
        try { tts.stop(); } catch (Exception ignored) {}
        // Chunks end at the last space within the engine's limit minus 10, e.g. limit 4000 gives
        // 3990; a 5000-character text with a space at 3980 splits into [0, 3980) and the rest.
        // With no usable space the cut is hard at the limit.
        int maxLength = TextToSpeech.getMaxSpeechInputLength() - 10;
        ArrayList<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + maxLength);
            if (end < text.length()) {
                int space = text.lastIndexOf(' ', end);
                if (space > start) end = space;
            }
            String chunk = text.substring(start, end).trim();
            if (!chunk.isEmpty()) chunks.add(chunk);
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') start++;
        }
        // Text made only of spaces yields no chunks and reports "spoken" immediately.
        if (chunks.isEmpty()) { callMv("spoken", null); return; }
        for (int i = 0; i < chunks.size(); i++) {
            String id = i == chunks.size() - 1 ? "last" : "p" + i;
            try {
                // Chunks are queued in order with ids p0, p1 and so on, the final one "last"; the
                // stop call above clears older speech first.
                if (tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
                    callMv("spoken", null);
                    return;
                }
            } catch (Exception e) {
                callMv("spoken", null);
                return;
            }
        }
    }

    private void stopSpeaking() {
        // Clearing the parked text stops an initializing engine from speaking it; onStop is empty,
        // so a stopped utterance reports no "spoken".
        ttsPending = null;
        if (tts != null) try { tts.stop(); } catch (Exception ignored) {}
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the first result counts; an empty result array, as from a cancelled prompt, counts
        // as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQ_NOTIFICATIONS) {
            prefs.edit().putBoolean(MbotPrefs.NOTIF_ON, granted).apply();
            if (granted) NotifyService.start(this); else NotifyService.stop(this);
        } else if (requestCode == REQ_MIC_WEB) {
            // The waiting page request is taken and cleared before answering, so a second result
            // cannot answer it twice.
            PermissionRequest request = pendingWebPerm;
            pendingWebPerm = null;
            if (request == null) return;
            if (granted) grantAudio(request); else deny(request);
        } else if (requestCode == REQ_MIC_SHELL) {
            if (destroyed) return;
            if (granted) startRecognizer();
            else { callMv("err", getString(R.string.speech_permission_denied)); callMv("end", null); }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_FILES) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        ValueCallback<Uri[]> callback = fileCb;
        fileCb = null;
        if (callback == null) return;
        Uri[] results = null;
        // Multi-select results come in ClipData, a single pick in getData; a cancel or empty
        // result passes null, which the page sees as no files chosen.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < clip.getItemCount(); i++) results[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        callback.onReceiveValue(results);
    }

    /**
     * Answers with the web permission strings "granted", "denied" or "default". On API 33+,
     * without the runtime permission, a prior request recorded in NOTIF_ASKED gives "denied" and
     * none gives "default". Any exception gives "default".
     */
    private String notificationStatus() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    return nm != null && nm.areNotificationsEnabled() ? "granted" : "denied";
                }
                return prefs.getBoolean(MbotPrefs.NOTIF_ASKED, false) ? "denied" : "default";
            }
            return nm != null && nm.areNotificationsEnabled() ? "granted" : "denied";
        } catch (Exception ignored) {
            return "default";
        }
    }

    /**
     * With permission but notifications off in system settings, the settings screen opens; with
     * both on, NOTIF_ON is stored and the service starts. On API 33+ without permission,
     * NOTIF_ASKED is recorded and the system prompt is shown.
     */
    private void requestNotifications() {
        if (isFinishing() || isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null && !nm.areNotificationsEnabled()) openNotificationSettings();
                else { prefs.edit().putBoolean(MbotPrefs.NOTIF_ON, true).apply(); NotifyService.start(this); }
            } else {
                prefs.edit().putBoolean(MbotPrefs.NOTIF_ASKED, true).apply();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
            }
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && !nm.areNotificationsEnabled()) openNotificationSettings();
            else { prefs.edit().putBoolean(MbotPrefs.NOTIF_ON, true).apply(); NotifyService.start(this); }
        }
    }

    private void openNotificationSettings() {
        try {
            // Opens this app's notification settings, falling back to the app details screen if
            // that screen cannot be started.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            openAppDetails();
        }
    }

    private void openBatterySettings() {
        // Opens the battery optimization list, falling back to the app details screen if that
        // fails.
        try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        catch (Exception e) { openAppDetails(); }
    }

    private void openAppDetails() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    /**
     * Empty text is ignored; otherwise a system share chooser opens with the text as plain text.
     */
    private void shareText(String text) {
        if (TextUtils.isEmpty(text)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        } catch (Exception e) { Log.w(TAG, "share failed", e); }
    }

    private void openExternalUrl(String value) {
        if (TextUtils.isEmpty(value)) return;
        Uri uri;
        try { uri = Uri.parse(value); } catch (Exception ignored) { return; }
        String scheme = uri.getScheme();
        // Only http and https reach openExternal from page scripts; other schemes are ignored.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) openExternal(uri);
    }

    private String systemAccent() {
        int color = ContextCompat.getColor(this, R.color.accent_fallback);
        // On API 31+ the system accent tone replaces the bundled fallback color when it can be
        // read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { color = getColor(android.R.color.system_accent1_500); } catch (Exception ignored) {}
        }
        // The alpha byte is masked off, e.g. 0xFF3366CC becomes "#3366CC".
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    /**
     * Its methods run on a WebView bridge thread, not the UI thread, so UI work is posted to main
     * and each posted task rechecks destroyed.
     */
    private final class Bridge {
        @JavascriptInterface public void setToken(String token) {
            if (!bridgeTrusted()) return;
            // A blank token clears the stored token and stops NotifyService. A new or changed
            // token also resets LAST to 0; the same token leaves LAST untouched.
            String clean = token == null ? "" : token.trim();
            String old = prefs.getString(MbotPrefs.TOKEN, null);
            if (clean.isEmpty()) {
                prefs.edit().remove(MbotPrefs.TOKEN).apply();
                NotifyService.stop(MainActivity.this);
            } else {
                SharedPreferences.Editor editor = prefs.edit().putString(MbotPrefs.TOKEN, clean);
                if (!clean.equals(old)) editor.putLong(MbotPrefs.LAST, 0L);
                editor.apply();
                NotifyService.start(MainActivity.this);
            }
        }

        @JavascriptInterface public void notify(String title, String body) {
            if (!bridgeTrusted()) return;
            // An empty title falls back to the app name and a null body becomes empty before
            // NotifyService.show is posted.
            String safeTitle = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
            String safeBody = body == null ? "" : body;
            main.post(() -> NotifyService.show(MainActivity.this,
                    System.currentTimeMillis(), safeTitle, safeBody, null, NotifyService.CH_TASKS, null));
        }

        @JavascriptInterface public void setModel(String model) {
            if (!bridgeTrusted()) return;
            // Blank model names are ignored; others are stored trimmed.
            if (model != null && !model.trim().isEmpty()) {
                prefs.edit().putString(MbotPrefs.MODEL, model.trim()).apply();
            }
        }

        @JavascriptInterface public void setTheme(boolean dark) {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) applyTheme(dark); });
        }

        @JavascriptInterface public void listen(String lang) {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) startListening(); });
        }

        @JavascriptInterface public void stopListen() {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) stopListening(); });
        }

        @JavascriptInterface public void speak(String text) {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) speakOnUi(text); });
        }

        @JavascriptInterface public void stopSpeak() {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) stopSpeaking(); });
        }

        @JavascriptInterface public void seen(long taskId) {
            if (!bridgeTrusted()) return;
            long old = prefs.getLong(MbotPrefs.LAST, 0L);
            // LAST only moves forward: with 40 stored, seen(35) changes nothing and seen(42)
            // stores 42.
            if (taskId > old) prefs.edit().putLong(MbotPrefs.LAST, taskId).apply();
        }

        @JavascriptInterface public void requestNotifications() {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) MainActivity.this.requestNotifications(); });
        }

        @JavascriptInterface public String notificationStatus() {
            // Out of scope it answers "default" without reading system state.
            if (!bridgeTrusted()) return "default";
            return MainActivity.this.notificationStatus();
        }

        @JavascriptInterface public void openNotificationSettings() {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) MainActivity.this.openNotificationSettings(); });
        }

        @JavascriptInterface public void setNotificationsEnabled(boolean enabled) {
            if (!bridgeTrusted()) return;
            main.post(() -> {
                if (destroyed) return;
                prefs.edit().putBoolean(MbotPrefs.NOTIF_ON, enabled).apply();
                if (enabled) NotifyService.start(MainActivity.this);
                else NotifyService.stop(MainActivity.this);
            });
        }

        /**
         * Like isNative and systemAccent, it answers without consulting bridgeTrusted.
         */
        @JavascriptInterface public String appVersion() {
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface public void share(String text) {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) shareText(text); });
        }

        @JavascriptInterface public void openUrl(String url) {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) openExternalUrl(url); });
        }

        @JavascriptInterface public boolean isNative() {
            return true;
        }

        @JavascriptInterface public String systemAccent() {
            return MainActivity.this.systemAccent();
        }

        @JavascriptInterface public void openBatterySettings() {
            if (!bridgeTrusted()) return;
            main.post(() -> { if (!destroyed) MainActivity.this.openBatterySettings(); });
        }
    }

    @SuppressWarnings("deprecation")
    private static final class BackApi33 {
        static Object register(final Activity activity, final Runnable callback) {
            // The Runnable is wrapped as the callback and returned, since the same instance is
            // needed to unregister.
            OnBackInvokedCallback registered = callback::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, registered);
            return registered;
        }

        static void unregister(Activity activity, Object object) {
            // Objects of any other type are ignored.
            if (object instanceof OnBackInvokedCallback) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                        (OnBackInvokedCallback) object);
            }
        }
    }
}
