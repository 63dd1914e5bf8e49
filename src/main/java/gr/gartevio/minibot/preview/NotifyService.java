/*
 * Keeps a foreground service running that long-polls a notifications endpoint and turns each
 * returned item into a conversation-style notification. start() and onStartCommand() both require
 * a stored token and the notifications toggle, and onStartCommand() then goes foreground and
 * launches one background thread running pollLoop(). Each poll sends the persisted LAST cursor as
 * "since", advances that cursor to the highest item id seen, and hands every item to show(), which
 * builds the notification with open and inline-reply actions. The thread and onDestroy() share the
 * running flag, the active connection and the wake lock, so destroying the service can cut a
 * blocked request or sleep short.
 */
package gr.gartevio.minibot.preview;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that long-polls the server for bot messages and posts
 * them as notifications.
 */
public class NotifyService extends Service {

  /**
   * Sent by the Stop button on the persistent notification and checked first in onStartCommand().
   */
  static final String ACTION_STOP = "gr.gartevio.minibot.preview.action.STOP_NOTIFICATIONS";

  private static final String TAG = "MbotNotify";
  /**
   * Id of the persistent foreground notification; bot messages use ids from NOTIF_BASE upward, so
   * they never replace it.
   */
  private static final int SERVICE_NOTIF_ID = 1;
  /** Bot-message notification ids start here. */
  private static final int NOTIF_BASE = 10000;
  private static final String API = "https://minibot.example/bot/api";
  /**
   * Upper bound for each wake-lock hold; it exceeds the 15 s connect plus 90 s read timeouts of
   * one request, so the lock is released by the finally block before it expires.
   */
  private static final long WAKE_LOCK_TIMEOUT_MS = 120_000L;

  /** Large icon; drawn once, shared by every notification. */
  private static volatile Bitmap sLargeIcon;

  static final String CH_REMINDERS = "reminders";
  static final String CH_TASKS = "tasks";
  static final String CH_SERVICE = "service";
  private SharedPreferences prefs;
  private Thread thread;
  /**
   * Cleared by onDestroy() and read by the poll thread, so it must be volatile to be seen across
   * threads.
   */
  private volatile boolean running;
  /**
   * Lets onDestroy() disconnect a request the poll thread is blocked on.
   */
  private volatile HttpURLConnection activeConnection;
  private PowerManager.WakeLock wakeLock;

