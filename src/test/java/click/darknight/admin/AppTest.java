package click.darknight.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static final String SITE = "http://localhost:9";
  private static final String CLIENT = "{\"dealId\":\"d1\"}";

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences(AlertPollingService.PREFS, Context.MODE_PRIVATE);

  /** Launches the app with SITE saved, starts monitoring from its page and returns the started service. */
  private ServiceController<AlertPollingService> startFromPage() {
    prefs.edit().putString("site_url", SITE).apply();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ShadowWebView page = shadowOf(webView);
    assertEquals(SITE, page.getLastLoadedUrl());

    ((DnAlertBridge) page.getJavascriptInterface("DnAlertBridge")).startMonitoring(SITE, CLIENT);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AlertPollingService.class.getName(), started.getComponent().getClassName());
    assertEquals(AlertPollingService.ACTION_START, started.getAction());
    assertEquals(SITE, started.getStringExtra(AlertPollingService.EXTRA_SITE_URL));
    assertEquals(CLIENT, started.getStringExtra(AlertPollingService.EXTRA_CLIENT_JSON));
    return Robolectric.buildService(AlertPollingService.class, started).create().startCommand(0, 1);
  }

  @Test
  public void startMonitoringFromThePageRunsTheServiceInTheForeground() {
    AlertPollingService service = startFromPage().get();

    Notification fg = shadowOf(service).getLastForegroundNotification();
    assertEquals("Listening for messages & deals", fg.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_dn, fg.getSmallIcon().getResId());
    assertEquals("click.darknight.admin:drawable/ic_stat_dn", app.getResources().getResourceName(R.drawable.ic_stat_dn));
    assertEquals("click.darknight.admin:raw/note", app.getResources().getResourceName(R.raw.note));
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals(2, nm.getNotificationChannels().size());
    assertEquals("android.resource://click.darknight.admin/raw/note",
      nm.getNotificationChannel(AlertPollingService.ALERTS_CHANNEL).getSound().toString());
    assertTrue(prefs.getBoolean("enabled", false));
    assertEquals(SITE, prefs.getString("site_url", null));
    assertEquals(CLIENT, prefs.getString("client_json", null));
  }

  @Test
  public void stopMonitoringStopsTheService() {
    ServiceController<AlertPollingService> controller = startFromPage();
    new DnAlertBridge(app).stopMonitoring();
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(AlertPollingService.ACTION_STOP, stop.getAction());
    controller.withIntent(stop).startCommand(0, 2);

    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertFalse(prefs.getBoolean("enabled", true));
  }

  @Test
  public void bootRestartsMonitoringOnlyWhenItWasOn() {
    BootReceiver receiver = new BootReceiver();
    prefs.edit().putBoolean("enabled", false).apply();
    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());

    prefs.edit().putBoolean("enabled", true).putString("site_url", SITE).putString("client_json", CLIENT).apply();
    receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
    assertNull(shadowOf(app).getNextStartedService());

    receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AlertPollingService.class.getName(), started.getComponent().getClassName());
    assertEquals(SITE, started.getStringExtra(AlertPollingService.EXTRA_SITE_URL));
    assertEquals(CLIENT, started.getStringExtra(AlertPollingService.EXTRA_CLIENT_JSON));
  }
}
