/*
 * Restarts alert polling after the device boots, but only if the service was last left enabled. It
 * rebuilds the start intent from the saved site URL and client JSON, so polling resumes with the
 * same settings it last used.
 */
package click.darknight.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) return;
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    boolean enabled = context.getSharedPreferences(AlertPollingService.PREFS, Context.MODE_PRIVATE)
      .getBoolean("enabled", false);
    if (!enabled) return;
    String siteUrl = context.getSharedPreferences(AlertPollingService.PREFS, Context.MODE_PRIVATE)
      .getString("site_url", "https://www.alertdesk.example");
    String clientJson = context.getSharedPreferences(AlertPollingService.PREFS, Context.MODE_PRIVATE)
      .getString("client_json", "{}");
    Intent service = new Intent(context, AlertPollingService.class);
    service.setAction(AlertPollingService.ACTION_START);
    service.putExtra(AlertPollingService.EXTRA_SITE_URL, siteUrl);
    service.putExtra(AlertPollingService.EXTRA_CLIENT_JSON, clientJson);
    // From API 26, a start from the background has to use startForegroundService, and the service
    // answers with startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(service);
    } else {
      context.startService(service);
    }
  }
}
