/*
 * Stand-in for the MiniBot bot server, which can't be had here. It serves only what the app calls,
 * over HTTPS on 127.0.0.1:443 (a JVM hosts file points minibot.example at this machine):
 *
 *   GET  /bot/api/notifications?since=ID&wait=SECONDS  queued notifications with an id above since,
 *        as a JSON array; held up to wait seconds while there are none.
 *   POST /bot/api/sessions/SESSION/send               keeps the JSON body in that session's list.
 *
 * Both take the x-mbot-token header, which must be one of the tokens it was started with (else
 * 401). A notification's id is the time it was queued, in milliseconds, always increasing.
 *
 * By hand: java stubs/BotServer.java KEYSTORE PASSWORD TOKEN...
 * then each line of standard input (a JSON object with title, text, session, kind, model) is
 * queued, and each reply received is printed. Tests start it in-process and queue with queue().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BotServer {

  private static final String API = "/bot/api";

  private final Set<String> tokens;
  private final HttpsServer server;
  /** Queued notifications, oldest first: id and the JSON object with that id in it. */
  private final List<Map.Entry<Long, String>> queued = new ArrayList<>();
  private final Map<String, List<String>> sent = new HashMap<>();
  /** One line per request answered: method, path and status. */
  private final List<String> log = new ArrayList<>();
  private long lastId;
  private boolean stopped;
  private boolean print;

  public BotServer(String keystore, String password, String... tokens) throws Exception {
    this.tokens = Set.of(tokens);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "bot-server");
      t.setDaemon(true);
      return t;
    }));
    server.createContext(API + "/", this::handle);
    server.start();
  }

  /** Queues a notification (a JSON object) and returns its id. */
  public synchronized long queue(String json) {
    long id = Math.max(System.currentTimeMillis(), lastId + 1);
    lastId = id;
    String rest = json.trim().substring(1).trim();
    queued.add(Map.entry(id, "{\"id\":" + id + (rest.startsWith("}") ? "" : ",") + rest));
    notifyAll();
    return id;
  }

  /** The bodies of the replies sent to a session, oldest first. */
  public synchronized List<String> sent(String session) {
    return new ArrayList<>(sent.getOrDefault(session, List.of()));
  }

  public synchronized List<String> log() {
    return new ArrayList<>(log);
  }

  public void stop() {
    synchronized (this) {
      stopped = true;
      notifyAll();
    }
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String method = ex.getRequestMethod();
    int status;
    String body = "";
    try {
      if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-mbot-token")))) {
        status = 401;
      } else if ("GET".equals(method) && path.equals(API + "/notifications")) {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        body = notifications(Long.parseLong(query.getOrDefault("since", "0")),
            Long.parseLong(query.getOrDefault("wait", "0")));
        status = 200;
      } else if ("POST".equals(method) && path.startsWith(API + "/sessions/")
          && path.endsWith("/send")) {
        String session = path.substring((API + "/sessions/").length(), path.length() - 5);
        String reply = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
          sent.computeIfAbsent(session, s -> new ArrayList<>()).add(reply);
          if (print) System.out.println(session + ": " + reply);
        }
        body = "{\"ok\":true}";
        status = 200;
      } else {
        status = 404;
      }
    } catch (RuntimeException | InterruptedException e) {
      status = 400;
    }
    synchronized (this) {
      log.add(method + " " + path + " " + status);
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Waits up to waitSeconds for a notification above since, then answers those there are. */
  private synchronized String notifications(long since, long waitSeconds)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + waitSeconds * 1000;
    while (!stopped && lastId <= since && System.currentTimeMillis() < deadline) {
      wait(Math.max(1, deadline - System.currentTimeMillis()));
    }
    StringBuilder out = new StringBuilder("[");
    for (Map.Entry<Long, String> item : queued) {
      if (item.getKey() <= since) continue;
      if (out.length() > 1) out.append(',');
      out.append(item.getValue());
    }
    return out.append(']').toString();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: java stubs/BotServer.java KEYSTORE PASSWORD TOKEN...");
      System.exit(2);
    }
    BotServer bot = new BotServer(args[0], args[1],
        java.util.Arrays.copyOfRange(args, 2, args.length));
    bot.print = true;
    System.out.println("Bot server stand-in on https://127.0.0.1:443" + API
        + "; type one notification (a JSON object) per line");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().startsWith("{")) System.out.println("queued " + bot.queue(line));
    }
  }
}
