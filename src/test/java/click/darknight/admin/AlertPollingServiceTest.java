package click.darknight.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.AlertDesk;

@RunWith(RobolectricTestRunner.class)
public class AlertPollingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private HttpServer desk;
  private String site;
  private ServiceController<AlertPollingService> service;

  @Before
  public void startDesk() throws IOException {
    desk = AlertDesk.start(0);
    site = "http://127.0.0.1:" + desk.getAddress().getPort();
  }

  @After
  public void stop() {
    if (service != null) service.destroy();
    desk.stop(0);
  }

  @Test
  public void adminIsAlertedOfNewDealsStatusChangesAndCustomerMessages() throws Exception {
    post("/api/deals", "id", "d1", "customerName", "Ann", "productName", "Lamp", "status", "make_deal");
    post("/api/chat/d1", "senderRole", "customer", "body", "hi");
    post("/api/support/s1", "senderRole", "visitor", "visitorName", "Vic", "body", "hello");
    CookieManager.getInstance().setCookie(site, "dn_admin_session=abc");
    assertEquals(List.of(), start(site, "{}"));

    post("/api/deals", "id", "d2", "customerName", "Bob", "productName", "Desk", "status", "make_deal");
    assertEquals(List.of("New deal|Bob · Desk"), nextPoll());
    post("/api/deals", "id", "d1", "status", "make_payment");
    assertEquals(List.of("Payment started|Ann · Lamp"), nextPoll());
    post("/api/deals", "id", "d1", "status", "make_payment");
    assertEquals(List.of(), nextPoll());

    post("/api/chat/d1", "senderRole", "customer", "body", "paid?");
    assertEquals(List.of("Deal chat|Ann: paid?"), nextPoll());
    post("/api/chat/d1", "senderRole", "admin", "body", "yes");
    assertEquals(List.of(), nextPoll());
    post("/api/support/s1", "senderRole", "visitor", "body", "anyone?");
    assertEquals(List.of("Site chat|Vic: anyone?"), nextPoll());
  }

  @Test
  public void clientIsAlertedOfTheDesksRepliesOnly() throws Exception {
    post("/api/support/s1", "senderRole", "visitor", "visitorName", "Vic", "body", "hello");
    post("/api/chat/d1", "senderRole", "customer", "body", "hi");
    assertEquals(List.of(), start(site, "{\"supportId\":\"s1\",\"dealId\":\"d1\"}"));

    post("/api/support/s1", "senderRole", "admin", "body", "How can we help?");
    assertEquals(List.of("Dark Night|How can we help?"), nextPoll());
    post("/api/chat/d1", "senderRole", "admin", "body", "Payment received");
    assertEquals(List.of("Deal update|Payment received"), nextPoll());
    post("/api/chat/d1", "senderRole", "customer", "body", "thanks");
    post("/api/support/s1", "senderRole", "visitor", "body", "thanks");
    assertEquals(List.of(), nextPoll());
  }

  @Test
  public void stickyRestartWithoutIntentPollsTheSavedTargets() throws Exception {
    post("/api/chat/d1", "senderRole", "customer", "body", "hi");
    assertEquals(List.of(), start(site, "{\"dealId\":\"d1\"}"));
    service.destroy();
    service = Robolectric.buildService(AlertPollingService.class).create();
    assertEquals(List.of(), poll(() -> service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)));
    post("/api/chat/d1", "senderRole", "admin", "body", "Payment received");
    assertEquals(List.of("Deal update|Payment received"), nextPoll());
  }

  @Test
  public void adminOnlyPollsNothingWithoutTheAdminLogin() throws Exception {
    post("/api/support/s1", "senderRole", "visitor", "body", "hello");
    assertEquals(List.of(), start(site, "{\"adminOnly\":true,\"supportId\":\"s1\"}"));
    post("/api/support/s1", "senderRole", "admin", "body", "How can we help?");
    assertEquals(List.of(), nextPoll());
  }

  @Test
  public void siteDownOrFailingRaisesNothingAndPollingGoesOn() throws Exception {
    post("/api/deals", "id", "d1", "customerName", "Ann", "productName", "Lamp", "status", "make_deal");
    CookieManager.getInstance().setCookie(site, "dn_admin_session=abc");
    assertEquals(List.of(), start(site, "{}"));

    int port = desk.getAddress().getPort();
    desk.stop(0);
    assertEquals(List.of(), nextPoll());

    desk = AlertDesk.start(port);
    post("/api/deals", "id", "d1", "customerName", "Ann", "productName", "Lamp", "status", "make_deal");
    post("/api/deals", "id", "d2", "customerName", "Bob", "productName", "Desk", "status", "make_deal");
    restart(site + "/gone");
    assertEquals(List.of(), nextPoll());
    restart(site);
    assertEquals(List.of("New deal|Bob · Desk"), nextPoll());
  }

  /** Starts monitoring as the page does and returns the alerts of the first poll. */
  private List<String> start(String url, String clientJson) throws InterruptedException {
    new DnAlertBridge(app).startMonitoring(url, clientJson);
    Intent intent = shadowOf(app).getNextStartedService();
    return poll(() -> service = Robolectric.buildService(AlertPollingService.class, intent).create().startCommand(0, 1));
  }

  private void restart(String url) {
    new DnAlertBridge(app).startMonitoring(url, "{}");
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
  }

  private List<String> nextPoll() throws InterruptedException {
    return poll(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_000)));
  }

  /** Runs the action, waits for the poll threads that it started and returns the alerts raised, as "title|text". */
  private List<String> poll(Runnable action) throws InterruptedException {
    nm.cancelAll();
    Set<Thread> running = Thread.getAllStackTraces().keySet();
    action.run();
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!running.contains(t) && t.getName().startsWith("Thread-")) t.join(30_000);
    }
    List<String> alerts = new ArrayList<>();
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      if (AlertPollingService.ALERTS_CHANNEL.equals(n.getChannelId())) {
        alerts.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
      }
    }
    return alerts;
  }

  private void post(String path, String... fields) throws IOException {
    StringJoiner form = new StringJoiner("&");
    for (int i = 0; i < fields.length; i += 2) {
      form.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(site + path).openConnection();
    conn.setDoOutput(true);
    conn.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
    assertEquals(200, conn.getResponseCode());
    conn.disconnect();
  }
}
