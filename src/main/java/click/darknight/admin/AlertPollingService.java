/*
 * Runs a foreground service that polls a web backend every 12 seconds and posts a notification
 * when deals, deal chats, support threads or a client's own conversations change. Each tick
 * decides between admin mode (a session cookie shared with the WebView's CookieManager) and client
 * mode (ids read from clientJson). It compares each response with a snapshot kept in
 * SharedPreferences under PREFS. The in-memory primed flag makes the first poll after the service
 * starts only record state, so items already on the server raise no alerts. The site URL, client
 * JSON and enabled flag are persisted so that onCreate and the boot receiver can restore them.
 */
package click.darknight.admin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertPollingService extends Service {
  public static final String ALERTS_CHANNEL = "darknight_alerts_v5";
  public static final String PREFS = "dn_alerts";
  public static final String ACTION_START = "click.darknight.admin.START_ALERTS";
  public static final String ACTION_STOP = "click.darknight.admin.STOP_ALERTS";

  private static final String SERVICE_CHANNEL = "darknight_monitor_v1";
  private static final int FG_NOTIFICATION_ID = 88001;
  private static final long POLL_MS = 12_000;
  private Handler handler;
  private Runnable pollTask;
  private String siteUrl = "https://www.alertdesk.example";
  private String clientJson = "{}";
  // Set after the first poll so items already present don't raise alerts.
  private boolean primed = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // Tick scheduling runs on the main looper, but each network poll runs on its own worker thread
    // started from that tick.
    handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Persisted values override the field defaults, so a sticky restart with a null intent still
    // polls the last configured site.
    siteUrl = prefs.getString("site_url", siteUrl);
    clientJson = prefs.getString("client_json", clientJson);
    createChannels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Clearing "enabled" before stopping keeps the boot receiver from starting polling again after
    // a reboot.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
      stopPolling();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    if (intent != null) {
      // Extras are optional: a start intent without them reuses the values loaded in onCreate.
      if (intent.getStringExtra(EXTRA_SITE_URL) != null) {
        siteUrl = intent.getStringExtra(EXTRA_SITE_URL);
      }
      if (intent.getStringExtra(EXTRA_CLIENT_JSON) != null) {
        clientJson = intent.getStringExtra(EXTRA_CLIENT_JSON);
      }
    }

    // Persisting here, before polling starts, makes every later onCreate and boot restart use
    // exactly the values of the latest start.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putBoolean("enabled", true)
      .putString("site_url", siteUrl)
      .putString("client_json", clientJson)
      .apply();

    // A service launched with startForegroundService must call startForeground soon afterwards, so
    // this happens on every start command, including repeats.
    startForeground(FG_NOTIFICATION_ID, buildServiceNotification());
    startPolling();
    return START_STICKY;
  }

  /**
   * These extra keys are the same strings as the preference keys used for the same values.
   */
  public static final String EXTRA_SITE_URL = "site_url";
  public static final String EXTRA_CLIENT_JSON = "client_json";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    stopPolling();
    super.onDestroy();
  }

  private void startPolling() {
    // Repeated start commands reach this point, and the guard keeps a single self-rescheduling
    // loop alive instead of stacking a new one each time.
    if (pollTask != null) return;
    pollTask = new Runnable() {
      @Override
      public void run() {
        // Network work cannot run on the main thread, so each tick hands pollOnce to a fresh
        // thread and reschedules itself right away. Failures are dropped, and the next tick simply
        // tries again.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              pollOnce();
            } catch (Exception ignored) {}
          }
        }).start();
        handler.postDelayed(this, POLL_MS);
      }
    };
    handler.post(pollTask);
  }

  private void stopPolling() {
    if (pollTask != null) {
      // This only cancels ticks that have not run yet. A worker thread already inside pollOnce
      // still runs to completion.
      handler.removeCallbacks(pollTask);
      pollTask = null;
    }
  }

  /**
   * Synchronized, so worker threads from overlapping ticks run pollOnce one at a time and don't
   * race on primed or on the snapshots. If an admin cookie is present, the three admin endpoints
   * are polled with it. Otherwise the client targets are polled without a cookie, unless the
   * config sets adminOnly. With adminOnly set and no admin cookie, nothing is fetched and primed
   * stays false.
   */
  private synchronized void pollOnce() throws Exception {
    String cookie = CookieManager.getInstance().getCookie(siteUrl);
    boolean hasAdmin = cookie != null && cookie.contains("dn_admin_session");
    boolean adminOnly = false;
    try {
      // A malformed clientJson leaves adminOnly false, which lets client polling go ahead.
      JSONObject cfg = new JSONObject(clientJson != null ? clientJson : "{}");
      adminOnly = cfg.optBoolean("adminOnly", false);
    } catch (Exception ignored) {}

    if (hasAdmin) {
      pollAdmin(cookie);
    }
    if (!hasAdmin && !adminOnly) {
      pollClientTargets();
    }
  }

  private void pollAdmin(String cookie) throws Exception {
    String dealsBody = fetch("/api/deals", cookie);
    if (dealsBody != null) {
      JSONObject data = new JSONObject(dealsBody);
      JSONArray deals = data.optJSONArray("deals");
      if (deals != null) {
        Map<String, String> snap = readSnap("admin_deals");
        Map<String, String> next = new HashMap<>();
        for (int i = 0; i < deals.length(); i++) {
          JSONObject d = deals.getJSONObject(i);
          String id = d.optString("id");
          // The snapshot value joins status and updatedAt, for example "make_payment|t1". If it
          // changes to "payment_done|t2", the status part differs and a "Payment submitted" alert
          // is shown. A change only in updatedAt updates the snapshot without an alert.
          String key = d.optString("status") + "|" + d.optString("updatedAt");
          next.put(id, key);
          if (primed && snap.containsKey(id) && !snap.get(id).equals(key)) {
            String prevStatus = snap.get(id).split("\\|")[0];
            String status = d.optString("status");
            if (!prevStatus.equals(status)) {
              showAlert(statusTitle(status), d.optString("customerName") + " · " + d.optString("productName"));
            }
          } else if (primed && !snap.containsKey(id)) {
            showAlert(statusTitle(d.optString("status")), d.optString("customerName") + " · " + d.optString("productName"));
          }
        }
        // The snapshot is replaced with the current list, so deals no longer returned drop out. If
        // one comes back later, it alerts as new.
        writeSnap("admin_deals", next);
      }
    }

    String chatBody = fetch("/api/chat", cookie);
    if (chatBody != null) {
      JSONObject data = new JSONObject(chatBody);
      JSONArray threads = data.optJSONArray("threads");
      if (threads != null) {
        Map<String, String> snap = readSnap("admin_chat");
        Map<String, String> next = new HashMap<>();
        for (int i = 0; i < threads.length(); i++) {
          JSONObject t = threads.getJSONObject(i);
          String dealId = t.optString("dealId");
          String lastAt = t.optString("lastAt");
          next.put(dealId, lastAt);
          if (primed && snap.containsKey(dealId) && !snap.get(dealId).equals(lastAt)) {
            // Only a customer's message alerts. The desk's own replies still move lastAt forward
            // without raising a notification.
            if ("customer".equals(t.optString("lastSenderRole"))) {
              showAlert("Deal chat", t.optString("customerName") + ": " + t.optString("lastMessage"));
            }
          }
        }
        writeSnap("admin_chat", next);
      }
    }

    String supportBody = fetch("/api/support", cookie);
    if (supportBody != null) {
      JSONObject data = new JSONObject(supportBody);
      JSONArray threads = data.optJSONArray("threads");
      if (threads != null) {
        Map<String, String> snap = readSnap("admin_support");
        Map<String, String> next = new HashMap<>();
        for (int i = 0; i < threads.length(); i++) {
          JSONObject t = threads.getJSONObject(i);
          String id = t.optString("id");
          String lastAt = t.optString("lastAt");
          next.put(id, lastAt);
          if (primed && snap.containsKey(id) && !snap.get(id).equals(lastAt)) {
            if ("visitor".equals(t.optString("lastSenderRole"))) {
              showAlert("Site chat", t.optString("visitorName") + ": " + t.optString("lastMessage"));
            }
          }
        }
        writeSnap("admin_support", next);
      }
    }

    // Reached only if no fetch or JSON parse threw. After an exception, primed keeps its old value
    // and the snapshots written so far stay in place.
    primed = true;
  }

  private void pollClientTargets() throws Exception {
    JSONObject cfg = new JSONObject(clientJson != null ? clientJson : "{}");
    String supportId = cfg.optString("supportId", null);
    // An empty value or the literal "null" (what optString returns for a JSON null) is treated as
    // having no target.
    if (supportId == null || supportId.isEmpty() || "null".equals(supportId)) supportId = null;
    String dealId = cfg.optString("dealId", null);
    if (dealId == null || dealId.isEmpty() || "null".equals(dealId)) dealId = null;

    if (supportId != null) {
      String body = fetch("/api/support/" + supportId, null);
      if (body != null) {
        JSONObject data = new JSONObject(body);
        JSONArray messages = data.optJSONArray("messages");
        if (messages != null && messages.length() > 0) {
          JSONObject last = messages.getJSONObject(messages.length() - 1);
          String lastId = last.optString("id");
          String prev = getSharedPreferences(PREFS, MODE_PRIVATE).getString("client_support_last", "");
          // The last message id is compared with the one stored on the previous poll. The check on
          // prev being non-empty keeps the very first message ever seen from alerting, and only
          // messages with the "admin" role alert.
          if (primed && !prev.isEmpty() && !prev.equals(lastId) && "admin".equals(last.optString("senderRole"))) {
            showAlert("Dark Night", last.optString("body", "New message from the desk"));
          }
          // The id is stored whatever the sender, so the next poll compares against the newest
          // message.
          getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("client_support_last", lastId).apply();
        }
      }
    }

    if (dealId != null) {
      String body = fetch("/api/chat/" + dealId, null);
      if (body != null) {
        JSONObject data = new JSONObject(body);
        JSONArray messages = data.optJSONArray("messages");
        if (messages != null && messages.length() > 0) {
          JSONObject last = messages.getJSONObject(messages.length() - 1);
          String lastId = last.optString("id");
          String prev = getSharedPreferences(PREFS, MODE_PRIVATE).getString("client_deal_last", "");
          if (primed && !prev.isEmpty() && !prev.equals(lastId) && "admin".equals(last.optString("senderRole"))) {
            showAlert("Deal update", last.optString("body", "New message about your deal"));
          }
          getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("client_deal_last", lastId).apply();
        }
      }
    }
    primed = true;
  }

  /**
   * Returns the body text, or null for a non-2xx status or any exception. Callers treat null as
   * "skip this endpoint for this tick". Lines are joined without separators, which is harmless for
   * JSON.
   */
  private String fetch(String path, String cookie) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(siteUrl + path);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setRequestProperty("Accept", "application/json");
      if (cookie != null && !cookie.isEmpty()) {
        conn.setRequestProperty("Cookie", cookie);
      }
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
      reader.close();
      return sb.toString();
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private void showAlert(String title, String body) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;

    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // A time-derived request code gives each alert its own PendingIntent instead of one shared
    // entry being updated in place.
    PendingIntent pi = PendingIntent.getActivity(
      this,
      (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification notification = new NotificationCompat.Builder(this, ALERTS_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_dn)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .build();

    // A random tag with a fixed id gives every alert a distinct notification, so a new alert never
    // replaces an earlier one.
    nm.notify(UUID.randomUUID().toString(), 0, notification);
  }

  private Notification buildServiceNotification() {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = PendingIntent.getActivity(
      this,
      0,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_dn)
      .setContentTitle("Dark Night")
      .setContentText("Listening for messages & deals")
      .setContentIntent(pi)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void createChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Channels exist only from API 26. On older versions, the builder's priority and defaults take
    // effect instead.
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;

    NotificationChannel monitor = new NotificationChannel(
        SERVICE_CHANNEL,
        "Background monitoring",
        NotificationManager.IMPORTANCE_LOW);
    monitor.setDescription("Keeps Dark Night alert polling active");
    // Recreating an existing channel only refreshes its name and description, so this can run on
    // every onCreate.
    nm.createNotificationChannel(monitor);

    // A channel's sound and vibration are fixed once it has been created, so the alerts channel is
    // built only when absent. This also leaves any user changes to it untouched.
    if (nm.getNotificationChannel(ALERTS_CHANNEL) == null) {
      NotificationChannel alerts = new NotificationChannel(
          ALERTS_CHANNEL,
          "Dark Night Alerts",
          NotificationManager.IMPORTANCE_HIGH);
      alerts.setDescription("Chat replies, deals, and payment updates");
      alerts.enableVibration(true);
      alerts.enableLights(true);
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
      // Points at the bundled raw resource "note" by package name and resource path.
      Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/note");
      alerts.setSound(sound, attrs);
      nm.createNotificationChannel(alerts);
    }
  }

  /**
   * Reads a JSON object of id to value saved under "snap_" plus the key. Unparsable data yields
   * the entries read so far, usually an empty map, which makes every id look new on the next
   * primed poll.
   */
  private Map<String, String> readSnap(String key) {
    Map<String, String> map = new HashMap<>();
    String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString("snap_" + key, "{}");
    try {
      JSONObject obj = new JSONObject(raw);
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        map.put(k, obj.optString(k));
      }
    } catch (Exception ignored) {}
    return map;
  }

  private void writeSnap(String key, Map<String, String> map) {
    JSONObject obj = new JSONObject(map);
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("snap_" + key, obj.toString()).apply();
  }

  /**
   * Maps a deal status to an alert title. Unknown or empty statuses fall back to a generic title.
   */
  private String statusTitle(String status) {
    switch (status) {
      case "make_deal":
        return "New deal";
      case "make_payment":
        return "Payment started";
      case "payment_done":
        return "Payment submitted";
      case "pending_confirmation":
        return "Confirm payment";
      case "deal_done":
        return "Deal completed";
      case "cancelled":
        return "Deal cancelled";
      default:
        return "Deal update";
    }
  }
}