  /** Start the service if the user has a token and notifications are on. */
  static void start(Context ctx) {
    Context app = ctx.getApplicationContext();
    SharedPreferences p = MbotPrefs.get(app);
    String tok = p.getString(MbotPrefs.TOKEN, null);
    // Without a token every poll would be rejected, so the service is not started at all.
    if (TextUtils.isEmpty(tok)) return;
    if (!p.getBoolean(MbotPrefs.NOTIF_ON, true)) return;
    // On Android 13+ the permission state is only checked once the prompt has been handled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || p.getBoolean(MbotPrefs.NOTIF_ASKED, false)) {
      try {
        NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        // Notifications disabled in system settings make the service pointless; lookup failures
        // are ignored and startup continues.
        if (nm != null && !nm.areNotificationsEnabled()) return;
      } catch (Exception ignored) {
      }
      // Below Android 13 POST_NOTIFICATIONS is not a runtime permission, so only the settings
      // check above applies.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
          app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
    }
    try {
      // Needed because startService would be rejected from the background on newer Android; the
      // service must then call startForeground, which onStartCommand() does.
      ContextCompat.startForegroundService(app, new Intent(app, NotifyService.class));
    } catch (Exception e) {
      Log.w(TAG, "Could not start notification service", e);
    }
  }

  static void stop(Context ctx) {
    try {
      Context app = ctx.getApplicationContext();
      app.stopService(new Intent(app, NotifyService.class));
    } catch (Exception ignored) {
    }
  }

  /** Idempotently create the notification channels. Safe from any caller. */
  static void channels(Context ctx) {
    // Recreating a channel with the same id only updates its name and description, so calling this
    // repeatedly is harmless.
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    NotificationChannel reminders = new NotificationChannel(
        CH_REMINDERS, ctx.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_HIGH);
    reminders.setDescription(ctx.getString(R.string.channel_reminders_desc));
    reminders.enableVibration(true);
    reminders.setVibrationPattern(new long[] {0L, 250L, 200L, 250L});
    reminders.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    reminders.setShowBadge(true);
    nm.createNotificationChannel(reminders);

    NotificationChannel tasks = new NotificationChannel(
        CH_TASKS, ctx.getString(R.string.channel_tasks), NotificationManager.IMPORTANCE_DEFAULT);
    tasks.setDescription(ctx.getString(R.string.channel_tasks_desc));
    tasks.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    tasks.setShowBadge(true);
    nm.createNotificationChannel(tasks);

    NotificationChannel service = new NotificationChannel(
        CH_SERVICE, ctx.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW);
    service.setDescription(ctx.getString(R.string.channel_service_desc));
    service.setShowBadge(false);
    // A null sound keeps the always-on service notification silent.
    service.setSound(null, null);
    service.enableVibration(false);
    service.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(service);
  }

  /**
   * Post a single bot message.
   */
  static void show(Context ctx, long id, String title, String text, String session,
      String kind, String model) {
    Context app = ctx.getApplicationContext();
    channels(app);
    SharedPreferences p = MbotPrefs.get(app);
    if (!TextUtils.isEmpty(model)) p.edit().putString(MbotPrefs.MODEL, model).apply();
    if (!TextUtils.isEmpty(session)) p.edit().putString(MbotPrefs.LAST_SESSION, session).apply();

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    String safeTitle = TextUtils.isEmpty(title) ? app.getString(R.string.app_name) : title;
    String safeText = text == null ? "" : text;
    // The kind argument is used directly as a channel id; pollLoop() only passes CH_TASKS or
    // CH_REMINDERS, and an empty value falls back to reminders.
    String channel = TextUtils.isEmpty(kind) ? CH_REMINDERS : kind;
    long when = System.currentTimeMillis();
    // Maps any id into a bounded, non-negative range: id 12345678 gives 10000 + 345678 = 355678,
    // and id -5 gives 10000 + 999995 = 1009995. Ids differing by a multiple of one million share a
    // slot and replace each other.
    int notifId = NOTIF_BASE + (int) Math.floorMod(id, 1_000_000L);

    // MessagingStyle gives the conversation display on modern Android.
    Person me = new Person.Builder().setName(app.getString(R.string.me)).build();
    Person bot = new Person.Builder().setName(safeTitle).build();
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me)
        .setConversationTitle(safeTitle)
        .addMessage(safeText, when, bot);

    // The notification id doubles as the request code, so each message gets its own PendingIntent
    // instead of overwriting another message's extras.
    PendingIntent openIntent = openIntent(app, session, notifId);

    NotificationCompat.Builder b = new NotificationCompat.Builder(app, channel)
        .setSmallIcon(R.drawable.ic_stat_blob)
        .setColor(ContextCompat.getColor(app, R.color.teal))
        .setContentTitle(safeTitle)
        .setContentText(safeText)
        .setStyle(style)
        .setWhen(when)
        .setShowWhen(true)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPriority(CH_REMINDERS.equals(channel)
            ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(openIntent)
        .setOnlyAlertOnce(false);

    // May be null if the drawable could not be rendered; the notification is then posted without a
    // large icon.
    Bitmap large = largeIcon(app);
    if (large != null) b.setLargeIcon(large);

    // Inline reply, handled by ReplyReceiver.
    if (!TextUtils.isEmpty(session)) {
      // Inline reply is offered only with a session, since ReplyReceiver receives the session as
      // an extra to know where the reply goes.
      RemoteInput input = new RemoteInput.Builder(ReplyReceiver.KEY_REPLY)
          .setLabel(app.getString(R.string.reply_hint))
          .build();
      Intent replyIntent = new Intent(app, ReplyReceiver.class)
          .setAction(ReplyReceiver.ACTION_REPLY)
          .putExtra(ReplyReceiver.EXTRA_NOTIF_ID, notifId)
          .putExtra(ReplyReceiver.EXTRA_SESSION, session);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE; // RemoteInput results must fill extras in
      }
      // Request code notifId + 2 keeps this broadcast PendingIntent apart from the open intent,
      // which uses notifId.
      PendingIntent replyPi =
          PendingIntent.getBroadcast(app, notifId + 2, replyIntent, flags);
      NotificationCompat.Action reply =
          new NotificationCompat.Action.Builder(0, app.getString(R.string.reply), replyPi)
              .addRemoteInput(input)
              .setAllowGeneratedReplies(true)
              .build();
      b.addAction(reply);
    }

    NotificationCompat.Action open =
        new NotificationCompat.Action.Builder(0, app.getString(R.string.open), openIntent).build();
    b.addAction(open);

    nm.notify(notifId, b.build());
  }

  private static PendingIntent openIntent(Context ctx, String session, int requestCode) {
    Intent i = new Intent(ctx, MainActivity.class);
    // CLEAR_TOP reuses an existing MainActivity instead of stacking a new copy; NEW_TASK is
    // required when launching from outside an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (!TextUtils.isEmpty(session)) i.putExtra("session", session);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(ctx, requestCode, i, flags);
  }

  private static Bitmap largeIcon(Context ctx) {
    // Double-checked caching: the unsynchronized volatile read serves the common case, and the
    // re-check under the lock stops two threads from both drawing the bitmap.
    Bitmap cached = sLargeIcon;
    if (cached != null) return cached;
    synchronized (NotifyService.class) {
      if (sLargeIcon != null) return sLargeIcon;
      try {
        Drawable d = ContextCompat.getDrawable(ctx, R.drawable.ic_launcher_foreground);
        if (d == null) return null;
        // Renders the launcher foreground into a 128 x 128 ARGB bitmap.
        int size = 128;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        d.setBounds(0, 0, size, size);
        d.draw(c);
        sLargeIcon = bmp;
        return bmp;
      } catch (Exception e) {
        return null;
      }
    }
  }

  // ---- service lifecycle ----

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = MbotPrefs.get(this);
    channels(this);
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // PARTIAL keeps the CPU running for the request without turning the
        // screen on.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "minibot:poll");
        // Not reference-counted, so one release() frees the lock no matter how often acquire()
        // ran.
        wakeLock.setReferenceCounted(false);
      }
    } catch (Exception e) {
      Log.w(TAG, "Wake lock unavailable", e);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Make sure the channels exist before anything is posted to them.
    channels(this);
    // Handles the Stop button before the token check, so stopping works even when the token is
    // still valid.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      try {
        stopForeground(STOP_FOREGROUND_REMOVE);
      } catch (Exception ignored) {
      }
      stopSelf();
      return START_NOT_STICKY;
    }
    // A sticky restart re-checks these, since the token or toggle may have changed while the
    // service was down.
    String tok = prefs.getString(MbotPrefs.TOKEN, null);
    if (TextUtils.isEmpty(tok) || !prefs.getBoolean(MbotPrefs.NOTIF_ON, true)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      Notification persistent = buildServiceNotification();
      // Android 14 and later require a foreground service type to be passed to startForeground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(SERVICE_NOTIF_ID, persistent,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(SERVICE_NOTIF_ID, persistent);
      }
    } catch (Exception e) {
      Log.w(TAG, "startForeground failed", e);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Started only after startForeground succeeded; repeated start commands reuse the running
    // thread.
    startLoop();
    // STICKY asks the system to restart the service after it is killed; the restart may carry a
    // null intent, which the action check above allows.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private Notification buildServiceNotification() {
    // Request codes 100 and 101 are below NOTIF_BASE, so these PendingIntents never collide with
    // those of bot messages.
    PendingIntent open = PendingIntent.getActivity(this, 100,
        new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent stopIntent = new Intent(this, NotifyService.class).setAction(ACTION_STOP);
    PendingIntent stop = PendingIntent.getService(this, 101, stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Action openAction =
        new NotificationCompat.Action.Builder(0, getString(R.string.open), open).build();
    NotificationCompat.Action stopAction =
        new NotificationCompat.Action.Builder(0, getString(R.string.stop), stop).build();
    return new NotificationCompat.Builder(this, CH_SERVICE)
        .setSmallIcon(R.drawable.ic_stat_blob)
        .setColor(ContextCompat.getColor(this, R.color.teal))
        .setContentTitle(getString(R.string.service_notification_title))
        .setContentText(getString(R.string.service_notification_text))
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .addAction(openAction)
        .addAction(stopAction)
        .build();
  }

  private void startLoop() {
    // Guards against a second poll thread when onStartCommand() runs again.
    if (thread != null && thread.isAlive()) return;
    running = true;
    thread = new Thread(this::pollLoop, "mbot-poll");
    thread.start();
  }

  private void pollLoop() {
    // Defaulting to the current time means items older than the first start are never shown.
    long last = prefs.getLong(MbotPrefs.LAST, 0L);
    if (last <= 0L) {
      // First run: start from "now" so we never replay the whole backlog.
      last = System.currentTimeMillis();
      prefs.edit().putLong(MbotPrefs.LAST, last).apply();
    }
    while (running) {
      String tok = prefs.getString(MbotPrefs.TOKEN, null);
      if (TextUtils.isEmpty(tok) || !prefs.getBoolean(MbotPrefs.NOTIF_ON, true)) break;
      // Re-read the cursor in case it was changed elsewhere.
      long since = prefs.getLong(MbotPrefs.LAST, last);
      if (since <= 0L) { since = System.currentTimeMillis(); prefs.edit().putLong(MbotPrefs.LAST, since).apply(); }
      last = since;

      HttpURLConnection c = null;
      try {
        acquireWakeLock();
        // wait=50 asks the server to hold the request open; the 90 s read timeout set below leaves
        // room for that.
        URL url = new URL(API + "/notifications?since=" + since + "&wait=50");
        c = (HttpURLConnection) url.openConnection();
        activeConnection = c;
        c.setRequestMethod("GET");
        c.setConnectTimeout(15000);
        c.setReadTimeout(90000); // must exceed the server-side wait window
        c.setRequestProperty("x-mbot-token", tok);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "MinipcBot/2.0 (Android)");
        int code = c.getResponseCode();
        // Back-off per result: unreadable or unrecognised body 2 s, empty list 500 ms, rejected
        // token 30 s, 204 no wait, other status 5 s, thrown error 3 s.
        if (code == 200) {
          String body = readBody(c.getInputStream());
          JSONArray arr = parseItems(body);
          if (arr == null) {
            sleepInterruptibly(2000);
          } else {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject o = arr.optJSONObject(i);
              if (o == null) continue;
              // A JSON null counts as absent; optString below would read it as the text "null".
              for (Iterator<String> k = o.keys(); k.hasNext(); ) if (o.isNull(k.next())) k.remove();
              long id = o.optLong("id", 0L);
              // The cursor is saved before the message is posted, so an item is skipped rather
              // than repeated if posting fails afterwards.
              if (id > last) { last = id; prefs.edit().putLong(MbotPrefs.LAST, last).apply(); }
              String title = o.optString("title", null);
              if (TextUtils.isEmpty(title)) title = getString(R.string.app_name);
              String txt = o.optString("text", null);
              // Servers may put the message under either text or body; text wins when non-empty.
              if (TextUtils.isEmpty(txt)) txt = o.optString("body", "");
              String session = o.optString("session", null);
              String model = o.optString("model", null);
              // Tries kind, then type, then channel; because null fields were removed above, a
              // missing key falls through to the next.
              String kind = o.optString("kind", o.optString("type", o.optString("channel", "")));
              // Any kind containing "task" in any case, such as "Task_due", goes to the tasks
              // channel; everything else, including an empty kind, goes to reminders.
              String channel = (kind != null && kind.toLowerCase(Locale.ROOT).contains("task"))
                  ? CH_TASKS : CH_REMINDERS;
              // An item without a positive id gets the current time instead, so it still maps to
              // some notification slot.
              show(this, id > 0 ? id : System.currentTimeMillis(), title, txt, session, channel, model);
            }
          }
          // Short cooldown after an empty page avoids a tight loop.
          if (arr != null && arr.length() == 0) sleepInterruptibly(500);
        } else if (code == 401 || code == 403) {
          // Token rejected: back off for a while.
          sleepInterruptibly(30000);
        } else if (code == 204) {
          // Nothing new; poll again right away.
        } else {
          sleepInterruptibly(5000);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      } catch (Exception e) {
        // A failure after onDestroy() disconnected the connection ends the loop instead of
        // starting a retry sleep.
        if (!running) break;
        try {
          sleepInterruptibly(3000);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      } finally {
        releaseWakeLock();
        // Only clears the shared field if it still points to this request, so onDestroy() stays
        // able to reach the current one.
        if (activeConnection == c) activeConnection = null;
        if (c != null) try {
          c.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
    // When onDestroy() cleared the flag the service is already ending, so stopSelf() is skipped;
    // otherwise the loop broke because the token or toggle went away.
    if (!running) return;
    // The loop ended on its own (no token or notifications turned off).
    running = false;
    stopSelf();
  }

  /** Accepts both a bare array and an object wrapping the array. */
  private static JSONArray parseItems(String body) throws Exception {
    if (body == null) return null;
    String trimmed = body.trim();
    if (trimmed.isEmpty()) return null;
    // Malformed JSON throws here and is handled by pollLoop's generic catch with a 3 s retry.
    if (trimmed.startsWith("[")) return new JSONArray(trimmed);
    if (trimmed.startsWith("{")) {
      JSONObject o = new JSONObject(trimmed);
      // The first key holding an array wins; an object with none of the three yields null, which
      // pollLoop treats as unusable and waits 2 s.
      JSONArray a = o.optJSONArray("notifications");
      if (a == null) a = o.optJSONArray("items");
      if (a == null) a = o.optJSONArray("data");
      return a;
    }
    return null;
  }

  private static String readBody(InputStream in) throws Exception {
    if (in == null) return "";
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(
        new InputStreamReader(in, StandardCharsets.UTF_8))) {
      char[] buf = new char[4096];
      int n;
      while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
    }
    return sb.toString();
  }

  /** Sleeps in a way that onDestroy's interrupt can cut short. */
  private static void sleepInterruptibly(long ms) throws InterruptedException {
    // A plain Thread.sleep; it throws InterruptedException when onDestroy() interrupts the poll
    // thread.
    Thread.sleep(ms);
  }

  private void acquireWakeLock() {
    try {
      // The timeout makes the lock drop even if the release in the finally block never runs.
      if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    } catch (Exception ignored) {
    }
  }

  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onDestroy() {
    // Set first so the poll thread sees it before the interrupt and disconnect below make its
    // request fail.
    running = false;
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
    HttpURLConnection c = activeConnection;
    activeConnection = null;
    if (c != null) try {
      // Disconnecting unblocks a read in progress on the poll thread, which a thread interrupt
      // alone would not.
      c.disconnect();
    } catch (Exception ignored) {
    }
    releaseWakeLock();
    try {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }
}
