/*
 * Drives MainActivity under Robolectric to check its WebView shell: which links stay inside, the
 * offline fallback, back handling, the MbotApp JavaScript bridge, permissions, voice input, speech
 * output, file picking and downloads. Each test calls launch, and bind caches the root layout,
 * WebView, both clients and the bridge object. bind must run again after any recreate, because
 * those references belong to the old activity. Bridge methods go through call, and most bridge
 * tests first run pageLoaded. Scripts the activity evaluates are read back with lastJs or scripts,
 * and answer feeds the page's reply to the latest evaluation callback.
 */
package gr.gartevio.minibot.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Home URL; in the tests below, main-frame links under this path stay in the WebView, with the
   * host matched without regard to case.
   */
  private static final String HOME = "https://mbot.example/bot/";
  /**
   * Bundled page the activity loads on some main-frame load errors.
   */
  private static final String OFFLINE = "file:///android_asset/offline.html";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The same preference store the activity and NotifyService use; tests read it directly to see
   * what bridge calls persisted.
   */
  private final SharedPreferences prefs = MbotPrefs.get(app);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private FrameLayout root;
  private WebView web;
  private WebViewClient client;
  private WebChromeClient chrome;
  private Object bridge;

  private void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    bind();
  }

  private void bind() {
    activity = controller.get();
    // The content view's first child is the activity's own FrameLayout: the WebView is at index 0
    // and the progress bar at index 1.
    root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    client = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
    // The object registered under "MbotApp" is typed Object here, so call reaches its methods by
    // reflection.
    bridge = shadowOf(web).getJavascriptInterface("MbotApp");
  }

  /** Plays the trusted page's load, which the bridge needs before it answers. */
  private void pageLoaded() {
    client.onPageStarted(web, HOME, null);
    client.onPageFinished(web, HOME);
    // Idling 250 ms lets work the activity posts after a load run before the caller asserts, such
    // as delivering a shared text.
    idle(250);
  }

  /** Calls the bridge as the page's script does, then runs what it posted. */
  private Object call(String name, Object... args) throws Exception {
    for (Method m : bridge.getClass().getMethods()) {
      // Matches on name and argument count only, so the first overload with that count wins;
      // invoke unboxes arguments such as the boolean passed to setTheme.
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        // Lets the reflective call through even when the bridge's class itself is not public.
        m.setAccessible(true);
        Object result = m.invoke(bridge, args);
        // Runs tasks already due, so work the bridge posted to the main thread has happened before
        // the caller asserts.
        idle(0);
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private String lastJs() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private void answer(String value) {
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  }

  /** Runs the main looper task by task and returns each script the WebView evaluated. */
  private List<String> scripts() {
    List<String> out = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = lastJs();
    while (!looper.isIdle()) {
      looper.runOneTask();
      // Compares by identity, so a repeat of the same text still counts when it is a new String;
      // running one task at a time keeps scripts evaluated in consecutive tasks apart instead of
      // keeping only the last.
      if (lastJs() != last) out.add(last = lastJs());
    }
    return out;
  }

  private Intent nextStarted() {
    return shadowOf(app).getNextStartedActivity();
  }

  private int background() {
    return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
  }

  /**
   * Minimal request with a user gesture, no redirect and no headers; only the URL, frame and
   * method vary.
   */
  private static WebResourceRequest request(String url, boolean mainFrame, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private boolean override(String url, boolean mainFrame) {
    return client.shouldOverrideUrlLoading(web, request(url, mainFrame, "GET"));
  }

  /** A web page's permission request that records the answer. */
  private static final class WebPermission extends PermissionRequest {
    final Uri origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    WebPermission(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    /**
     * Keeps the exact array the activity grants, so a test can check the request was narrowed to
     * fewer resources.
     */
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  /**
   * createIntent returns null, so the picker intent the tests inspect must be one the activity
   * builds itself.
   */
  private static WebChromeClient.FileChooserParams chooser(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** Records what the page's file input receives; "unanswered" until it is called. */
  private static final class Picked implements ValueCallback<Uri[]> {
    Object value = "unanswered";

    /**
     * A null here means the activity answered with no files, which differs from the "unanswered"
     * initial value.
     */
    @Override public void onReceiveValue(Uri[] uris) { value = uris; }
  }

  @Test
  public void startsOnHome() {
    // The token is stored before launch, because the service start checked at the end depends on
    // one being present at startup.
    prefs.edit().putString(MbotPrefs.TOKEN, "tok-1").apply();
    launch(null);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    // getThemeResId is not public API, so it is read reflectively to confirm the manifest theme.
    assertEquals(R.style.Theme_MiniBot,
        (int) ReflectionHelpers.<Integer>callInstanceMethod(activity, "getThemeResId"));
    assertEquals("MiniBot", activity.getString(R.string.app_name));
    assertEquals(0xFF009688, activity.getColor(R.color.teal));
    assertNotNull("NotifyService started", shadowOf(app).getNextStartedService());
  }

  @Test
  public void themeFromNightModeThenStoredFlag() throws Exception {
    // With no stored flag, night mode picks the dark shell colour; after setTheme(false) the
    // stored DARK flag wins, even across a recreate.
    RuntimeEnvironment.setQualifiers("+night");
    launch(null);
    assertEquals(activity.getColor(R.color.shell_dark), background());
    pageLoaded();
    call("setTheme", false);
    assertEquals(activity.getColor(R.color.shell_light), background());
    assertFalse(prefs.getBoolean(MbotPrefs.DARK, true));
    controller.recreate();
    // The recreated activity has a new window and views, so references must be rebound before
    // reading the background.
    bind();
    assertEquals(activity.getColor(R.color.shell_light), background());
  }

  @Test
  public void linksStayInsideOrOpenOutside() throws Exception {
    launch(null);
    // Host case is ignored; "/botx" shares the text prefix but not the path, so it is opened
    // outside with ACTION_VIEW.
    assertFalse(override("https://MBOT.example/bot/chat", true));
    assertTrue(override("https://mbot.example/botx", true));
    assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    assertTrue(override("mailto:a@b.example", true));
    assertEquals("mailto:a@b.example", nextStarted().getDataString());
    // An intent: URL is launched only after being narrowed to the browsable category with its
    // component cleared.
    assertTrue(override("intent://x#Intent;scheme=app;component=com.other/.Main;end", true));
    Intent narrowed = nextStarted();
    assertTrue(narrowed.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(narrowed.getComponent());
    // javascript: URLs and sub-frames on other hosts are blocked without starting anything, while
    // about:blank sub-frames load; the null at the end proves nothing else was launched.
    assertTrue(override("javascript:alert(1)", true));
    assertTrue(override("https://ads.example/frame", false));
    assertFalse(override("about:blank", false));
    assertNull(nextStarted());

    pageLoaded();
    // The bridge's openUrl starts nothing for a tel: link, but hands an https link to another app.
    call("openUrl", "tel:123");
    assertNull(nextStarted());
    call("openUrl", "https://docs.example/");
    assertEquals("https://docs.example/", nextStarted().getDataString());
  }

  @Test
  public void webFilesFallThroughToNetwork() {
    launch(null);
    // No web/ assets are packaged in this build, so even known files go to the network.
    assertNull(client.shouldInterceptRequest(web, request(HOME + "app.js", true, "GET")));
    assertNull(client.shouldInterceptRequest(web, request(HOME + "api/me", false, "GET")));
  }

  @Test
  public void loadErrorsShowOfflinePage() throws Exception {
    launch(null);
    pageLoaded();
    client.onReceivedError(web, request(HOME + "app.js", false, "GET"), null);
    client.onReceivedHttpError(web, request(HOME, true, "GET"),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    client.onReceivedHttpError(web, request(HOME, true, "GET"),
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());

    // Once the offline page is showing, the bridge refuses setModel, so nothing is stored.
    call("setModel", "refused");
    assertNull(prefs.getString(MbotPrefs.MODEL, null));

    // A second main-frame error within 1.5 s of the last offline load is ignored; 1.6 s later the
    // same error loads the offline page again.
    web.loadUrl("about:blank");
    client.onReceivedError(web, request(HOME, true, "GET"), null);
    assertEquals("within 1.5 s", "about:blank", shadowOf(web).getLastLoadedUrl());
    idle(1600);
    client.onReceivedError(web, request(HOME, true, "GET"), null);
    assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());

    // On the offline page, back moves the task to the background even though history exists, and
    // goBack is never called.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    answer("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertEquals(0, shadowOf(web).getGoBackInvocations());
  }

  @Test
  public void progressBarFollowsLoading() {
    launch(null);
    ProgressBar bar = (ProgressBar) root.getChildAt(1);
    // Any progress below 100 shows the bar with that value; 100 hides it.
    chrome.onProgressChanged(web, 40);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(40, bar.getProgress());
    chrome.onProgressChanged(web, 100);
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void backGoesToPageThenHistoryThenTask() {
    launch(null);
    pageLoaded();
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertTrue(lastJs().contains("window.__mbotBack()"));
    answer("true");
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    answer("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    idle(600);
    assertEquals("page did not answer", 2, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    answer("null");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void sharedTextReachesPageAfterRecreation() {
    // The shared text must survive a recreate before the page loads, and it reaches the page as a
    // quoted JSON string with its inner quotes escaped.
    launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "say \"hi\""));
    controller.recreate();
    bind();
    pageLoaded();
    assertTrue(lastJs().contains("window.__mbotShare(\"say \\\"hi\\\"\")"));
    ValueCallback<String> first = shadowOf(web).getLastEvaluatedJavascriptCallback();
    // An answer of "false" from the page triggers a new evaluation about 500 ms later; once the
    // page answers "true", later loads no longer resend it.
    answer("false");
    idle(500);
    assertNotSame("retried", first, shadowOf(web).getLastEvaluatedJavascriptCallback());
    answer("true");
    pageLoaded();
    assertFalse(lastJs().contains("__mbotShare"));
  }

  @Test
  public void notificationSessionReachesPageUpToTenRetries() {
    launch(null);
    pageLoaded();
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("session", "s-9"));
    idle(120);
    assertTrue(lastJs().contains("window.__mbotOpenSession(\"s-9\")"));
    for (int retry = 0; retry < 10; retry++) {
      answer("false");
      idle(500);
    }
    ValueCallback<String> tenth = shadowOf(web).getLastEvaluatedJavascriptCallback();
    answer("false");
    idle(500);
    assertSame("dropped", tenth, shadowOf(web).getLastEvaluatedJavascriptCallback());
  }

  @Test
  public void setTokenStoresAndRestartsCursor() throws Exception {
    launch(null);
    pageLoaded();
    prefs.edit().putLong(MbotPrefs.LAST, 99L).apply();
    call("setToken", " tok-1 ");
    assertEquals("tok-1", prefs.getString(MbotPrefs.TOKEN, null));
    assertEquals(0L, prefs.getLong(MbotPrefs.LAST, -1L));
    assertNotNull(shadowOf(app).getNextStartedService());
    prefs.edit().putLong(MbotPrefs.LAST, 99L).apply();
    call("setToken", "tok-1");
    assertEquals("same token keeps the cursor", 99L, prefs.getLong(MbotPrefs.LAST, -1L));
    call("setToken", " ");
    assertFalse(prefs.contains(MbotPrefs.TOKEN));
    assertNotNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void notifyPostsOnTasksChannel() throws Exception {
    launch(null);
    pageLoaded();
    call("notify", null, "Done");
    List<Notification> posted = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(NotifyService.CH_TASKS, posted.get(0).getChannelId());
    assertEquals("MiniBot",
        posted.get(0).extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
  }

  @Test
  public void modelAndSeenCursor() throws Exception {
    launch(null);
    pageLoaded();
    call("setModel", " gpt-x ");
    call("setModel", " ");
    assertEquals("gpt-x", prefs.getString(MbotPrefs.MODEL, null));
    call("seen", 50L);
    call("seen", 40L);
    assertEquals(50L, prefs.getLong(MbotPrefs.LAST, 0L));
  }

  @Test
  public void notificationPermissionAndSettings() throws Exception {
    prefs.edit().putString(MbotPrefs.TOKEN, "tok-1").apply();
    launch(null);
    // Drops the service start caused by launch, so the check after the permission result sees only
    // the start caused by the grant.
    shadowOf(app).clearStartedServices();
    pageLoaded();
    // notificationStatus reports "default" before asking, "denied" after asking without a grant,
    // and "granted" once granted; a granted result also sets NOTIF_ON and starts the service.
    assertEquals("default", call("notificationStatus"));
    call("requestNotifications");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        asked.requestedPermissions);
    assertEquals("denied", call("notificationStatus"));

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(prefs.getBoolean(MbotPrefs.NOTIF_ON, false));
    assertNotNull(shadowOf(app).getNextStartedService());
    assertEquals("granted", call("notificationStatus"));

    call("setNotificationsEnabled", false);
    assertFalse(prefs.getBoolean(MbotPrefs.NOTIF_ON, true));
    assertNotNull(shadowOf(app).getNextStoppedService());

    call("openNotificationSettings");
    Intent settings = nextStarted();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    call("openBatterySettings");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
  }

  @Test
  public void voiceInputReportsToPage() throws Exception {
    // Registers a recognition service so the activity finds a recognizer to use.
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.serviceInfo = new ServiceInfo();
    recognizer.serviceInfo.packageName = "speech.example";
    recognizer.serviceInfo.name = "speech.example.Recognizer";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    launch(null);
    pageLoaded();
    // A denied RECORD_AUDIO makes the activity report an error and then end to the page, each
    // guarded by window.__mv.
    call("listen", "el");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(Arrays.asList("window.__mv&&window.__mv.err(\"Microphone permission was denied\")",
        "window.__mv&&window.__mv.end()"), scripts());

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The short tag "el" becomes the locale "el-GR"; partial and final results are sent in order,
    // then end.
    call("listen", "el");
    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertEquals("el-GR", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Bundle heard = new Bundle();
    heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("γεια")));
    sr.triggerOnPartialResults(heard);
    sr.triggerOnResults(heard);
    assertEquals(Arrays.asList("window.__mv&&window.__mv.partial(\"γεια\")",
        "window.__mv&&window.__mv.final(\"γεια\")", "window.__mv&&window.__mv.end()"), scripts());
    // No-match has its own message; other errors fall back to a generic message carrying the error
    // code.
    sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals("window.__mv&&window.__mv.err(\"Nothing was heard\")", scripts().get(0));
    sr.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertEquals("window.__mv&&window.__mv.err(\"Speech recognition error (2)\")", scripts().get(0));
    call("stopListen");
  }

  @Test
  public void speechOutputInChunks() throws Exception {
    launch(null);
    pageLoaded();
    call("speak", "hello");
    ShadowTextToSpeech failed = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    failed.getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals(List.of("window.__mv&&window.__mv.spoken()"), scripts());

    String word = "λέξη ";
    // A thousand five-character words make text too long for one utterance: it is split at a space
    // into two chunks, the first at least ten under the engine's limit, and the two chunks joined
    // with one space give back the trimmed text.
    call("speak", word.repeat(1000));
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    List<String> chunks = tts.getSpokenTextList();
    assertEquals(2, chunks.size());
    assertTrue(chunks.get(0).length() <= TextToSpeech.getMaxSpeechInputLength() - 10);
    assertEquals(word.repeat(1000).trim(), chunks.get(0) + " " + chunks.get(1));
    assertEquals(List.of("window.__mv&&window.__mv.spoken()"), scripts());
    call("stopSpeak");
    assertTrue(tts.isStopped());
  }

  /** Android's TextToSpeech with no engine: initTts reports ERROR before the constructor returns. */
  @Implements(TextToSpeech.class)
  public static class NoTtsEngine extends ShadowTextToSpeech {
    @RealObject private TextToSpeech real;

    @Implementation
    @Override
    protected int initTts() {
      // The listener fires while new TextToSpeech is still running, so whatever field would hold
      // the instance has not yet been assigned when the activity hears ERROR.
      ReflectionHelpers.callInstanceMethod(real, "dispatchOnInit",
          ReflectionHelpers.ClassParameter.from(int.class, TextToSpeech.ERROR));
      return TextToSpeech.ERROR;
    }
  }

  @Test
  @Config(shadows = NoTtsEngine.class)
  public void speechOutputRetriesAfterEngineFailsToStart() throws Exception {
    launch(null);
    pageLoaded();
    call("speak", "Πρώτη φράση.");
    String first = lastJs();
    assertEquals("window.__mv&&window.__mv.spoken()", first);
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    call("speak", "Δεύτερη φράση.");
    assertNotSame(first, lastJs());
    assertEquals(first, lastJs());
  }

  @Test
  public void webMicrophoneOnlyForAppOrigin() {
    launch(null);
    WebPermission other = new WebPermission("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    WebPermission camera = new WebPermission("https://mbot.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    WebPermission mic = new WebPermission("https://mbot.example",
        PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(other);
    chrome.onPermissionRequest(camera);
    chrome.onPermissionRequest(mic);
    idle(0);
    assertTrue(other.denied);
    assertTrue(camera.denied);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, mic.granted);

    boolean[] allowed = {true};
    chrome.onGeolocationPermissionsShowPrompt("https://mbot.example", (o, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
  }

  @Test
  public void filePickerReturnsPickedUris() {
    launch(null);
    Picked picked = new Picked();
    assertTrue(chrome.onShowFileChooser(web, picked, chooser(
        WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*, application/pdf", "image/*")));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("*/*", pick.getType());
    assertArrayEquals(new String[] {"image/*", "application/pdf"},
        pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent data = new Intent();
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://f/1"));
    clip.addItem(new ClipData.Item(Uri.parse("content://f/2")));
    data.setClipData(clip);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[] {Uri.parse("content://f/1"), Uri.parse("content://f/2")},
        (Uri[]) picked.value);

    Picked single = new Picked();
    // A single accept type becomes the picker's type directly, and a cancelled pick answers the
    // page with null.
    chrome.onShowFileChooser(web, single, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("image/png", started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertNull(single.value);
  }

  @Test
  public void downloadsGoToDownloadManager() {
    launch(null);
    String url = "https://mbot.example/bot/files/7";
    CookieManager.getInstance().setCookie(url, "sid=1");
    shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1",
        "attachment; filename=\"a:b?.pdf\"", "application/pdf", 10);
    DownloadManager.Request request = shadowOf(
        (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
    assertEquals("a_b_.pdf", shadowOf(request).getTitle().toString());
    assertTrue(shadowOf(request).getRequestHeaders().toString().contains("Cookie"));
    assertEquals("Download started", ShadowToast.getTextOfLatestToast());

    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://mbot.example/1", "UA/1",
        null, "text/plain", 1);
    assertEquals("This download is not supported", ShadowToast.getTextOfLatestToast());
    shadowOf(web).getDownloadListener().onDownloadStart("http://files.example/f", "UA/1",
        null, "text/plain", 1);
    assertEquals("http://files.example/f", nextStarted().getDataString());
  }

  @Test
  public void shareAndAppInfo() throws Exception {
    launch(null);
    pageLoaded();
    call("share", "look");
    Intent chooser = nextStarted();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("look", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
        .getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("2.0.0", call("appVersion"));
    assertEquals(true, call("isNative"));
    assertTrue(((String) call("systemAccent")).matches("#[0-9A-F]{6}"));
  }

  @Test
  public void lifecycleRecreatesAndAnswersWaitingPage() {
    launch(null);
    pageLoaded();
    assertTrue(client.onRenderProcessGone(web, null));
    idle(0);
    assertNotSame(activity, controller.get());
    bind();

    Picked picked = new Picked();
    chrome.onShowFileChooser(web, picked, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    WebPermission mic = new WebPermission("https://mbot.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(mic);
    idle(0);
    controller.pause().stop().destroy();
    assertNull(picked.value);
    assertTrue(mic.denied);
  }
}
