package gr.gartevio.minibot.preview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single source of truth for the SharedPreferences file and its shared key set.
 */
final class MbotPrefs {

  /**
   * Every key below lives in this one private file, so renaming it leaves stored values behind.
   */
  static final String FILE = "mbot";

  /** Device token sent with every server request. */
  static final String TOKEN = "tok";
  /** User-facing notifications toggle. */
  static final String NOTIF_ON = "notifOn";
  /** Highest notification id delivered so far (persisted fetch cursor). */
  static final String LAST = "last";
  /** Session of the most recent bot message. */
  static final String LAST_SESSION = "lastSession";
  /** Model name of the most recent bot message. */
  static final String MODEL = "model";
  /** Set once the notification permission prompt has been handled. */
  static final String NOTIF_ASKED = "notifAsked";
  /** Whether the chat UI is in dark mode. */
  static final String DARK = "dark";

  private MbotPrefs() {}

  /**
   * Going through the application context gives every caller the same file without holding on to
   * an Activity.
   */
  static SharedPreferences get(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }
}
