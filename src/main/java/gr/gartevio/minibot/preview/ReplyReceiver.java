/*
 * Handles the inline-reply broadcast from a notification. It reads the typed text, picks a session
 * from the intent or the last stored one, and posts the text to the bot API on a background
 * thread. goAsync keeps the broadcast alive until that thread cancels the notification and calls
 * finish. postReply reads the token and model from the same preferences and sends a single JSON
 * POST, returning without sending when the session or token is missing.
 */
package gr.gartevio.minibot.preview;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.RemoteInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Receives RemoteInput text from a notification and delivers it without
 * opening the app.
 */
public class ReplyReceiver extends BroadcastReceiver {

    /**
     * The action, input key and extras must match whoever builds the reply PendingIntent and
     * RemoteInput; other actions are ignored.
     */
    static final String ACTION_REPLY = "gr.gartevio.minibot.preview.action.REPLY";
    static final String KEY_REPLY = "mbot_reply";
    static final String EXTRA_SESSION = "session";
    static final String EXTRA_NOTIF_ID = "notif_id";

    private static final String API = "https://minibot.example/bot/api";
    private static final String TAG = "MbotReply";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REPLY.equals(intent.getAction())) return;

        final Bundle input = RemoteInput.getResultsFromIntent(intent);
        final CharSequence replied = input == null ? null : input.getCharSequence(KEY_REPLY);
        // Missing results and whitespace-only text both become an empty string, so the fallback
        // text is used.
        final String reply = replied == null ? "" : replied.toString().trim();

        // An empty reply is sent as the fallback text.
        final String body = reply.isEmpty()
                ? context.getString(R.string.reply_fallback) : reply;
        final String session = intent.getStringExtra(EXTRA_SESSION);
        // When the extra is absent it defaults to 0, and the finally block treats 0 as no
        // notification to cancel.
        final int notificationId = intent.getIntExtra(EXTRA_NOTIF_ID, 0);
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = MbotPrefs.get(app);
        // A non-empty session from the intent wins; otherwise the last stored session is used,
        // which may be null, and then postReply sends nothing.
        final String sid = TextUtils.isEmpty(session)
                ? prefs.getString(MbotPrefs.LAST_SESSION, null) : session;

        // finish must be called once the work ends; the finally block calls it even when posting
        // throws.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // Network and JSON failures are logged rather than rethrown, so the worker thread
                // never crashes the process.
                postReply(app, sid, body);
            } catch (Exception ex) {
                Log.w(TAG, "Reply was not delivered", ex);
            } finally {
                // Cancel after the delivery attempt, success or failure.
                if (notificationId != 0) {
                    try {
                        NotificationManager manager = (NotificationManager) app
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) manager.cancel(notificationId);
                    } catch (Exception ignored) {
                        // Never turn a completed delivery attempt into a crash.
                    }
                }
                try {
                    pending.finish();
                } catch (Exception ignored) {
                }
            }
        }, "mbot-reply").start();
    }

    private static void postReply(Context context, String session, String body) throws Exception {
        if (TextUtils.isEmpty(session)) return; // no session to send to
        SharedPreferences prefs = MbotPrefs.get(context);
        String token = prefs.getString(MbotPrefs.TOKEN, null);
        if (TextUtils.isEmpty(token)) return; // no token stored
        // Falls back to "default" when no model is stored.
        String model = prefs.getString(MbotPrefs.MODEL, "default");
        // getString's default only covers a missing key, so a stored empty model is replaced here
        // too.
        if (TextUtils.isEmpty(model)) model = "default";

        HttpURLConnection conn = null;
        try {
            // Uri.encode escapes the session so a slash or space in it cannot change the path.
            URL url = new URL(API + "/sessions/" + Uri.encode(session) + "/send");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read each wait at most 8000 ms, which bounds how long the broadcast
            // stays open.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-mbot-token", token);

            JSONObject payload = new JSONObject();
            payload.put("text", body);
            payload.put("model", model);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The fixed length counts UTF-8 bytes, not characters, so non-ASCII replies still
            // match what is written.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }

            // Drain the response body; only the status code is used.
            int code = conn.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read instead;
            // it may be null.
            InputStream response = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (response != null) {
                try (InputStream in = response) {
                    byte[] drain = new byte[2048];
                    while (in.read(drain) != -1) { /* intentionally discarded */ }
                }
            }
            // A non-2xx status is only logged, not thrown, so onReceive still cancels the
            // notification.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Server rejected reply with HTTP " + code);
            }
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }
}
