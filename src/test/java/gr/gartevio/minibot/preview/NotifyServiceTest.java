/*
 * Runs NotifyService against a local BotServer and checks how queued server items become
 * notifications, how the LAST cursor, model and session preferences move, and when the service may
 * start or must stop. One server serves the whole class through the class rule. start seeds a
 * token, sets the cursor at 1 and grants the notification permission, then builds the service from
 * the Intent that NotifyService.start issued. The service's work ends asynchronously, so await
 * idles the main looper and rechecks its condition every 20 ms for up to 10 s. After each test the
 * service is destroyed, so it cannot keep running into the next test.
 */
package gr.gartevio.minibot.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.BotServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

  /** Runs the bot server stand-in for a test class; the tests trust its key as the trust store. */
  static final class Server extends ExternalResource {
    BotServer bot;

    @Override
    protected void before() throws Exception {
      // The server accepts only "tok-1"; rejectedTokenDeliversNothing relies on any other token
      // getting a 401.
      bot = new BotServer(System.getProperty("javax.net.ssl.trustStore"),
          System.getProperty("javax.net.ssl.trustStorePassword"), "tok-1");
    }

    @Override
    protected void after() {
      bot.stop();
    }
  }

  @ClassRule
  public static final Server server = new Server();

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = MbotPrefs.get(app);
  private final ShadowNotificationManager notifications =
      shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  private ServiceController<NotifyService> controller;

  @After
  public void destroyService() {
    // Null when a test never built the service, as in startRules.
    if (controller != null) controller.destroy();
  }

  /** Waits up to 10 s, running the main looper, until the condition holds. */
  static void await(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed and looping on.
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  /** Starts the service as NotifyService.start asks for it, the cursor at 1. */
  private NotifyService start(String token) {
    prefs.edit().putString(MbotPrefs.TOKEN, token).putLong(MbotPrefs.LAST, 1L)
        .putBoolean(MbotPrefs.NOTIF_ASKED, true).apply();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotifyService.start(app);
    Intent started = shadowOf(app).getNextStartedService();
    assertNotNull(started);
    // Create followed by a start command with start id 1 matches how the system first delivers the
    // service.
    controller = Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);
    return controller.get();
  }

  /**
   * Expected notification id for a server item id, for example 1234567 gives 10000 + 234567 =
   * 244567.
   */
  private static int notificationId(long id) {
    return 10000 + (int) (id % 1_000_000L);
  }

  @Test
  public void queuedMessageBecomesNotification() {
    start("tok-1");
    long id = server.bot.queue("{\"title\":\"Bot\",\"text\":\"Hello\",\"session\":\"s1\","
        + "\"kind\":\"task\",\"model\":\"gpt-x\"}");
    await(() -> notifications.getNotification(notificationId(id)) != null);

    Notification n = notifications.getNotification(notificationId(id));
    assertEquals(NotifyService.CH_TASKS, n.getChannelId());
    assertEquals("Bot", n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
    assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Reply", n.actions[0].title.toString());
    assertEquals(1, n.actions[0].getRemoteInputs().length);
    assertEquals("Open", n.actions[1].title.toString());
    Intent open = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("s1", open.getStringExtra("session"));
    assertEquals(id, prefs.getLong(MbotPrefs.LAST, 0L));
    assertEquals("gpt-x", prefs.getString(MbotPrefs.MODEL, null));
    assertEquals("s1", prefs.getString(MbotPrefs.LAST_SESSION, null));
  }

  @Test
  public void itemsPickChannelAndFallbacks() {
    start("tok-1");
    long reminder = server.bot.queue("{\"body\":\"From body\",\"kind\":\"reminder\"}");
    long typed = server.bot.queue("{\"title\":\"T\",\"text\":\"x\",\"type\":\"Task-update\"}");
    long nulls = server.bot.queue("{\"title\":null,\"text\":null,\"body\":\"z\",\"session\":null,"
        + "\"model\":null,\"kind\":null,\"type\":\"task\"}");
    long bare = server.bot.queue("{\"title\":\"B\",\"text\":\"y\",\"channel\":\"\"}");
    await(() -> notifications.getNotification(notificationId(bare)) != null);

    Notification first = notifications.getNotification(notificationId(reminder));
    assertEquals(NotifyService.CH_REMINDERS, first.getChannelId());
    assertEquals("MiniBot", first.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
    assertEquals("From body", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // No session: only the Open action.
    assertEquals(1, first.actions.length);
    assertEquals(NotifyService.CH_TASKS,
        notifications.getNotification(notificationId(typed)).getChannelId());
    assertEquals(NotifyService.CH_REMINDERS,
        notifications.getNotification(notificationId(bare)).getChannelId());
    // A JSON null counts as absent.
    Notification nulled = notifications.getNotification(notificationId(nulls));
    assertEquals(NotifyService.CH_TASKS, nulled.getChannelId());
    assertEquals("MiniBot", nulled.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
    assertEquals("z", nulled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(1, nulled.actions.length);
    assertNull(prefs.getString(MbotPrefs.LAST_SESSION, null));
    assertNull(prefs.getString(MbotPrefs.MODEL, null));
    assertEquals(bare, prefs.getLong(MbotPrefs.LAST, 0L));
  }

  @Test
  public void rejectedTokenDeliversNothing() {
    start("tok-wrong");
    long id = server.bot.queue("{\"title\":\"Bot\",\"text\":\"Hidden\"}");
    // The extra idle lets any posted notification land before checking that none did; the cursor
    // stays at 1.
    await(() -> server.bot.log().contains("GET /bot/api/notifications 401"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notifications.getNotification(notificationId(id)));
    assertEquals(1L, prefs.getLong(MbotPrefs.LAST, 0L));
  }

  @Test
  public void removingTokenEndsLoop() {
    NotifyService service = start("tok-1");
    // Removing the token after start makes the service stop itself when the queued item wakes it.
    prefs.edit().remove(MbotPrefs.TOKEN).apply();
    server.bot.queue("{\"title\":\"Bot\",\"text\":\"Wake\"}");
    await(() -> shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void stopActionStopsService() {
    NotifyService service = start("tok-1");
    // The foreground notification uses the service channel with Open then Stop; replaying Stop's
    // saved intent stops the service and its foreground state.
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals(NotifyService.CH_SERVICE, foreground.getChannelId());
    assertEquals("Open", foreground.actions[0].title.toString());
    assertEquals("Stop", foreground.actions[1].title.toString());

    controller.withIntent(shadowOf(foreground.actions[1].actionIntent).getSavedIntent())
        .startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void startRules() {
    NotifyService.start(app);
    assertNull("no token", shadowOf(app).getNextStartedService());

    prefs.edit().putString(MbotPrefs.TOKEN, "tok-1").putBoolean(MbotPrefs.NOTIF_ON, false).apply();
    NotifyService.start(app);
    assertNull("notifications off", shadowOf(app).getNextStartedService());

    prefs.edit().putBoolean(MbotPrefs.NOTIF_ON, true).putBoolean(MbotPrefs.NOTIF_ASKED, true).apply();
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotifyService.start(app);
    assertNull("permission denied once asked", shadowOf(app).getNextStartedService());

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotifyService.start(app);
    assertNotNull(shadowOf(app).getNextStartedService());
    NotifyService.stop(app);
    assertNotNull(shadowOf(app).getNextStoppedService());
  }
}
