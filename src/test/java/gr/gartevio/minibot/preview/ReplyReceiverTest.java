/*
 * Checks that a reply typed into a notification, or broadcast straight to ReplyReceiver, is
 * trimmed and posted as JSON to the session's send endpoint of the shared test server. The reply
 * text is attached to intents as RemoteInput results by the typed helper.
 */
package gr.gartevio.minibot.preview;

import static gr.gartevio.minibot.preview.NotifyServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReplyReceiverTest {

  /**
   * The server lives for the whole class, so its reply lists build up across tests; each test
   * reads a different session so that get(0) is its own reply.
   */
  @ClassRule
  public static final NotifyServiceTest.Server server = new NotifyServiceTest.Server();

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = MbotPrefs.get(app);
  private final ShadowNotificationManager notifications =
      shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

  /**
   * Puts the text under KEY_REPLY the way the system fills in an inline reply, then returns the
   * same intent.
   */
  private static Intent typed(Intent intent, RemoteInput[] inputs, String text) {
    Bundle results = new Bundle();
    results.putCharSequence(ReplyReceiver.KEY_REPLY, text);
    RemoteInput.addResultsToIntent(inputs, intent, results);
    return intent;
  }

  @Test
  public void inlineReplyReachesServer() throws Exception {
    prefs.edit().putString(MbotPrefs.TOKEN, "tok-1").putString(MbotPrefs.MODEL, "gpt-x").apply();
    NotifyService.show(app, 42, "Bot", "Coming?", "chat 1", NotifyService.CH_TASKS, null);
    Notification.Action reply = notifications.getNotification(10042).actions[0];

    // The padded text checks that the receiver trims it, as the assertion on "On my way" expects.
    reply.actionIntent.send(app, 0, typed(new Intent(), reply.getRemoteInputs(), " On my way "));
    // The assertions below expect the reply to have been posted by the time the notification is
    // gone.
    await(() -> notifications.getNotification(10042) == null);

    JSONObject sent = new JSONObject(server.bot.sent("chat 1").get(0));
    assertEquals("On my way", sent.getString("text"));
    assertEquals("gpt-x", sent.getString("model"));
  }

  @Test
  public void emptyReplyUsesFallbacks() throws Exception {
    prefs.edit().putString(MbotPrefs.TOKEN, "tok-1").putString(MbotPrefs.LAST_SESSION, "s-last")
        .apply();
    RemoteInput[] inputs = {new RemoteInput.Builder(ReplyReceiver.KEY_REPLY).build()};
    // With no notification to watch, the test then polls the server for the reply under
    // LAST_SESSION instead.
    app.sendBroadcast(typed(new Intent(app, ReplyReceiver.class)
        .setAction(ReplyReceiver.ACTION_REPLY), inputs, "  "));
    await(() -> !server.bot.sent("s-last").isEmpty());

    JSONObject sent = new JSONObject(server.bot.sent("s-last").get(0));
    assertEquals("OK", sent.getString("text"));
    assertEquals("default", sent.getString("model"));
  }
}
