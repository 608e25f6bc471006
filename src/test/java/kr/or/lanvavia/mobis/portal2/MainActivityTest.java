/*
 * Robolectric tests run MainActivity through a full setup, using a shadow ServiceWorkerController
 * and a registered WebView package so that Capacitor's bridge can start. Each test uses the
 * activity, bridge and NotificationManager captured in start(). The show helper sends a plugin
 * call through the androidBridge JavaScript interface, drains every looper, and reads the page's
 * answer back from the WebView. The tests cover channel creation, posting a notification with and
 * without POST_NOTIFICATIONS, and loading the tap's target URL in both a running and a newly
 * started activity.
 */
package kr.or.lanvavia.mobis.portal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private Bridge bridge;
  private NotificationManager notifications;

  /** Robolectric has no ServiceWorkerController, which Capacitor's bridge sets up. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each call returns a new stub whose settings are null and whose client setter does nothing,
      // which is enough for the bridge's setup call to return without error.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void start() {
    // The WebView package is registered before setup(), because the activity builds its bridge
    // during setup() and the bridge is read only afterwards.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
    notifications = controller.get().getSystemService(NotificationManager.class);
  }

  /** Calls show as the page does, through Capacitor's androidBridge, and returns the page's answer. */
  private String show(String options) {
    WebView webView = bridge.getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The options text is spliced into the message as raw JSON, so callers must pass a valid JSON
    // object. An empty object, "{}", still reaches the plugin.
    handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"UhmNativeNotify\",\"methodName\":\"show\",\"options\":" + options + "}");
    // Two passes over all loopers let work that one looper posts to another also run before the
    // answer is read. The answer comes from the page-side callback script that the plugin call
    // triggers.
    for (int i = 0; i < 2; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
    // This is the callback script that carries the plugin result, so tests search it for the
    // "success" flag and the result data or error message.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void startRegistersPluginAndCreatesChannel() {
    assertNotNull(bridge.getPlugin("UhmNativeNotify"));
    NotificationChannel channel = notifications.getNotificationChannel("uhm_workflow_notifications");
    assertEquals("업무 알림", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertEquals("업무 게시판 알림", channel.getDescription());
  }

  @Test
  public void showPostsNotificationThatOpensMainActivity() {
    // The permission must be granted before show runs; otherwise the plugin rejects, as the
    // no-permission test checks.
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String result = show("{\"title\":\"결재\",\"body\":\"새 문서\",\"url\":\"https://portal.test/#doc\"}");

    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals("uhm_workflow_notifications", notification.getChannelId());
    assertEquals("결재", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("새 문서", notification.extras.getString(Notification.EXTRA_TEXT));
    // The PendingIntent's saved intent is what a tap would deliver, so its component and targetUrl
    // extra show where a tap leads.
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("https://portal.test/#doc", intent.getStringExtra("targetUrl"));
    assertTrue(result, result.contains("\"success\":true") && result.contains("\"data\":{\"ok\":true}"));
  }

  @Test
  public void showWithoutPermissionRejectsAndPostsNothing() {
    // No permission is granted here, so the plugin rejects before it reads any of the empty
    // options.
    String result = show("{}");

    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    assertTrue(result, result.contains("\"success\":false") && result.contains("notification permission not granted"));
  }

  @Test
  public void tapOpensTargetUrl() {
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    show("{\"url\":\"https://portal.test/#tap\"}");

    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // Delivering the saved intent to the running activity stands in for a tap. The WebView should
    // then load the URL carried in targetUrl.
    controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals("https://portal.test/#tap", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void tapStartsMainActivityAtTargetUrl() {
    // This covers a cold start, where targetUrl arrives in the launch intent instead of through
    // newIntent.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("targetUrl", "https://portal.test/#start");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    assertEquals("https://portal.test/#start", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
