/*
 * Gives page JavaScript in a WebView a way to start or stop alert polling. Both methods only send
 * intents to the polling service, which then persists the settings and runs the loop.
 */
package click.darknight.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class DnAlertBridge {
  private final Context context;

  public DnAlertBridge(Context context) {
    this.context = context;
  }

  @JavascriptInterface
  public void startMonitoring(String siteUrl, String clientJson) {
    Intent intent = new Intent(context, AlertPollingService.class);
    intent.setAction(AlertPollingService.ACTION_START);
    intent.putExtra(AlertPollingService.EXTRA_SITE_URL, siteUrl);
    intent.putExtra(AlertPollingService.EXTRA_CLIENT_JSON, clientJson);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @JavascriptInterface
  public void stopMonitoring() {
    Intent intent = new Intent(context, AlertPollingService.class);
    intent.setAction(AlertPollingService.ACTION_STOP);
    // The stop action never calls startForeground, so a plain startService is used here.
    context.startService(intent);
  }
}
